/*
 * Receives fetched track details and opens dialog 2 with them: it closes dialog 3, clears the
 * pending task and item, takes title and description from the item and artist, album and year from
 * the result, and leaves the shoutcast field empty.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264695TrackInfoCallback implements TrackInfoCallback {
	final Audio264695 owner;
	final AudioItem item;

	Audio264695TrackInfoCallback(Audio264695 activity,
			AudioItem currentItem) {
		owner = activity;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}else
		{

			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
