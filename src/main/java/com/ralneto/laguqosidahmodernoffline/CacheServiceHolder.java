/*
 * Declares the store that keeps downloaded-audio records keyed by remote address and reports state
 * changes to one listener set through setListener. Callers read a record's state, file and saved
 * position, update them field by field or together, and ask for a path in the cache folder before
 * downloading.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * The cache records, one per remote audio address (uri): its state, whether its file is
 * downloaded, the file's path and the saved play position. The setters add a record for an
 * address not yet held.
 */
public interface CacheServiceHolder {

    /**
     * Told of every status change.
     */
    interface StatusListener {
        /**
         * fromUri is the record's address, the same key every method of the store takes.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
    }

    /** The record, or an empty one when the address is not held. */
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState newStatus);

    void setStatus(String fromUri, CacheItem.CacheState newStatus);

    void setFilePath(String fromUri, String filePath);

    void setAvailable(String fromUri, boolean available);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    /** NONE when the address is not held. */
    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /** A path in the cache folder for the address's file. */
    String createFilePath(String fromUri);
}
