/*
 * Reads one audio file's tags with MediaMetadataRetriever in doInBackground and hands the
 * resulting TrackInfo to the callback in onPostExecute, or null when the source cannot be opened
 * or read.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a file track, executed with its path or its address.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is used; a path or address the retriever cannot open throws
            // a RuntimeException, which becomes a null result for the callback.
            retriever.setDataSource(uris[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure, so the retriever is always released.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}
