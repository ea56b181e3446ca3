/*
 * Opens dialog 2 on Audio264688 with a TrackInfo read for one item. It closes dialog 3 and clears
 * trackInfoLoader and the pending item before filling the fields, because the request has ended.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264688TrackInfoCallback implements com.ralneto.laguqosidahmodernoffline.TrackInfoCallback {

	private final Audio264688 host;
	private final com.ralneto.laguqosidahmodernoffline.AudioItem item;

	Audio264688TrackInfoCallback(Audio264688 host, com.ralneto.laguqosidahmodernoffline.AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed first, so it never overlaps dialog 2.
		host.removeDialog(3);
		// Both are cleared so the host holds no stale loader or item after this result.
		host.trackInfoLoader = null;
		host.pendingTrackInfoItem = null;
		host.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (null != trackInfo) {
			host.trackInfoArtist = trackInfo.artist;
			host.trackInfoAlbum = trackInfo.album;
			host.trackInfoYear = trackInfo.year;
		} else {
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		// Always cleared, so no value left from an earlier stream appears in this dialog.
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		// Reset so each dialog opens scrolled to the top.
		host.trackInfoScrollY = 0;
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
};
