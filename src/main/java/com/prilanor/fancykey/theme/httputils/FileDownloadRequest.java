/*
 * Downloads one URL to a file on whatever thread runs it, and reports each stage to a
 * RequestListener on the main thread through post. The volatile canceled flag, set by cancel,
 * stops the read loop and makes post drop any event not yet delivered, so the listener hears
 * nothing after cancel.
 */
package com.prilanor.fancykey.theme.httputils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadRequest implements Runnable {
    private static final int START = 0, PROGRESS = 1, SUCCESS = 2, FAILURE = 3;
    private final String tag;
    private final String url;
    private final File targetFile;
    private final RequestListener<File> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean canceled;

    public FileDownloadRequest(String tag, String url, String targetFileName, RequestListener<File> listener) {
        this.tag = tag;
        this.url = url;
        this.targetFile = new File(targetFileName);
        this.listener = listener;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void run() {
        post(START, 0, 0, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status but 200 ends here: the status code becomes the failure's errorCode and
            // the target file is not opened.
            if (code != HttpURLConnection.HTTP_OK) {
                post(FAILURE, code, 0, null);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as totalSize.
            long totalSize = connection.getContentLength();
            targetFile.getParentFile().mkdirs();
            try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                long currentSize = 0;
                int count;
                while (!canceled && (count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                    currentSize += count;
                    // One progress event per read, so a 100000-byte body read in chunks of at most
                    // 8192 bytes gives at least 13 events.
                    post(PROGRESS, currentSize, totalSize, null);
                }
            }
            // Also reached after cancel, because the loop just stops; post then drops this
            // SUCCESS.
            post(SUCCESS, 0, 0, null);
        } catch (IOException e) {
            post(FAILURE, -1, 0, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(final int event, final long value, final long totalSize, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                if (event == START) {
                    listener.onStart();
                } else if (event == PROGRESS) {
                    listener.onProgress(value, totalSize);
                } else if (event == SUCCESS) {
                    listener.onSuccess(targetFile);
                } else {
                    // The message is the tag followed by the exception, or by "HTTP" and the
                    // status, e.g. "tag: HTTP 404".
                    listener.onFailure((int) value, tag + ": " + (error != null ? error : "HTTP " + value), error);
                }
            }
        });
    }
}
