package com.ralneto.laguqosidahmodernoffline;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Audio264686 audio;
	final AudioItem item;

	ShowTrackInfoCallback(Audio264686 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio264686.clearTrackInfoRequest(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio264686.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio264686.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}

}
