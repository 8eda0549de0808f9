/*
 * Serves resources from a zip archive that is first copied out of the app's assets into private
 * storage and opened there. Callers run initFromZipFile once, read entries as bytes, text,
 * bitmaps, sound data, parsed JSON or open streams, and close the archive with destroy.
 * findDeviceAppropriateName picks among language-prefixed and device-format variants of an image
 * name, checking the zip or a cache directory.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZipLoaderVM
{
	private static final String TAG = "ZipLoaderVM";
	
	/**
	 * Set only by a successful initFromZipFile; before that, fileAddress and getImageStream return
	 * null and checkCacheAndZip without a cache directory throws.
	 */
	private ZipFile zip_file_;
	
	/**
	 * Returns the name when found, else null; given a cache directory, only cacheDir/file on disk
	 * is checked, not the zip.
	 */
	public String checkCacheAndZip(String file, String cacheDir) {
		String result = null;
		if (cacheDir == null) {
			ZipEntry entry = zip_file_.getEntry(file);

			if (entry != null) {
				result = file;
			}
		} else {
			String fullPath = cacheDir + "/" + file;
			File test = new File(fullPath);
			if (test.exists()) {
				result = file;
			}
		}
		
		return result;
	}

	public void destroy() {
		try {
			if (zip_file_ != null) {
				zip_file_.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a whole entry into memory and closes its stream; a missing entry or any read error
	 * gives null.
	 */
	public byte[] fileAddress(String name) {
		byte[] result = null;

		try {
			ZipEntry entry = zip_file_.getEntry(name);
			if (entry != null) {
				try (InputStream in = zip_file_.getInputStream(entry)) {
					result = IOUtils.toByteArray(in);
				}
			}
		} catch (Exception e) {
			return null;
		}

		return result;
	}

	public Bitmap fileAsImage(String name) {
		String finalName = null;
		
		String baseName = name;
        String nameWithoutExtension = null;
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex != -1)
        {
            nameWithoutExtension = baseName.substring(0, dotIndex);
        }
        baseName = nameWithoutExtension;

        if (baseName == null)
        {
            baseName = name;
        }

		String[] extensions = {"png", "jpg"};

		// Tries png before jpg whatever extension was given, so "logo.jpg" is looked up as
		// "logo.png" first, then "logo.jpg".
		for (String ext : extensions) {
			name = baseName + "." + ext;
			byte[] data =  fileAddress(name);
			if (data != null) {
				finalName = name;
				break;
			}
		}

		if (finalName == null) {
			return null;
		}

		// The found entry is read again for decoding; BitmapFactory gives null if the bytes are
		// not a decodable image.
		byte[] data =  fileAddress(finalName);

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public byte[] fileAsSoundData(String name) {
		return fileAddress(name);
	}

	public String fileAsText(String name) {
		byte buffer[] = fileAddress(name);
        if (buffer == null)
        {
            return null;
        }
		
		// Decodes with the platform default charset.
		return new String(buffer);
	}

	public String findDeviceAppropriateName(String imageName) {
		return findDeviceAppropriateName(imageName, null);
	}
	
	public String findDeviceAppropriateName(String imageName, String cacheDir) {
		String baseName = imageName;
		String extension = null;
		int dotIndex = baseName.lastIndexOf('.');
		if (dotIndex != -1)
		{
			baseName = baseName.substring(0, dotIndex);
			extension = imageName.substring(dotIndex + 1);
		}
		
		if (baseName == null)
		{
			baseName = imageName;
		}
		

		String[] extensions = {"png", "webp", "jpg"};
		
		// Prefixes are tried in order: the user's language unless it is English, none, then "en-";
		// for a user language of "fr" that is "fr-", "", "en-".
		Vector<String> languages = new Vector<String>();
		languages.add("");
		languages.add("en-");
		String userLanguage = bfgUtils.userPreferredLanguage();
		if (!userLanguage.equals("en")) {
			String langString = userLanguage + "-";
			languages.insertElementAt(langString, 0);
		}

        String[] imageVariants = bfgUtils.deviceAppropriateFormats();

		/* Check all of the language code options */
		for (String language : languages) {
            /* For each language try the format variations */
            for (String format : imageVariants) {
                if (extension == null) {
                    /* If we don't have an extension, try all of the possibilities */
                    for (String ext : extensions) {
                        // Each device format string takes the base name and extension as its two
                        // arguments, the language prefix goes in front, and the first candidate
                        // found wins.
                        String tmp = String.format("%s%s", language, String.format(format, baseName, ext));
                        if (checkCacheAndZip(tmp, cacheDir) != null) {
                            return tmp;
                        }
                    }
                } else {
                    String tmp = String.format("%s%s", language, String.format(format, baseName, extension));
                    if (checkCacheAndZip(tmp, cacheDir) != null) {
                        return tmp;
                    }
                }
            }
		}

		// With no variant found, the original name comes back unchanged rather than null.
		return imageName;
	}

	/**
	 * Returns an open entry stream that the caller must close, or null when the entry is missing
	 * or opening fails.
	 */
	public InputStream getImageStream(String name) {
		InputStream inputstream = null;

		try {
			ZipEntry entry = zip_file_.getEntry(name);
			if (entry != null) {
				inputstream = zip_file_.getInputStream(entry);
			}
		} catch (Exception e) {
			return null;
		}

		return inputstream;
	}

	/**
	 * Copies the zip asset into the app's files directory and opens it
	 * @param assetPath
	 * @return true if successful, false if failed
	 */
	public boolean initFromZipFile(String assetPath) {
		try {
			// Drops the first seven characters to name the private copy, so "abcdef/res.zip"
			// becomes "res.zip"; a shorter path makes this method return false.
			String endofpath = assetPath.substring(7);
			Context context = bfgManager.getBaseContext();
			AssetManager am = context.getAssets();
			InputStream is = am.open(assetPath);
			FileOutputStream fos = context.openFileOutput(endofpath, Context.MODE_PRIVATE);
			
			// transfer the bytes
			byte buf[] = new byte[1024];
			int len;
			while((len = is.read(buf)) != -1){
				fos.write(buf, 0, len);
			}

			is.close();

			fos.flush();
			fos.close();
			zip_file_ = new ZipFile(context.getFilesDir()+"/"+endofpath);	
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	public Hashtable<String, Object> objectFromJSONFile(String name) {
		// A missing entry passes null text on to the parser.
		return bfgSettings.readFromJSON(fileAsText(name), null);
	}
}
