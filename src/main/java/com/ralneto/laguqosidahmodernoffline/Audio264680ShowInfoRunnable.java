/*
 * Opens dialog 2 on Audio264680 from the item alone. It closes dialog 3, drops the task and the
 * pending item, and resets the scroll before the dialog is shown.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264680ShowInfoRunnable
    implements Runnable {
	final Audio264680 outer;
	final AudioItem item;

	Audio264680ShowInfoRunnable(Audio264680 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback with no track info: only the item's title and description are shown, and the
		// other fields are emptied.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		// Cleared so the activity no longer holds this finished request.
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Reset so the dialog starts at the top.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
