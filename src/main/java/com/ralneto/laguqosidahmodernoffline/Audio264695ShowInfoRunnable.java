/*
 * Opens dialog 2 for an item without fetched details: it closes dialog 3, clears the pending task
 * and item, fills only title and description from the item, blanks the other text fields and
 * resets the scroll position.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264695ShowInfoRunnable implements Runnable {
	final Audio264695 owner;
	final AudioItem item;

	Audio264695ShowInfoRunnable(Audio264695 activity,
			AudioItem currentItem) {
		owner = activity;
		item = currentItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
