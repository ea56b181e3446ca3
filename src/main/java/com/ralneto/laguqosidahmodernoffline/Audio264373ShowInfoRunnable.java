/*
 * Opens the track-info dialog 2 on Audio264685 from the item alone, with no lookup result. It
 * closes dialog 3, drops the running task and the pending item, fills title and description from
 * the item, and blanks the other fields.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264373ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio264685 audio;
	
	Audio264373ShowInfoRunnable(final Audio264685 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}// end of Constructor
	
	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, and showingTrackInfo is set
        // only afterwards.
        audio.pendingTrackItem = null;
        	
        audio.trackInfoTitle = item.title;
        // Empty strings rather than leftovers, so nothing from an earlier item shows in this
        // dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the new dialog starts at the top, not where the previous one was scrolled.
        audio.trackInfoScrollY = 0;
            	
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }// end of method
}// end of Class Audio264373ShowInfoRunnable
