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
		audio.infoLoadTask = null;
		// Here the pending item is cleared before the fields are set. ShowTrackInfoCallback clears
		// it after setting them.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
