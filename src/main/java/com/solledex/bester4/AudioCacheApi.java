package com.solledex.bester4;

import android.app.PendingIntent;

/**
 * What a bound caller can do with the audio cache. AudioCacheService implements it, and
 * ServiceBinder.getService() hands it out.
 */
public interface AudioCacheApi {
    /**
     * Hears every status change of an item in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status state);
    }

    boolean download(String fromUri);
    boolean enqueueDownload(String fromUri, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCachedFile(String fileUri);
    String getCacheDirectory();
    CacheItem getItem(String key);
    boolean isItemDownloaded(String key);
    boolean hasItem(String key);
    void setItemPinned(String key, boolean pinned);
    void setItemSize(String key, int size);
    void setItemState(String key, CacheItem.Status state);
    void setItemStateWithSize(String key, int size, CacheItem.Status state);
    String getFilePath(String key);
    String getCachedName(String key);
    void setStatusListener(StatusListener listener);
}
