package com.solledex.bester4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi{
    /**
     * Name of the SharedPreferences file that markNotFound writes to.
     */
    private static final String PREFS_KEY                               = "AudioCacheService";
    /**
     * Put in front of a cache file name to build its preference key, so the name "abc" is stored
     * as notfound_abc with the value true.
     */
    private static final String PREFS_NOTFOUND_KEY_PREFIX               = "notfound_";

    /**
     * Shared by every instance and kept across service lifetimes. It stays null until the first
     * registerMap call, and until then getCacheMap returns null. A ConcurrentHashMap is used, so
     * it can be read from outside the main thread.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate. Every receiver in this class is registered through it and every broadcast
     * is sent through it, so events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs that have a download or update job in flight. removeDownload sets the field to null
     * when the set empties, which is why isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts calls to startForegroundNotification that have not yet been matched by
     * finishDownload. When it falls to zero, the service leaves the foreground and saves the cache
     * if it changed.
     */
    private int activeDownloads;

    /**
     * Name of the save in progress, or empty when there is none. startSaving refuses a second save
     * under the same name, and startLoading puts off any load while this is non-empty.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty. The loader receiver only acts on a cancel or error
     * whose name matches this value.
     */
    private String loadingFileName;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges. For example, a change at 1000 and a save at
     * 900 mean unsaved; a save reported at 1200 makes it saved.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED. A cancelled or failed save leaves it unchanged, so
     * the changes still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until selectCache runs.
     * SAVE_CACHE and LOAD_CACHE use it as their default name.
     */
    String currentFileName = "";
    /**
     * Load that was asked for while a save was running. It is started by the saver receiver on any
     * outcome of that save.
     */
    private String pendingLoadName="";

    /**
     * Installed on every map that becomes current. A successful delete sends DELETED; a failed one
     * sends ERROR with a localized message that contains the path.
     */
    private AudioCacheMap.OnFileDeletedListener deleteListener = new AudioCacheMap.OnFileDeletedListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted){
                broadcastDeleted(key, path);
            }else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created while the object is built, before onCreate, with the default size from
     * getDefaultCacheSize. onCreate replaces it if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Outside listener set through setStatusListener. It may be null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to the current map. Every status change stamps lastChangeTime, so a later
     * saveIfChanged writes it. The change is broadcast first and then passed on to the outside
     * listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if (listener!=null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles save outcomes only for the name in savingFileName, so reports from an older save
     * under another name are dropped. Each of the three outcomes clears savingFileName and then
     * starts any load that was put off.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bester4.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                if (key!=null && key.equals(savingFileName)){
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    // This has to be cleared before startLoading, because startLoading puts the
                    // load off again while a save name is set.
                    savingFileName = "";
                    if (pendingLoadName!=null && pendingLoadName.length()>0){
                        startLoading(pendingLoadName);
                        pendingLoadName="";
                    }
                }
            }else if ("com.example.bester4.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                if (key!=null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }else if ("com.example.bester4.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                if (key!=null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader outcomes. A load flagged MERGE_AND_DELETE folds an old cache file into the
     * current map. Any other load is accepted only if it names the current file or the one being
     * loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bester4.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.bester4.extra.MERGE_AND_DELETE", false);
                if (key!=null && key.length()>0) {
                    if (mergeAndDelete) {
                        // LOADED is broadcast only when mergeAndDelete finds a registered map. It
                        // returns false for the current file name and for names that have no map.
                        if (mergeAndDelete(key)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFileName) || key.equals(loadingFileName)) {
                        // A requested load becomes current, as does a load of the current file.
                        // mergeExisting is true, so the entries of the map held before the load
                        // are merged into the loaded map.
                        selectCache(key, true);
                        if (key.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        // This is cleared after selectCache on purpose. If selectCache finds no
                        // map and calls startLoading(key) while loadingFileName still equals key,
                        // startLoading returns without starting a second load.
                        loadingFileName = "";
                    }
                }
            }else if ("com.example.bester4.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                if (key!=null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            }else if ("com.example.bester4.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.bester4.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key!=null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }else if ("com.example.bester4.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.bester4.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast, and so are errors for
                // names other than the one being loaded.
                if (!mergeAndDelete && key!=null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles downloader events. Each event carries the cache file name that was current when the
     * download was queued (see enqueueDownload). An event is acted on when that name is still
     * current or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key = intent.getStringExtra("com.example.bester4.extra.AUDIO_CACHE_FILENAME");
            // For example, a download queued under cache "a" after the user has switched to "b"
            // gives false. Its events then count only if the map for "b" contains the URI.
            boolean isForCurrentCache = (key!=null && key.equals(currentFileName));

            if ("com.example.bester4.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (isForCurrentCache || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.bester4.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding to a set, so a DOWNLOADING event for a URI that enqueueDownload
                    // already added changes nothing.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }

            }else if ("com.example.bester4.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isForCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.bester4.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        // Setting the status goes through statusListener, which stamps
                        // lastChangeTime, so the downloaded flag set just before it is saved when
                        // the downloads finish.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.bester4.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.bester4.extra.AUTOPLAY_INTENT");
                            //Play
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pending intent canceled
                                }
                            }
                        }

                        // Worked out before removeDownload, which drops the URI from the set. If
                        // this test came after it, isPendingDownload would always be false here.
                        boolean finishDownload = (isForCurrentCache || isPendingDownload(fromUri));

                        removeDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                    // A download queued for another cache file is handed to AudioCacheUpdater so
                    // that file records the result. sendSetDownloaded does nothing when the name,
                    // URI or path is missing, which includes a null name.
                    if (!isForCurrentCache) {//update a different cache file
                        String toPath = intent.getStringExtra("com.example.bester4.extra.TO_PATH");
                        sendSetDownloaded(key, fromUri, toPath, intent);
                    }
                }

            }else if ("com.example.bester4.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (isForCurrentCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.bester4.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.bester4.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.bester4.extra.TO_PATH");
                    String name = (toPath!=null? getFileName(toPath) : "");

                    // The one shared builder is reused and posted under the same id as the
                    // foreground notification, so each event updates that notification in place.
                    // Both byte counts are cast to int for setProgress.
                    Notification n = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }else if ("com.example.bester4.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (isForCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The foreground count is lowered only for downloads of the current cache or
                    // ones this service tracks. A cancel for an untracked URI only changes its
                    // status.
                    if (isForCurrentCache || isPendingDownload(fromUri)) {
                        removeDownload(fromUri);
                        finishDownload();
                    }
                }
            }else if ("com.example.bester4.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (isForCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.example.bester4.extra.ERROR_MESSAGE");
                    if (msg!=null && msg.length()>0) {
                        // the message is sent in the file extra
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.bester4.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.bester4.extra.FILE", msg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }else {
                        // With no message, a generic ERROR is sent whose FILE extra is empty.
                        broadcastError();
                    }
                    if (isForCurrentCache || isPendingDownload(fromUri)) {
                        removeDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }
    /**
     * Handles reports from AudioCacheUpdater, which sendSetDownloaded starts for cache files that
     * are not current. Its KEY is checked against the download URIs in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bester4.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.example.bester4.extra.KEY");
                if (key!=null && key.length()>0) {
                    String toPath = intent.getStringExtra("com.example.bester4.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.bester4.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.bester4.extra.AUTOPLAY_INTENT");
                        //Play
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pending intent canceled
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a tracked key also ends its share
                    // of the foreground count.
                    if (isPendingDownload(key)) {
                        removeDownload(key);
                        broadcastDownloaded(key, toPath);
                        finishDownload();
                    }else{
                        broadcastDownloaded(key, toPath);
                    }
                }
            }else if ("com.example.bester4.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.KEY");
                if (key!=null && key.length()>0) {
                    // Untracked keys are ignored on cancel and error, so no foreground count is
                    // lowered for them.
                    if (isPendingDownload(key)) {
                        removeDownload(key);
                        finishDownload();
                    }
                }
            }else if ("com.example.bester4.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.bester4.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPendingDownload(key)) {
                        removeDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again later.
        return true;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id audio_cache must match the id used in
        // getNotificationBuilder. Low importance, hidden on the lock screen, with no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes in the map would not stamp lastChangeTime or reach
        // any listener.
        cacheMap.statusListener = this.statusListener;

        // Register FileDownloader
        if (downloaderReceiver==null) {
            // Each receiver is registered once. The null checks pair with onDestroy, which
            // unregisters each receiver and sets it back to null.
            IntentFilter filter = new IntentFilter("com.example.bester4.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.bester4.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.bester4.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.bester4.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.bester4.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Register AudioCacheSaver receiver
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.bester4.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.bester4.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.bester4.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Any save left recorded from before has no receiver to finish it, so the marker is
            // reset.
            savingFileName = "";
        }
        // Register AudioCacheLoader receiver
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.bester4.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.bester4.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.bester4.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.bester4.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        // Register AudioCacheUpdater receiver
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.example.bester4.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.bester4.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.bester4.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends each action to its handler. START and SET_ITEM do nothing more than start the
        // service.
        final String action = intent.getAction();

        if (action.equals("com.example.bester4.AudioCache.action.START")){
            // nothing to do for this action

        }else if (action.equals("com.example.bester4.AudioCache.action.SAVE_CACHE")){
            String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
            // An empty name falls back to the current file. If there is no current file either,
            // startSaving ignores the empty key.
            if ((key==null || key.length()==0)){
                if (currentFileName!=null && currentFileName.length()>0) {
                    key = currentFileName;
                }
            }
            // For example, with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 600,
            // nothing is saved. Without the flag, a save always starts.
            if (!intent.getBooleanExtra("com.example.bester4.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(key);
            }
        }else if (action.equals("com.example.bester4.AudioCache.action.LOAD_CACHE")){
            String key = intent.getStringExtra("com.example.bester4.extra.FILENAME");
            // The same fallback as SAVE_CACHE. startLoading ignores a key that is still empty.
            if ((key==null || key.length()==0) && currentFileName!=null && currentFileName.length()>0){
                key = currentFileName;
            }
            startLoading(key);

        }else if (action.equals("com.example.bester4.AudioCache.action.SET_ITEM")){
            // nothing to do for this action

        }else if (action.equals("com.example.bester4.AudioCache.action.DOWNLOAD")){
            String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.bester4.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.bester4.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.bester4.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        }else if (action.equals("com.example.bester4.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.example.bester4.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Android does not recreate the service on its own after it is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call must later be matched by one finishDownload, or the service stays in the
     * foreground. The id is the one that progress updates post to.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName. Before any cache is selected that name is empty, and
     * startSaving ignores it.
     */
    private void saveIfChanged(){
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    final void saveCache(String key){
        startSaving(key, cacheMap);
    }
    private void startSaving(final String key, AudioCacheMap map){
        if (key==null || key.length()==0 || map==null || key.equals(savingFileName)){
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the key before the saver starts, since the saver intent
        // carries only the file name.
        registerMap(key, map);
        intent.putExtra("com.example.bester4.extra.FILENAME", key);
        savingFileName = key;
        // A save under a different name while one is running replaces savingFileName. After that,
        // only the later save's outcome is handled by the receiver.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Does nothing for an empty key or for a key that is already loading. The loaded result is
     * handled by AudioCacheLoaderReceiver.
     */
    final void startLoading(String key){
        if (key==null || key.length()==0 || key.equals(loadingFileName)){
            return;
        }
        // A load asked for during a save waits for the saver receiver to start it.
        if (savingFileName!=null && savingFileName.length()>0){
            pendingLoadName = key;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.bester4.extra.FILENAME", key);
        loadingFileName = key;
        startService(intent);
        if (key.equals(pendingLoadName)){
            pendingLoadName = "";
        }
    }

    /**
     * An empty key is ignored, and a null map removes the entry. The registry is created on the
     * first call.
     */
    public static void registerMap(String key, AudioCacheMap map){
        if (key==null || key.length()==0) {
            return;
        }
        if (cacheRegistry == null){
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (map!=null) {
            cacheRegistry.put(key, map);
        }else {
            cacheRegistry.remove(key);
        }
    }

    public static AudioCacheMap getCacheMap(String key){
        if (key==null || key.length()==0 || cacheRegistry==null) {
            return null;
        }
        return cacheRegistry.get(key);
    }

    /**
     * With no map registered under key, a new empty map becomes current, is registered, and a load
     * of key begins. Otherwise the registered map gets this service's listeners and becomes
     * current. With mergeExisting set, the map that was current before is first merged into it.
     */
    final void selectCache(String key, boolean mergeExisting){
        AudioCacheMap map = getCacheMap(key);
        if (map==null){
            //Create new map
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(key, cacheMap);
            startLoading(key);
        }else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeExisting && cacheMap!=null && map!=cacheMap){
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = key;
    }

    private boolean hasUnsavedChanges(){
        // Both times come from System.currentTimeMillis. With both still 0 at start, this is
        // false.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String key){
        if (pendingDownloads==null){
            // Created lazily because removeDownload sets it to null once it is empty.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key){
        return (pendingDownloads!=null && key!=null && pendingDownloads.contains(key));
    }

    /**
     * Queues the URI without overwrite or autoplay.
     */
    public final boolean download(String fromUri){
        return enqueueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            // Built once and reused. setContentText changes this shared builder, so the last text
            // set carries into the next notification built from it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    public final boolean enqueueDownload(String fromUri, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent){
        // Returns true for a URI already in flight, and does not take another foreground share for
        // it.
        if (isPendingDownload(fromUri)){
            return true;
        }

        Notification n = getNotificationBuilder().setContentText("").build();
        // Every call that gets past the pending check goes into the foreground and adds one to
        // activeDownloads. A call that starts no download lowers the count again with finishDownload.
        startForegroundNotification(n);

        // Each early exit below calls finishDownload to give back the share that
        // startForegroundNotification took just above.
        if (cacheMap == null || fromUri==null || fromUri.length()==0){
            finishDownload();
            return false;
        }
        // When the map lists a file but it is gone from disk, the code falls through and downloads
        // again. When it is present, the item is marked READY and ALREADY_IN_CACHE is sent.
        if (!overwriteFile && cacheMap.hasFile(fromUri)){
            String path = cacheMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                finishDownload();
                return true;
            }
        }

        if(StorageHelper.isAvailable()) {
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // The cache directory is created if needed, and the file name is recorded in the map
            // before FileDownloader starts, so getFilePath can give the download's target path.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            String fileName = cacheMap.createFileName(fromUri);
            cacheMap.setFileName(fromUri, fileName);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.bester4.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.bester4.extra.TO_PATH", cacheMap.getFilePath(fromUri));

            intent.putExtra("com.example.bester4.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.bester4.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache name. FileDownloaderReceiver later compares
            // this name to currentFileName to see whether the cache has been switched since.
            intent.putExtra("com.example.bester4.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.example.bester4.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent!=null) {
                intent.putExtra("com.example.bester4.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.example.bester4.extra.OVERWRITE", overwriteFile);

            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.bester4.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);

            // Here the foreground share is kept. It is given back when a DOWNLOADED, CANCELLED or
            // ERROR event reaches finishDownload.
            addPendingDownload(fromUri);

            return true;
        } else {
            finishDownload();
            return false;
        }
    }

    /**
     * Returns true whenever storage is available and the map has the file, even though the actual
     * delete runs later and may fail; its outcome is sent as a broadcast.
     */
    public final boolean deleteCachedFile(final String fileUri){
        if (cacheMap==null || fileUri==null || fileUri.length()==0){
            //IGNORE
            return false;
        }
        boolean res;
        if(StorageHelper.isAvailable() && cacheMap.hasFile(fileUri)){
            String path = cacheMap.getFilePath(fileUri);
            if (path!=null && path.length()>0) {
                File item = new File(path);
                if (item.exists()) {
                    // The map that is current now is captured, so the callback updates that map
                    // even if cacheMap has been switched by the time the delete finishes.
                    final AudioCacheMap map = cacheMap;
                    DeleteFilesTask deleteFileTask = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                map.setDownloaded(fileUri, false);
                                map.setStatus(fileUri, CacheItem.Status.READY);
                                broadcastDeleted(fileUri, path);
                            }else {
                                broadcastErrorMessage(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteFileTask.execute(path);
                }else {
                    //IGNORE if file does not exist
                    cacheMap.setDownloaded(fileUri, false);
                    cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                }
            }
            res = true;
        }else{
            res = false;
        }
        return res;
    }

    /**
     * This and the accessors below fall back to empty values, false, or doing nothing once
     * onDestroy has set cacheMap to null.
     */
    public final String getCacheDirectory(){
        if (cacheMap!=null){
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key){
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemDownloaded(String key){
        if (cacheMap!=null) {
            // This uses contains, the same test the downloader receiver uses, while hasItem uses
            // hasFile.
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean hasItem(String key){
        if (cacheMap!=null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }
    public final void setItemPinned(String key, boolean pinned){
        if (cacheMap!=null){
            // Pinning is stored as the downloaded flag, which download completion sets and
            // deletion clears.
            cacheMap.setDownloaded(key, pinned);
        }
    }
    public final void setItemSize(String key, int size){
        if (cacheMap!=null){
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemState(String key, CacheItem.Status state){
        if (cacheMap!=null){
            cacheMap.setStatus(key, state);
        }
    }

    public final void setItemStateWithSize(String key, int size, CacheItem.Status state){
        if (cacheMap!=null){
            cacheMap.setSizeAndStatus(key, size, state);
        }
    }

    public final String getFilePath(String key){
        if (cacheMap!=null){
            return cacheMap.getFilePath(key);
        }
        return "";
    }
    public final void setStatusListener(AudioCacheApi.StatusListener listener){
        this.listener = listener;
    }
    public final String getCachedName(String key){
        if (cacheMap!=null){
            return cacheMap.getCachedName(key);
        }
        return "";
    }
    @Override
    public void onDestroy() {
        // The receivers are unregistered first so that no late event reaches a map that is about
        // to be dropped.
        if (downloaderReceiver!=null){
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            // Resetting this means the startSaving guard will not block the final save below if it
            // uses the same name. That save's outcome arrives after the receiver is gone.
            savingFileName = "";
        }
        if (loaderReceiver!=null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName="";
        }
        if (updaterReceiver!=null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // This runs before cacheMap is set to null, because it needs the map. startSaving also
        // registers the map statically, so it stays reachable after this service lets go of it.
        saveIfChanged();
        if (cacheMap!=null){
            // The map may stay in cacheRegistry, so its listeners are removed to stop it calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    static int getDefaultCacheSize(){
        // Passed to every new AudioCacheMap that this service creates.
        return 1024;
    }

    final void broadcastDownloaded(String key, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FROM_URI", key);
        intent.putExtra("com.example.bester4.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FROM_URI", key);
        intent.putExtra("com.example.bester4.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.bester4.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String key, CacheItem.Status status){
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum constant's name as a string, and the key in the FILE extra.
        intent.putExtra("com.example.bester4.extra.STATUS", status.name());
        intent.putExtra("com.example.bester4.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String key){
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key){
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key){
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.FROM_URI", key);
        intent.putExtra("com.example.bester4.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error sends FILE as empty. broadcastErrorMessage sends the key in FILE and the
        // text in ERROR_MESSAGE instead.
        intent.putExtra("com.example.bester4.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String key, String msg){
        final Intent intent = new Intent();
        intent.setAction("com.example.bester4.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.bester4.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.bester4.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    private static void markNotFound(Context context, String fileName) {
        if (fileName==null || fileName.length()==0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        // The prefs editor's apply writes in the background, so the flag may not be on disk when
        // this returns.
        if (prefs!=null && (editor=prefs.edit())!=null){
            editor.putBoolean(PREFS_NOTFOUND_KEY_PREFIX + fileName, true);
            editor.apply();
        }
    }
    /**
     * Folds the current map into the map registered for an old file name and makes that merged map
     * current. It then re-registers the merged map under currentFileName and removes the old name
     * from the registry.
     */
    private boolean mergeAndDelete(final String fileName) {
        boolean res;
        // Merging the current file into itself is refused.
        if (fileName==null || fileName.length()==0 || fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap map = getCacheMap(fileName);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (map != cacheMap && cacheMap != null) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
            // If currentFileName is empty, registerMap ignores it and the merged map stays
            // registered only until the old name is removed below.
            registerMap(currentFileName, cacheMap);
            // The old cache file lives in app-private storage. It is deleted in the background,
            // and the outcome is ignored.
            File cacheFile = getFileStreamPath(fileName);
            String path = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                DeleteFilesTask deleteFileTask = new DeleteFilesTask(new DeleteFilesTask.Callback() {
                    @Override
                    public void onFinished(boolean success) {
                        // nothing to do once the old cache file is deleted
                    }
                });
                deleteFileTask.execute(path);
            }
            markNotFound(this, fileName);
            // cacheRegistry cannot be null here, because getCacheMap just returned a map from it.
            cacheRegistry.remove(fileName);
            res = true;
        }else {
            res = false;
        }
        return res;
    }

    private void removeDownload(String key){
        if (pendingDownloads!=null){
            pendingDownloads.remove(key);
            // Setting the set back to null lets the null checks in isPendingDownload and
            // addPendingDownload stand for "no downloads tracked".
            if (pendingDownloads.isEmpty()){
                pendingDownloads = null;
            }
        }
    }

    /**
     * For example, two queued downloads raise the count to 2. The first to finish lowers it to 1
     * and the service stays in the foreground; the second lowers it to 0, saves if changed, and
     * removes the notification.
     */
    private void finishDownload(){
        activeDownloads--;
        if (activeDownloads<=0){
            // Clamping keeps extra finish events from pushing the count below zero, which would
            // cause the next download to miss the stop.
            activeDownloads=0;

            //Important to save the cache map
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Needs all three values: the other cache file's name, the URI, and the saved path.
     */
    private void sendSetDownloaded(String cacheFileName, String key, String path, Intent intent) {
        if (cacheFileName == null || cacheFileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        Intent fwd = new Intent("com.example.bester4.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        if (intent!=null) {
            // The downloader's extras are copied first, so the three values set below replace any
            // copied extras with the same names.
            fwd.putExtras(intent.getExtras()); //copy the downloader's extras
        }
        fwd.putExtra("com.example.bester4.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        fwd.putExtra("com.example.bester4.extra.KEY", key);
        fwd.putExtra("com.example.bester4.extra.PATH", path);

        ContextCompat.startForegroundService(this, fwd);
    }

    /**
     * Takes the part after the last separator, where '/' is checked first. For example,
     * /music/a.mp3 gives a.mp3, and dir\x.ogg gives x.ogg. But a/b\c gives b\c, because only the
     * '/' is used once one is found. A path with no separator is returned as it is.
     */
    private static String getFileName(String path){
        if (path==null){
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex<0){
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex>=0){
            path = path.substring(separatorIndex+1); //Do not include the '/' or '\'
        }
        return path;
    }
}
