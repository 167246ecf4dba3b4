package com.solledex.bester4;

/**
 * One cached audio entry. fileName is the name in the cache directory, "" while there is no file.
 * downloaded marks a finished (pinned) download, which eviction keeps.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * The item with no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
