package com.ralneto.laguqosidahmodernoffline;

final class AudioDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio264686 audio;
	final AudioItem item;

	AudioDownloadListener(Audio264686 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult playlistResult) {
		Audio264686.handleFetchResult(audio, item, playlistResult);
	}

	@Override
	public final void onStatus(String html, int httpStatus) {
		// Only statuses -3 and -1 keep the returned html in lastBadHtml. Every other status is
		// ignored.
		switch (httpStatus) {
		default:
			break;
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
