package com.ralneto.laguqosidahmodernoffline;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog: the stream status of a live stream
 * ({@link MetadataFetchTask}) or the tags of an asset or a file ({@link AssetMetadataTask},
 * {@link FileInfoTask}). The screens keep the running one to cancel it; a cancelled task calls
 * back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
