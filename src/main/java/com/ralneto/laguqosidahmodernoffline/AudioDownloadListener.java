package com.ralneto.laguqosidahmodernoffline;

final class AudioDownloadListener implements MetadataFetchTask.DownloadCallback {

	final Audio264686 audio;
	final AudioItem item;

	AudioDownloadListener(Audio264686 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamMetadata playlistResult) {
		audio.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onError(String html, int httpStatus) {
		// Only statuses -3 and -1 keep the returned html in lastBadHtml. Every status ends the
		// lookup with the error toast.
		switch (httpStatus) {
		default:
			break;
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
		audio.infoLoadTask = null;
		audio.pendingItem = null;
		audio.handler.post(new TrackInfoErrorRunnable(audio));
	}
}
