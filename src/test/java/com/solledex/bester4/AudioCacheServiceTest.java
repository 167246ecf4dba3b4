/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and checks each job by
 * the broadcasts it sends, the services it starts and the files it writes. Started services are
 * popped from the shadow application and run by runStartedServices. Their IntentService threads
 * finish later, so waitFor keeps idling the main looper, which delivers local broadcasts, and
 * keeps running newly started services until a condition holds. Each test uses its own cache file
 * names.
 */
package com.solledex.bester4;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of AudioCacheService, one test each, with the worker services run as Android would run
 * them: each service that a service starts is created and started in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The listener hears only actions with this prefix, so a worker's outcome reaches a test only
     * when the service passes it on under its own action.
     */
    private static final String BROADCAST = "com.example.bester4.AudioCache.broadcast.";
    private static final String ACTION = "com.example.bester4.AudioCache.action.";
    private static final String EXTRA = "com.example.bester4.extra.";
    /**
     * 200000 zero bytes, served for every path without "page"; the download test checks the saved
     * file against this length.
     */
    private static final byte[] SONG = new byte[200000];
    /**
     * Never counted down before stopServer, so a request whose path contains "slow" waits ten
     * seconds, and any other request waits zero seconds and goes on at once.
     */
    private static final CountDownLatch release = new CountDownLatch(1);
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // Paths with "page" get HTML with a text/html type, and paths with "missing" get 404,
            // so one server can produce each download error.
            byte[] body = path.contains("page") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            try {
                release.await(path.contains("slow") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool()); // the slow answer holds only its own thread
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Frees any slow handler still waiting, so stopping the server does not wait on it.
        release.countDown();
        server.stop(0);
    }

    @Before
    public void startService() {
        IntentFilter filter = new IntentFilter();
        // Every AudioCache broadcast the tests await or check for absence.
        for (String what : Arrays.asList("SAVED", "LOADED", "CANCELLED", "ERROR", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE")) {
            filter.addAction(BROADCAST + what);
        }
        // A broadcast that carries CATEGORY_DEFAULT, as the workers' broadcasts do, matches only a
        // filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        // Marks storage as mounted so StorageHelper.isAvailable() holds; one download test
        // switches it off again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only create runs here; each command arrives later through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** LocalBroadcastManager outlives a test: the next test must not hear this one. */
    @After
    public void stopService() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        controller.destroy();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name and value pairs, and each name gets the EXTRA prefix. Example: intent(a,
     * "FILENAME", "x", "ONLY_IF_CHANGED", true) puts one String and one boolean; any other value
     * type fails the cast.
     */
    private static Intent intent(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        return intent;
    }

    private void command(String action, Object... extras) {
        controller.withIntent(intent(ACTION + action, extras)).startCommand(0, 1);
    }

    /** Makes a registered map for name the current one, so no load is started. */
    private void select(String name) {
        AudioCacheService.registerMap(name, new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        service.selectCache(name, false);
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // getNextStartedService takes each intent off the queue. AudioCacheService is skipped
        // because the controller already runs it, and each worker gets its own new instance.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(started.getComponent().getClassName());
            if (cls != AudioCacheService.class) {
                Robolectric.buildService((Class<android.app.Service>) cls, started).create().startCommand(0, 1);
            }
        }
    }

    /** Delivers broadcasts and runs started services until the condition holds, for ten seconds at most. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // LocalBroadcastManager delivers on the main looper, so broadcasts reach the listener
            // only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Waits for the AudioCache broadcast WHAT and takes it off the heard list. */
    private Intent await(final String what) throws Exception {
        final Intent[] found = new Intent[1];
        // heard.remove(null) returns false, so the wait goes on until a match is found. Removing
        // the match lets a second await for the same WHAT find a later broadcast.
        waitFor(() -> heard.remove(found[0] = find(what)));
        return found[0];
    }

    private boolean heard(String what) {
        // Unlike await, this runs no started services and leaves the broadcast in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return find(what) != null;
    }

    private Intent find(String what) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(BROADCAST + what)) {
                return intent;
            }
        }
        return null;
    }

    private void writeCacheFile(String name, String... keys) throws IOException {
        // Each key becomes a READY entry with no file name, written in the same JSON form the
        // service reads.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (String key : keys) {
            map.setStatus(key, CacheItem.Status.READY);
        }
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private File cachedFile(String key, String name) throws IOException {
        // Marked downloaded so eviction skips the entry until a test unpins it. The empty file
        // sits at the service's own path, whose directory may not exist yet.
        service.cacheMap.setFileName(key, name);
        service.cacheMap.setDownloaded(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    /** A cached "file" that cannot be deleted: a folder that is not empty. */
    private File undeletableFile(String key, String name) throws IOException {
        // The entry is left undownloaded, so eviction can pick it and its delete then fails.
        File folder = new File(service.getCacheDirectory(), name);
        assertTrue(new File(folder, "inside").mkdirs());
        service.cacheMap.setFileName(key, name);
        return folder;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startRegistersReceiversAndChannelBindsAndDestroySaves() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the service sets up the audio_cache channel, and onBind returns a binder
        // holding the service itself.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertSame(service, ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService());

        // A FileDownloader broadcast is sent by hand to show that the service passes it on as its
        // own DOWNLOADING with the same extras.
        Intent downloading = intent("com.example.bester4.FileDownloader.broadcast.DOWNLOADING",
                "FROM_URI", "song1", "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        assertEquals("song1", await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));

        select("start1");
        service.setItemState("song1", CacheItem.Status.READY);
        // The unsaved READY change makes destroy start a save of the current file.
        controller.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("start1", save.getStringExtra(EXTRA + "FILENAME"));

        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        // After destroy the same broadcast is no longer passed on.
        assertFalse(heard("DOWNLOADING"));
    }

    @Test
    public void selectCacheLoadsAnUnknownFileAndSwitchesToARegisteredOne() {
        // An unknown name becomes current at once as a new registered map, and a loader is started
        // to read its file.
        service.selectCache("select2", false);
        assertSame(AudioCacheService.getCacheMap("select2"), service.cacheMap);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("select2", load.getStringExtra(EXTRA + "FILENAME"));

        AudioCacheMap registered = new AudioCacheMap(8, null);
        AudioCacheService.registerMap("select2b", registered);
        // An already registered name is switched to without starting any service.
        service.selectCache("select2b", false);
        assertSame(registered, service.cacheMap);
        assertEquals("select2b", service.currentFileName);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void saveWritesTheMapThenStartsTheLoadThatWaited() throws Exception {
        select("save3");
        service.setItemState("song3", CacheItem.Status.QUEUED);
        // An empty FILENAME with ONLY_IF_CHANGED saves the current file, because the QUEUED change
        // left it unsaved.
        command("SAVE_CACHE", "FILENAME", "", "ONLY_IF_CHANGED", true);
        command("LOAD_CACHE", "FILENAME", "save3");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // The load asked for while the save is pending starts nothing yet.
        assertNull(shadowOf(app).peekNextStartedService());

        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        assertEquals("save3", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED,
                AudioCacheMap.read(app.openFileInput("save3"), 8).getItem("song3").status);
        // LOADED arrives only after SAVED: await runs the loader that the finished save set off.
        assertEquals("save3", await("LOADED").getStringExtra(EXTRA + "FILENAME"));

        command("SAVE_CACHE", "FILENAME", "save3b");
        // Unregistered after the command and before await runs the saver, so the saver finds no
        // map and answers ERROR.
        AudioCacheService.registerMap("save3b", null);
        await("ERROR");
    }

    @Test
    public void loadMergesTheHeldMapIntoTheCurrentFileAndAMissingFileIsAnError() throws Exception {
        select("load4");
        command("LOAD_CACHE", "FILENAME", "");
        // Before load4's file exists, loading ends in ERROR.
        await("ERROR");

        writeCacheFile("load4", "old");
        service.setItemState("new", CacheItem.Status.QUEUED);
        // Without FILENAME the current file is loaded, and its "old" entry joins the unsaved "new"
        // one.
        command("LOAD_CACHE");
        assertEquals("load4", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertSame(AudioCacheService.getCacheMap("load4"), service.cacheMap);
        assertTrue(service.cacheMap.contains("old"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new").status);

        writeCacheFile("other4", "other");
        // Loading another file makes that file's map the current one.
        command("LOAD_CACHE", "FILENAME", "other4");
        assertEquals("other4", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertSame(AudioCacheService.getCacheMap("other4"), service.cacheMap);
    }

    @Test
    public void downloadFetchesIntoTheCacheAutoplaysAndSaves() throws Exception {
        select("download5");
        String uri = url("/song5.mp3");
        // Fired as the autoplay action once the download is complete, and checked as the first
        // broadcast sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.enqueueDownload(uri, false, true, play));
        await("DOWNLOADING");
        assertEquals(service.getFilePath(uri), await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(SONG.length, new File(service.getFilePath(uri)).length());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("download5", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A URI already downloaded is not fetched again: download still returns true and the
        // service answers ALREADY_IN_CACHE.
        assertTrue(service.download(uri));
        assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));

        service.download(url("/page5"));
        // The service's ERROR carries the worker's message in FILE, here the rejected text/html
        // type.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        service.download(url("/missing5.mp3"));
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        // A 404 leaves no file behind.
        assertFalse(new File(service.getFilePath(url("/missing5.mp3"))).exists());

        // Both refusals return false at once, an empty URI and unmounted storage, and the service
        // ends up out of the foreground.
        assertFalse(service.download(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(url("/other5.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        select("first6");
        String uri = url("/song6.mp3");
        service.download(uri);
        // The download was started for first6, so its result goes into first6's file even though
        // second6 is current by the time it completes.
        select("second6");
        assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        CacheItem item = AudioCacheMap.read(app.openFileInput("first6"), 8).getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // The name in the cache directory is the URI's last path segment.
        assertEquals("song6.mp3", item.fileName);
        assertFalse(service.cacheMap.contains(uri));
    }

    @Test
    public void deleteRemovesTheFileAndReportsAFailedDelete() throws Exception {
        File file = cachedFile("song7", "song7.mp3");
        command("DELETE", "FROM_URI", "song7");
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // Deleting resets the entry to READY and not downloaded while keeping it in the map.
        assertEquals(CacheItem.Status.READY, service.getItem("song7").status);
        assertFalse(service.getItem("song7").downloaded);

        File folder = undeletableFile("song7b", "song7b.mp3");
        // true means the delete was started; the failure comes later as ERROR naming the folder.
        assertTrue(service.deleteCachedFile("song7b"));
        String message = await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(message, message.contains("Unable to delete") && message.contains(folder.getPath()));

        File last = cachedFile("song7c", "song7c.mp3");
        service.deleteCachedFile("song7c");
        // A delete that is still running when the service is destroyed still reports DELETED.
        controller.destroy();
        assertEquals(last.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() throws Exception {
        select("current8");
        service.setItemState("new", CacheItem.Status.QUEUED);
        writeCacheFile("old8", "old");
        // The loader is started directly with MERGE_AND_DELETE, as the service would start it for
        // an earlier cache file.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old8").putExtra(EXTRA + "MERGE_AND_DELETE", true))
                .create().startCommand(0, 1);
        assertEquals("old8", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The old entries are folded into the current map, and current8 stays registered with it.
        assertTrue(service.cacheMap.contains("old") && service.cacheMap.contains("new"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current8"));
        assertNull(AudioCacheService.getCacheMap("old8"));
        waitFor(() -> !app.getFileStreamPath("old8").exists());
        // Once merged, old8 is unregistered, its file is deleted and a notfound_old8 preference is
        // set.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old8", false));

        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "gone8").putExtra(EXTRA + "MERGE_AND_DELETE", true))
                .create().startCommand(0, 1);
        // A merge of a missing file only sets the preference and sends neither ERROR nor LOADED.
        waitFor(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone8", false));
        assertFalse(heard("ERROR") || heard("LOADED"));
    }

    @Test
    public void itemChangesReachTheListenerAndMarkTheMapUnsaved() throws Exception {
        select("items9");
        List<String> changes = new ArrayList<>();
        service.setStatusListener((key, state) -> changes.add(key + " " + state));
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // With no change since selection, ONLY_IF_CHANGED starts no save.
        assertNull(shadowOf(app).peekNextStartedService());

        service.setItemStateWithSize("song9", 7, CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("song9 QUEUED"), changes);
        Intent change = await("STATUS_CHANGE");
        assertEquals("song9", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(7, service.getItem("song9").size);
        // hasItem stays false for this entry, which has a status and a size but no file.
        assertFalse(service.hasItem("song9"));
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedUnpinnedEntryWithItsFile() throws Exception {
        service.setItemPinned("pinned", true);
        File file = cachedFile("song10", "song10.mp3");
        service.setItemPinned("song10", false);
        File folder = undeletableFile("song10b", "song10b.mp3");
        // At the default map size the last filler makes one entry too many. pinned is eldest but
        // kept, so song10, now unpinned, is evicted with its file.
        for (int i = 3; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState("filler" + i, CacheItem.Status.READY);
        }
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists() || service.cacheMap.contains("song10"));
        assertTrue(service.cacheMap.contains("pinned") && service.cacheMap.contains("song10b"));

        // The next entry over size evicts song10b; its folder cannot be deleted, so ERROR names
        // it, yet the entry still leaves the map.
        service.setItemState("one more", CacheItem.Status.READY);
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(folder.getPath()));
        assertTrue(service.cacheMap.contains("pinned"));
        assertFalse(service.cacheMap.contains("song10b"));
    }

    @Test
    public void cancelledWorkersArePassedOnAndDropTheDownload() throws Exception {
        select("cancel11");
        AudioCacheMap blocker = new AudioCacheMap(8, null);
        AudioCacheService.registerMap("blocker11", blocker);
        command("SAVE_CACHE", "FILENAME", "cancel11");
        Intent save = shadowOf(app).getNextStartedService();
        synchronized (blocker) { // the saver's thread waits on the first save while the second is queued
            ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                    new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "blocker11")).create().startCommand(0, 1);
            // The cancel11 save waits in the saver's queue behind the blocked save, so destroy
            // cancels it, and the service passes that on as CANCELLED with the file name.
            saver.withIntent(save).startCommand(0, 2);
            saver.destroy();
        }
        assertEquals("cancel11", await("CANCELLED").getStringExtra(EXTRA + "FILENAME"));

        String uri = url("/slow11.mp3");
        // The slow answer holds the download in fetch long enough for the downloader to be
        // destroyed mid-request.
        service.download(uri);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("DOWNLOADING");
        downloader.destroy();
        // The downloader's CANCELLED sets the entry to CANCELLED, clears it from the pending
        // downloads and takes the service out of the foreground.
        waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isPendingDownload(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
