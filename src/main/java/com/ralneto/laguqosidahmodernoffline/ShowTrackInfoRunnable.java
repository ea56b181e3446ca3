package com.ralneto.laguqosidahmodernoffline;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio264686 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio264686 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio264686.clearTrackInfoRequest(audio);
		// Here prepareTrackInfoDialog runs before the fields are set. ShowTrackInfoCallback calls
		// it after setting them.
		Audio264686.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio264686.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
