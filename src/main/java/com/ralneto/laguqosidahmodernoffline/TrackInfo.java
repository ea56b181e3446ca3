/*
 * Snapshots four tags from a MediaMetadataRetriever into final strings.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or asset; a missing tag is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set; the tags are read once here, so later
        // changes to the source are not seen.
        this.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag, and "" lets callers test length() alone.
        return value != null ? value : "";
    }
}
