/*
 * Opens dialog 2 on Audio264688 without any lookup result. It closes dialog 3, clears
 * trackInfoLoader and the pending item, and fills the fields from the item.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264688ShowInfoRunnable implements Runnable {

	private final Audio264688 host;
	private final com.ralneto.laguqosidahmodernoffline.AudioItem item;

	Audio264688ShowInfoRunnable(Audio264688 host, com.ralneto.laguqosidahmodernoffline.AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same track info dialog as Audio264688TrackInfoCallback, but only with the item's title and
		// description; every other field is blank.
		host.removeDialog(3);
		// Cleared so the host no longer holds the finished request.
		host.trackInfoLoader = null;
		host.pendingTrackInfoItem = null;
		host.trackInfoTitle = item.title;
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		// Reset so the dialog opens at the top.
		host.trackInfoScrollY = 0;
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
};
