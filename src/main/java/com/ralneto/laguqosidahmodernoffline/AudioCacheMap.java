/*
 * Keeps one CacheItem per source address and answers CacheServiceHolder's questions from it.
 * Writers go through item(), which creates a record on first use. Readers go through getItem(),
 * which falls back to CacheItem.empty() without adding anything, so reads never grow the map. Only
 * status changes reach the listener.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache records by address. It travels in intents as a Parcelable and is stored by
 * AudioCacheSaver; the listener stays with this object and is neither parcelled nor stored.
 */
public class AudioCacheMap implements CacheServiceHolder, Parcelable {

    /**
     * A single shared instance that starts with no records.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Read and written whole by AudioCacheSaver and AudioCacheLoader. */
    HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not parcelled, so a map received from an intent has no listener until setListener is called.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates the record on first use, so any setter can be the first call for an address.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The default record for an unknown address is not stored, so contains() stays false for
        // it.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on external storage, where downloads need no storage permission. */
    @Override
    public String getCacheDirPath() {
        // Built afresh on each call from the current external storage root; the folder is not
        // created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralneto.laguqosidahmodernoffline/cache/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState newStatus) {
        // Progress is stored first, so a listener called from setStatus already sees the new
        // value.
        setProgress(fromUri, progress);
        setStatus(fromUri, newStatus);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState newStatus) {
        item(fromUri).state = newStatus;
        // Only status changes notify; progress, path and availability updates are silent.
        if (listener != null) {
            listener.onStatusChanged(fromUri, newStatus);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setAvailable(String fromUri, boolean available) {
        item(fromUri).available = available;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        // Goes through getItem, so an unknown address answers with whatever the default record
        // holds.
        return getItem(fromUri).available;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        // Returns only the last part of the stored path; for example, .../audio/ff_a.mp3 gives
        // ff_a.mp3.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * The address's hash keeps the names of different addresses apart; the last path segment
     * keeps the file's extension.
     */
    @Override
    public String createFilePath(String fromUri) {
        // getLastPathSegment is null for an address with no path, and then the name is the hash
        // alone. For example, a hash of 255 with a path ending in /a.mp3 gives ff_a.mp3, and a
        // negative hash such as -1 gives ffffffff, so names never carry a minus sign.
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode())
                + (name != null ? "_" + name : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only items is written, in one step that createFromParcel reads back in the same order,
        // so the two methods must change together.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Unchecked cast that matches writeSerializable in writeToParcel.
            map.items = (HashMap<String, CacheItem>) in.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
