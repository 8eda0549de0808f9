/*
 * Downloads files over HTTP on a background thread, one request at a time, and records each
 * download's progress in a bfgDownloadDb. onStartCommand wraps each start intent in a Message for
 * the worker looper, and handleMessage reads the intent's extras and calls downloadFile.
 * downloadFile writes the body to disk in chunks. After each chunk it checks the database for a
 * stop request, stores the file's size and broadcasts a NOTIFY intent. The database opened in
 * onCreate is shared with the worker thread until onDestroy.
 */
package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class bfgDownloadService extends Service {

  private final class DownloadHandler extends Handler {

    public DownloadHandler(Looper looper) {
      super(looper);
    }

    /**
     * Sets status 0 when the entry is recorded. On exit the status becomes 3 if a stop was
     * requested, with the stop flag cleared, otherwise 1 when downloaded or 2.
     */
    public void downloadFile(String url, String filename, boolean resume, String component) {
      boolean downloaded = false;
      int stopRequested = 0;
      
      m_downloadDb.insertDownload(url, filename, component);
      m_downloadDb.setDownloadStatus(url, 0);
      
      try {
        File file = new File(filename);
        // Reads in 128 KiB chunks, so the database calls and the broadcast run once per chunk.
        byte[] buffer = new byte[128 * 1024];
        Log.v("bfgDownloadService", "begin downloading " + url + " to " + filename + ", resume: " + resume);
        BasicHttpParams httpParams = new BasicHttpParams();
        // The connect timeout is 3 s and the socket read timeout 5 s. A stall past either throws
        // into the catch, which ends with status 2 unless a stop was seen.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(new URI(url));
        if (!resume) {
          file.delete();
        }
        else if (file.exists()) {
          // Resume asks for the bytes from the current length on. With 1000 bytes kept, the header
          // is "bytes=1000-".
          long position = file.length();
          httpGet.addHeader("Range", "bytes=" + position + "-");
          Log.v("bfgDownloadService", "resume downloading " + url + " at position " + position);
          m_downloadDb.setDownloadSize(url, (int)file.length());
        }
        HttpResponse httpResponse = httpClient.execute(httpGet);
        StatusLine statusLine = httpResponse.getStatusLine();
        int status = statusLine.getStatusCode();
        boolean success = status >= 200 && status <= 299;
        BufferedInputStream in = new BufferedInputStream(httpResponse.getEntity().getContent());
        // only a success body is written; a 200 is the whole file, so it replaces what was kept
        FileOutputStream out = new FileOutputStream(file, status != HttpStatus.SC_OK);
        
        int bytesRead = 0;
        // The loop runs only for a 2xx status, so error bodies are never written. It ends at end
        // of stream, where read returns -1, or once a stop request is seen after a write.
        while (success) {
          bytesRead = in.read(buffer);
          if (bytesRead > 0) {
            out.write(buffer, 0, bytesRead);
            stopRequested = m_downloadDb.getDownloadStopRequest(url);
            m_downloadDb.setDownloadSize(url, (int)file.length());
            Intent intent = new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY");
            sendBroadcast(intent);
            if (stopRequested != 0) {
              Log.v("bfgDownloadService", "stop requested for " + url);
            }
          }
          if (stopRequested != 0 || bytesRead <= 0) {
            break;
          }
        }
        
        // A stop seen after a non-empty read aborts the request, so the rest of the body is not
        // fetched.
        if (stopRequested != 0 && bytesRead != 0) {
          httpGet.abort();
        }
        else {
          // A 416 answer to the Range request is also counted as downloaded. That is the status
          // for a range whose start lies at or past the resource's end.
          if (success || status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
            downloaded = true;
            Log.v("bfgDownloadService", "successfully downloaded " + url);
          }
          else if (stopRequested == 0) {
            Log.v("bfgDownloadService", "error downloading " + url + ", status code: " + status);
          }
          else {
            httpGet.abort();
          }
        }
        
        out.close();
        in.close();
      }
      catch (Exception e) {
        // An exception raised after a stop was seen is logged as a stop, not as an error.
        if (stopRequested != 0)
          Log.v("bfgDownloadService", "download stopped for " + url);
        else
          Log.v("bfgDownloadService", "error dowloading " + url + ": " + e.toString());
      }

      if (stopRequested != 0) {
        m_downloadDb.setDownloadStopRequest(url, 0);
        m_downloadDb.setDownloadStatus(url, 3);
      }
      else
        m_downloadDb.setDownloadStatus(url, (downloaded) ? 1 : 2);
      
      Intent intent = new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY");
      sendBroadcast(intent);
    }
    
    @Override
    public void handleMessage(Message msg) {
      Intent intent = (Intent)msg.obj;
      Bundle extras = intent.getExtras();
      
      if (extras != null) {
        String url = extras.getString("url");
        String filename = extras.getString("filename");
        String component = extras.getString("component");
        String resumeExtra = extras.getString("resume");
        boolean resume = false;
        
        if (resumeExtra != null && resumeExtra.equals("yes"))
            resume = true;
        
        // url, filename and component are all required. If any one is missing, the download is
        // skipped but the start ID is still stopped below.
        if (url != null && filename != null && component != null) {
          downloadFile(url, filename, resume, component);
        }
      }
      
      // stopSelf with a start ID ends the service only if it is the latest start ID, so requests
      // queued behind this one keep it running.
      stopSelf(msg.arg1);
    }
  }
 

  private bfgDownloadDb m_downloadDb = null;
  private DownloadHandler m_downloadHandler = null;
  
  
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.v("bfgDownloadService", "service created");
    m_downloadDb = new bfgDownloadDb(this);
    m_downloadDb.open();
    HandlerThread worker = new HandlerThread("bfgDownloadService");
    worker.setPriority(Thread.MAX_PRIORITY);
    worker.start();
    m_downloadHandler = new DownloadHandler(worker.getLooper());
  }

  @Override
  public void onDestroy() {
    // Quitting the looper discards queued messages that have not started.
    m_downloadHandler.getLooper().quit();
    m_downloadDb.close();
    m_downloadDb = null;
    Log.v("bfgDownloadService", "service destroyed");
  }
  
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // START_STICKY lets the system restart the service with a null intent, which is ignored here.
    if (intent != null) {
      Message m = m_downloadHandler.obtainMessage();
      m.arg1 = startId;
      m.obj = intent;
      m_downloadHandler.sendMessage(m);
    }
    return START_STICKY;
  }
}
