/*
 * Passes a MetadataFetchTask result for one item to Audio264688. Success goes to showTrackInfo
 * with that item, and two kinds of failure store their text in lastBadHtml.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264688MetadataListener implements com.ralneto.laguqosidahmodernoffline.MetadataFetchTask.DownloadCallback {

	private final Audio264688 host;
	/**
	 * Captured when the request starts, so the result is shown against the item it was fetched
	 * for.
	 */
	private final com.ralneto.laguqosidahmodernoffline.AudioItem item;

	Audio264688MetadataListener(Audio264688 host, com.ralneto.laguqosidahmodernoffline.AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		host.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int status) {
		// Only a bad page and an HTTP error keep the error text in host.lastBadHtml. Every other failure is
		// dropped without telling the host.
		switch (status) {
			case MetadataFetchTask.ERROR_HTTP_STATUS: // fall through
			case MetadataFetchTask.ERROR_BAD_PAGE:
				// Overwrites any text stored by an earlier failure.
				host.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
};
