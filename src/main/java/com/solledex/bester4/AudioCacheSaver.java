/*
 * Writes the registered map to its private file on a foreground worker thread and answers SAVED,
 * or ERROR when no map is registered or the write fails.
 */
package com.solledex.bester4;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the cache file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If a stop came first, it has already broadcast CANCELLED for this intent, so nothing
        // more is sent.
        if (!claim(intent)) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.bester4.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                throw new IOException("no cache map registered as " + fileName);
            }
            writeMap(fileName, map);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
