/*
 * Keeps the entries of one cache file in a LinkedHashMap in access order, so iteration runs from
 * least to most recently used. Setters create a missing entry through item(). Each new entry goes
 * through put(), which evicts one entry that is not downloaded once the count passes size, and
 * deletes that entry's file in the cache directory on external storage. Status changes go to
 * statusListener and deletions to deleteListener. write() and read() turn the map into a UTF-8
 * JSON array and back, keeping the same order.
 */
package com.solledex.bester4;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source URI, in least-recently-used order. The
 * service and the worker services use it from different threads, so every method locks the map.
 */
public class AudioCacheMap {
    public interface OnFileDeletedListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0, put evicts any entry that is not downloaded as soon as it is added, so this map
     * keeps only downloaded entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Counts entries, not bytes: put evicts once items holds more than this many.
     */
    private final int size;
    /**
     * With accessOrder true, get and put move a key to the end and containsKey does not, so
     * hasFile and getItem count as a use but contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Set from outside the class and called on each setStatus while this map's lock is held.
     */
    AudioCacheApi.StatusListener statusListener;
    OnFileDeletedListener deleteListener;

    public AudioCacheMap(int size, OnFileDeletedListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // Only a non-empty file name counts, whether or not the entry is marked downloaded.
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh empty item that is not added, so changing that item leaves
        // the map as it was.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        String name = getCachedName(key);
        // Returns "" when the entry has no file, never the path of the directory itself.
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized String getCachedName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The URI's last path segment, numbered in front when an entry or a file already has it.
     */
    public synchronized String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String base = (segment == null || segment.length() == 0) ? "audio" : segment;
        String name = base;
        for (int n = 1; isTaken(name); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    private boolean isTaken(String name) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(name)) {
                return true;
            }
        }
        // Entries of other maps are not checked, only this map's entries and the files already in
        // the directory.
        return new File(getDirectory(), name).exists();
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The copy is taken under other's lock while this map's lock is held. An entry already in
        // this map keeps its own values, and each added entry may evict another.
        for (Map.Entry<String, CacheItem> entry : other.entries().entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> entries() {
        return new LinkedHashMap<>(items);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new READY entry, and adding it may evict a different entry.
        return item != null ? item : put(key, new CacheItem());
    }

    /**
     * Past the size, the least recently used entry that is not downloaded goes, with its file.
     */
    private CacheItem put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > size) {
            // Walks from the least recently used end and removes only the first entry that is not
            // downloaded. If every entry is downloaded, nothing leaves and the map stays over
            // size. Example: with size 2 holding A (downloaded) and B, adding C removes B.
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                if (!eldest.getValue().downloaded) {
                    String name = eldest.getValue().fileName;
                    // The entry leaves the map even when its file cannot be deleted; the listener
                    // gets the outcome in deleted.
                    it.remove();
                    if (name.length() > 0) {
                        File file = new File(getDirectory(), name);
                        boolean deleted = file.delete() || !file.exists();
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                        }
                    }
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Writes the entries, eldest first, as a JSON array of objects.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // read puts the entries back in array order, which rebuilds the same use order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("file", item.fileName)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(UTF_8));
    }

    public static AudioCacheMap read(InputStream in, int size) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        // Even without a delete listener, put evicts past size and deletes the dropped entries'
        // files. For example, ten undownloaded entries read with size 8 lose the two eldest.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONArray(new String(text.toByteArray(), UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.getString("file");
                item.size = o.getInt("size");
                item.downloaded = o.getBoolean("downloaded");
                // An unknown status name throws IllegalArgumentException, which is reported as
                // IOException just like malformed JSON or a missing field.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                map.put(o.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
