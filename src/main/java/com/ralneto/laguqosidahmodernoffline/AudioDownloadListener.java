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
		// Only a bad page and an HTTP error keep the returned html in lastBadHtml. Every status ends the
		// lookup with the error toast.
		switch (httpStatus) {
		default:
			break;
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			audio.lastBadHtml = html;
			break;
		}
		audio.infoLoadTask = null;
		audio.pendingItem = null;
		audio.handler.post(new TrackInfoErrorRunnable(audio));
	}
}
