package com.solledex.bester4;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The common part of AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader: each
 * start intent is handled in turn off the main thread, and the outcome goes out as the local
 * broadcast com.example.bester4.CLASSNAME.broadcast.WHAT, carrying the start intent's extras.
 * An intent that the worker drops because it is stopped first gets WHAT = CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {
    private final boolean foreground;
    private final Set<Intent> unfinished = Collections.synchronizedSet(new HashSet<Intent>());

    /**
     * foreground is for workers started with startForegroundService.
     */
    AudioCacheWorker(boolean foreground) {
        super("AudioCacheWorker");
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        unfinished.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Intent intent : takeUnfinished()) {
            broadcast("CANCELLED", intent);
        }
    }

    private ArrayList<Intent> takeUnfinished() {
        synchronized (unfinished) {
            ArrayList<Intent> taken = new ArrayList<>(unfinished);
            unfinished.clear();
            return taken;
        }
    }

    /**
     * Takes the intent's outcome over from a stop: false once the stop has cancelled it.
     */
    final boolean claim(Intent intent) {
        return unfinished.remove(intent);
    }

    final boolean isCancelled(Intent intent) {
        return !unfinished.contains(intent);
    }

    final void broadcast(String what, Intent extras) {
        Intent intent = new Intent("com.example.bester4." + getClass().getSimpleName() + ".broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Cache files are the app's private files.
     */
    final AudioCacheMap readMap(String fileName) throws IOException {
        try (InputStream in = openFileInput(fileName)) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    final void writeMap(String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
