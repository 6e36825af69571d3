/*
 * Runs queued file downloads one at a time on an IntentService worker thread and reports each step
 * as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A request
 * carries its source URI, target path and options as extras. onHandleIntent validates them,
 * downloadFile holds a Wi-Fi lock while DownloadManager.download writes the file, and a
 * DownloadListener relays progress. A CANCEL action is matched against the running download's URI
 * and timestamp in onStartCommand on the main thread, which sets flags on the service and the
 * listener that the worker then reads. Every broadcast copies the request's extras so receivers
 * can tie it back to its request.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Set in onCreate, before any intent is delivered, and used by every broadcast helper.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * These are volatile because onHandleIntent writes timestamp, fromUri and downloadListener on the
   * worker thread while onStartCommand and onDestroy read them on the main thread to cancel; they
   * set cancelled, which the worker thread reads.
   */
  private volatile boolean cancelled;
  private volatile long timestamp;
  private volatile String fromUri;
  volatile DownloadListener downloadListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Use a local broadcast manager so the messages don't leave the app's process
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Also flags the listener, so a still-running download's next onProgress returns true and
    // sends no further PROGRESS broadcasts.
    cancelled = true;
    if (downloadListener != null) {
      downloadListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals("com.mivorio.dev794332.app1043106.FileDownloader.action.CANCEL")) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI");
        final long timestamp = intent.getLongExtra("com.mivorio.dev794332.app1043106.extra.TIMESTAMP", 0);
        // Worked cases: a cancel stamped 0, or a running download with no stamp, always matches.
        // Otherwise, with a running stamp of 1000, a cancel stamped 1200 matches and one stamped
        // 900 does not, so a cancel issued before this download started leaves it running.
        final boolean timestampMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
        // Because && binds tighter than ||, a null URI cancels whatever is running. Otherwise the
        // URI must be non-empty, equal the running one and pass the timestamp check.
        if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch) {
          cancelled = true;
          if (downloadListener != null) {
            downloadListener.cancelled = true;
          }
          // The running download reports CANCELLED itself; queued downloads still run.
        }
      }
    }
    // The superclass still queues every intent for onHandleIntent, cancels included.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was handled in onStartCommand and is no download.
    if ("com.mivorio.dev794332.app1043106.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    // Reset for each request so that a cancel aimed at an earlier download does not stop this one.
    cancelled = false;
    String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI");
    this.fromUri = fromUri;
    timestamp = intent.getLongExtra("com.mivorio.dev794332.app1043106.extra.TIMESTAMP", 0);
    String toPath = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev794332.app1043106.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwrite defaults to true. A missing timestamp reads as 0, which the cancel check treats as
    // matching any cancel for this URI.
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1043106.extra.OVERWRITE", true);

    // A missing source or target ends the request with ERROR, and fromUri may be null in that
    // broadcast.
    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // This is checked before the result, so a download cancelled mid-way reports only CANCELLED,
    // even if downloadFile returned a file.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
      return;
    }
    // A null here means downloadFile has already broadcast ERROR, so nothing more is sent.
    if (file != null) {
      broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }
  }

  /**
   * Created per download by downloadFile and kept in the service's downloadListener field so that
   * the cancel paths on the main thread can reach it.
   */
  final class DownloadListener implements DownloadManager.ProgressListener {
    private long totalBytes;
    private String fromUri;
    private Intent originalIntent;
    volatile boolean cancelled;

    DownloadListener(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.originalIntent = intent;
    }

    @Override
    public final int getBufferSize() {
      // At least 2,097,152 bytes, growing to 5% of the total for large files. A 100,000,000-byte
      // total gives 5,000,000, while a 10,000,000-byte total gives 500,000, so 2,097,152 is used.
      // totalBytes stays 0 until setTotalBytes is called.
      return Math.max((int)((double) totalBytes * 0.05),
          2097152);
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        broadcastProgress(fromUri, progressBytes,
            totalBytes, originalIntent);
      }
      // Returns the cancel flag to the caller, true once cancelled, and progress broadcasts stop
      // at the same point.
      return cancelled;
    }
  }

  /**
   * Handle downloading a file in the background.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
      Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
    File file = null;
    if (fromUri != null && toPath != null) {
      File toFile = new File(toPath);
      // A directory target gets a file name guessed from the URL.
      if (toFile.isDirectory()) {
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename == null) {
          throw new IllegalArgumentException(getString(R.string
              .unable_to_determine_filename));
        }
        toFile = new File(toFile, filename);
      }

      // With overwrite off, an existing file is returned untouched, so onHandleIntent reports it
      // as DOWNLOADED without any DOWNLOADING or PROGRESS broadcast.
      if (!overwrite && toFile.exists()) {
        return toFile;
      }

      WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
      try {
        if (wifiLock != null) {
          // The lock is not reference counted, so the single release in finally frees it
          // regardless of how acquire went.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            // A failed acquire is only logged, and the download goes ahead without the lock.
            e.printStackTrace();
          }
        }

        String absolutePath = toFile.getAbsolutePath();
        broadcastDownloading(fromUri, absolutePath, intent);

        // The listener gets its own copy of the request intent to use for its progress extras.
        downloadListener = new DownloadListener(fromUri, new Intent(intent));
        DownloadManager.download(fromUri, toFile, acceptHeader,
            unacceptableMimeTypes, downloadListener);

        // Set only after download returns normally. An IOException leaves file null after ERROR is
        // broadcast with the exception's message.
        file = toFile;
      } catch (IOException e) {
        e.printStackTrace();
        broadcastError(fromUri, e.getMessage(), intent);
      } finally {
        // Runs on success, on IOException or on any other exception, and checks isHeld because
        // acquire may have failed.
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
      }
    }

    return file;
  }

  /**
   * Every broadcast helper follows one pattern: copy all request extras first, then put FROM_URI
   * and the step's own extras so that these replace any request values with the same names.
   */
  private void broadcastCancelled(String fromUri, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastDownloading(String fromUri, String toPath,
      Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.DOWNLOADING");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastProgress(String fromUri, long progressBytes,
      long totalBytes, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.PROGRESS");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", fromUri);
    // TOTAL_BYTES is 0 when the listener was never given a size.
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PROGRESS_BYTES", progressBytes);
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TOTAL_BYTES", totalBytes);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastDownloaded(String fromUri, String toPath,
      Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String fromUri, String errorMessage,
      Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", fromUri);
    // errorMessage may be null, for example when an IOException carries no message.
    broadcastIntent.putExtra("com.mivorio.dev794332.app1043106.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
