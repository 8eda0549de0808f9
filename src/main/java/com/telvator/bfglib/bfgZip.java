/*
 * Unpacks a ZIP archive into a folder. zipOpenFile must succeed first, since it sets the zipFile
 * that unzipFileTo reads and zipCloseFile closes. unzipFileTo copies each file entry in 4096-byte
 * chunks, creating folders as needed, and skips any entry whose path would resolve outside the
 * target folder.
 */
package com.telvator.bfglib;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class bfgZip {

	private static final String TAG = "bfgZip";
	private ZipFile zipFile;
	public boolean unzipFileTo(String targetDirectory, boolean overwrite)
	{
		boolean bReturn = true;
		
		// Returns false without reading the archive unless external storage is mounted.
		String storageState   = Environment.getExternalStorageState();
		if( !Environment.MEDIA_MOUNTED.equals( storageState ) )
		{
			return false;
		}
		
		try
		{
			File targetDirectoryFile = new File(targetDirectory);
			targetDirectoryFile.mkdirs();
			
			byte[] buf = new byte[ 4096 ];
			int nRead;
			
			InputStream zis;
			Enumeration<ZipEntry> entries =  (Enumeration<ZipEntry>)zipFile.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry zipEntry;
				zipEntry = entries.nextElement();
				
				// skip entries that would end up outside the target directory
				File entryFile = new File(targetDirectory + "/" + zipEntry.getName());
				// Example: an entry named "../x" resolves to the parent of the target and is
				// skipped; requiring the trailing separator also rejects a sibling folder whose
				// name merely starts with the target's name.
				if(!entryFile.getCanonicalPath().startsWith(targetDirectoryFile.getCanonicalPath() + File.separator))
				{
					continue;
				}
				
				if(zipEntry.isDirectory())
				{
					entryFile.mkdirs();
				}
				else
				{
					zis = zipFile.getInputStream(zipEntry);
					entryFile.getParentFile().mkdirs(); // archives need not list their folders
					OutputStream out = new FileOutputStream(entryFile);
					
					do
					{
						// read returns -1 at the end of the entry, which ends the loop; a read of
						// 0 bytes writes nothing.
						nRead = zis.read(buf, 0, buf.length);
						if(nRead > 0)
						{
							out.write(buf,0,nRead);
						}
					}
					while(nRead >= 0);
					
					out.flush();
					out.close();
					zis.close();
					zis = null;
				}
			}
		}
		catch (Exception e)
		{
			// Any error ends extraction early; entries already written stay on disk.
			bReturn = false;
		}
		
		return bReturn;
	}
	
	public boolean zipCloseFile()
	{
		boolean bReturn = true;

		if(zipFile != null)
		{
			try
			{
				zipFile.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
		}
		
		return bReturn;
	}
	
	public boolean zipOpenFile(String fullFilePath)
	{
		boolean bReturn = true;
		
		try
		{
			zipFile = new ZipFile(fullFilePath);
		}
		catch (Exception e)
		{
			// a failed open leaves no archive from an earlier one
			zipCloseFile();
			zipFile = null;
		}
		
		if(zipFile == null)
		{
			bReturn = false;
		}
		
		return bReturn;
	}
}
