/*
 * Fills the activity's track-info fields from a fetched TrackInfo, using blanks for artist, album
 * and year when it is null, then replaces dialog 3 with dialog 2. Title and description always
 * come from the item, the shoutcast field is cleared and scrolling restarts at the top.
 */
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
		audio.removeDialog(3);
		audio.infoLoadTask = null;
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

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

}
