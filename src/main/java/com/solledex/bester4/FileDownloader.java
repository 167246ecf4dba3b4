/*
 * Handles one download per start intent on the worker thread. fetch() copies the answer into
 * TO_PATH.part. The outcome is decided only after claim(): a stop that came first gets no further
 * broadcast, and otherwise the part file either replaces the target or is deleted with an error.
 * For a file: URI the connection is not HTTP, so no status code is checked.
 */
package com.solledex.bester4;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI (http, https or file) into TO_PATH. It broadcasts DOWNLOADING, PROGRESS with
 * PROGRESS_BYTES and TOTAL_BYTES, then DOWNLOADED; ERROR with ERROR_MESSAGE on an HTTP error, a
 * content type listed in UNACCEPTABLE_MIME_TYPES or an I/O failure. The file only appears at
 * TO_PATH once it is complete.
 */
public class FileDownloader extends AudioCacheWorker {
    public FileDownloader() {
        super(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File to = new File(intent.getStringExtra("com.example.bester4.extra.TO_PATH"));
        // Without OVERWRITE, an existing target counts as done and nothing is fetched; DOWNLOADED
        // goes out only if no stop has cancelled the intent.
        if (!intent.getBooleanExtra("com.example.bester4.extra.OVERWRITE", false) && to.exists()) {
            if (claim(intent)) {
                broadcast("DOWNLOADED", intent);
            }
            return;
        }
        broadcast("DOWNLOADING", intent);
        File part = new File(to.getPath() + ".part");
        String error;
        try {
            error = fetch(intent, part);
        } catch (IOException e) {
            error = e.toString();
        }
        // claim fails once a stop has broadcast CANCELLED, so the partial file is dropped and
        // nothing more is sent.
        if (!claim(intent)) {
            part.delete();
        } else if (error == null && (!to.exists() || to.delete()) && part.renameTo(to)) {
            broadcast("DOWNLOADED", intent);
        } else {
            part.delete();
            intent.putExtra("com.example.bester4.extra.ERROR_MESSAGE", error != null ? error : "cannot write " + to);
            broadcast("ERROR", intent);
        }
    }

    /**
     * Returns why the answer is refused, or null once it is copied whole (or the copy was cancelled).
     */
    private String fetch(Intent intent, File part) throws IOException {
        URLConnection connection = new URL(intent.getStringExtra("com.example.bester4.extra.FROM_URI")).openConnection();
        String accept = intent.getStringExtra("com.example.bester4.extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // Example: a 404 answer returns "HTTP 404" followed by the server's message, and no
            // part file is written.
            if (http.getResponseCode() >= 400) {
                return "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
            }
        }
        String type = connection.getContentType();
        List<String> unacceptable = intent.getStringArrayListExtra("com.example.bester4.extra.UNACCEPTABLE_MIME_TYPES");
        // "text/html; charset=utf-8" is compared as "text/html", so the list has to hold
        // lower-case types without parameters.
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
            return "unacceptable content type " + type;
        }
        // getContentLength gives -1 when the answer states no length, and TOTAL_BYTES carries that
        // -1.
        long total = connection.getContentLength();
        long progress = 0;
        byte[] buffer = new byte[65536];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // Cancellation is checked before each read, so a stop ends the copy after the current
            // 64 KiB block, or once a blocked read returns.
            for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                progress += n;
                intent.putExtra("com.example.bester4.extra.PROGRESS_BYTES", progress);
                intent.putExtra("com.example.bester4.extra.TOTAL_BYTES", total);
                broadcast("PROGRESS", intent);
            }
        }
        return null;
    }
}
