/*
 * Receives a MetadataFetchTask result for one AudioItem on behalf of Audio264685. Success goes to
 * showTrackInfo together with that same item, and two kinds of failure store their HTML in
 * lastErrorHtml.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * Forwards fetched metadata for item to the activity.
 */
final class Audio264373MetadataListener
	implements MetadataFetchTask.DownloadCallback {

	/**
	 * Captured when the request starts, so a late result is still shown against the item it was
	 * fetched for.
	 */
	final AudioItem item;
	final Audio264685 audio;

	Audio264373MetadataListener(final Audio264685 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}// end of Constructor

	@Override
	public final void onDownloaded(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}// end of method

	@Override
	public final void onError(final String html, final int code) {
		// Only a bad page and an HTTP error keep the status HTML. All other codes are ignored.
		switch(code) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			// Replaces any HTML saved before; a later failure of another kind leaves this value in
			// place.
			audio.lastErrorHtml = html;
		break;
		default:
		break;
		}// end of switch
	}// end of method

}// end of Class Audio264373MetadataListener
