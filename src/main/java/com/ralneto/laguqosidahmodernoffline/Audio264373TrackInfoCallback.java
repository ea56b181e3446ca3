/*
 * Opens dialog 2 on Audio264685 with a TrackInfo read for one item. Title and description always
 * come from the item, while artist, album and year come from the TrackInfo. The task field is
 * cleared because the request is finished.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264373TrackInfoCallback
	implements TrackInfoCallback {
	final AudioItem item;
	final Audio264685 audio;
	
	Audio264373TrackInfoCallback(final Audio264685 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}// end of Constructor

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 goes first, so it is never shown together with dialog 2.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo, such as AssetMetadataTask returns for an unreadable source, still
        // opens the dialog, with these three fields blank.
        if (trackInfo != null) {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so each dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }// end of method

	
}// end of Class Audio264373TrackInfoCallback
