package com.ralneto.laguqosidahmodernoffline;

final class Audio264373$17
	implements TrackInfoCallback {
	final AudioItem item;
	final Audio264373 audio;
	
	Audio264373$17(final Audio264373 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}// end of Constructor

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoDialog();
        audio.trackInfoTitle = item.title;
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
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
    }// end of method

	
}// end of Class Audio264373$17
