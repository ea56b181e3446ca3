/*
 * Builds a TrackInfo from an asset's embedded tags in doInBackground and hands it, or null when
 * the source cannot be read, to the callback in onPostExecute.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with its descriptor (which it closes).
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read, so the task must be executed with at least one.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's slice, since an asset descriptor can
            // point into a larger underlying file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable source ends as null, which onPostExecute passes on unchanged.
            return null;
        } finally {
            // Release and close run whether or not reading succeeded, so neither the retriever nor
            // the descriptor is left open.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                asset.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}
