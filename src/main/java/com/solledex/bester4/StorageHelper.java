package com.solledex.bester4;

import android.os.Environment;

public final class StorageHelper {
    private StorageHelper() {
    }

    /**
     * True when external storage, which holds the cache directory, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
