package com.ralneto.laguqosidahmodernoffline;

/**
 * Forwards downloaded metadata for the captured item to Audio264695.
 */
final class Audio264695MetadataListener implements
		MetadataFetchTask.DownloadCallback {
	final Audio264695 owner;
	final AudioItem item;

	Audio264695MetadataListener(Audio264695 activity,
			AudioItem currentItem) {
		owner = activity;
		item = currentItem;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only a bad page and an HTTP error keep the returned text in lastBadHtml. All other codes are ignored.
		switch (code) {
		default:
			return;
		case MetadataFetchTask.ERROR_BAD_PAGE:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			owner.lastBadHtml = html;
			return;
		}
	}
}
