/*
 * Answers two questions before the cache uses its files: whether external storage is mounted for
 * writing, and whether queued downloads may start on their own. The second answer is always no.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.os.Environment;

/**
 * When the audio cache may use its files.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** External storage, which holds the cache folder, is mounted and writable. */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued tracks are fetched only when the user asks for them; the app has no setting for it. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
