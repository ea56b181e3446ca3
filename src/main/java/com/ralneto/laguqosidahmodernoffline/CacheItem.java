/*
 * Holds the cache state of one remote address. It is stored with Java serialization, so
 * serialVersionUID has to stay 1 for saved records to load.
 */
package com.ralneto.laguqosidahmodernoffline;

import java.io.Serializable;

/**
 * The cache record of one remote audio address.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file is downloaded and in the cache folder. */
    public boolean available;
    public CacheState state = CacheState.NONE;
    /** Saved play position, in milliseconds. */
    public int progress;
    public String filePath = "";

    /** A record for an address the cache does not hold. */
    public static CacheItem empty() {
        // Each call returns a new record with its default values, which the caller may fill in.
        return new CacheItem();
    }
}
