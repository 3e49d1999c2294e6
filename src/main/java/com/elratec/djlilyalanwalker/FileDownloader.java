/*
 * Fetches one file per intent over HTTP on a worker thread. onHandleIntent skips the fetch when
 * the target exists and OVERWRITE is unset; otherwise it announces DOWNLOADING and calls download.
 * download checks the response code and content type, then copies the body in 64 KiB chunks with a
 * PROGRESS broadcast after each. Every broadcast carries all the request's extras, so receivers
 * can match it to their request. A failed or cancelled fetch deletes the target file.
 */
package com.elratec.djlilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, reporting by local broadcasts that carry the
 * extras it was started with: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or, when the service is
 * stopped first, CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.elratec.djlilyalanwalker.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elratec.djlilyalanwalker.extra.";

    /**
     * Volatile because onDestroy sets it on the main thread and the copy loop reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A file already there is kept unless OVERWRITE is set
        if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(result("DOWNLOADING", intent));
            String error;
            try {
                error = download(intent, file);
            } catch (IOException e) {
                error = e.toString();
            }
            // A cancel makes download return null after the last written chunk, so cancelled must
            // be checked here too. The partial file is then removed and CANCELLED sent.
            if (error != null || cancelled) {
                file.delete();
                broadcast(error != null ? result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error)
                        : result("CANCELLED", intent));
                return;
            }
        }
        broadcast(result("DOWNLOADED", intent));
    }

    /**
     * @return why the download failed, or null once the body is written or the service is stopped
     */
    private String download(Intent intent, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            // String.valueOf turns a missing type into the text null. Parameters are cut off, so
            // text/html; charset=utf-8 is compared as text/html.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                return "Unacceptable content type " + type;
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read = in.read(buffer); read >= 0 && !cancelled; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    // progressBytes is a running total. After chunks of 65536 and 1000 bytes, the
                    // second PROGRESS carries 66536.
                    progressBytes += read;
                    broadcast(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent result(String action, Intent request) {
        return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
