/*
 * Marks KEY as downloaded in a cache file's map, storing the file name from PATH, and writes that
 * map back to its file. It answers SAVED, or ERROR on any I/O failure.
 */
package com.solledex.bester4;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, saved at PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * is no longer the current one.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!claim(intent)) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.bester4.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.bester4.extra.KEY");
        String path = intent.getStringExtra("com.example.bester4.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map that is no longer registered is read from its file at the default cache size,
            // so eviction can apply while it loads.
            if (map == null) {
                map = readMap(fileName);
            }
            // Only the last path component is kept, because entries hold names within the cache
            // directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(fileName, map);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
