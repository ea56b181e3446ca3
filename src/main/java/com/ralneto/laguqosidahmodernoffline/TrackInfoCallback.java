/*
 * A single callback type shared by both tag-reading tasks.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * Receives the tags read by {@link AssetMetadataTask} or {@link FileInfoTask} on the main thread;
 * null when the track's tags could not be read.
 */
interface TrackInfoCallback {
    /**
     * Takes null when the tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
