package com.solledex.bester4;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name. MERGE_AND_DELETE is only
 * passed on, for AudioCacheService to fold the map into the current one.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!claim(intent)) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.bester4.extra.FILENAME");
        if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheService.registerMap(fileName, readMap(fileName));
            broadcast("LOADED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
