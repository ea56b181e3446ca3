/*
 * Opens dialog 2 on Audio264689 without any lookup result. It closes dialog 3, clears the task and
 * the pending item, and fills the fields from the item.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264689ShowInfoRunnable implements Runnable {
    final Audio264689 outer;
    final AudioItem item;

    Audio264689ShowInfoRunnable(Audio264689 audio264689, AudioItem audioitem) {
        outer = audio264689;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This fallback shows the dialog with only the item's title and description; artist,
        // album, year and shoutcast are left empty.
        outer.removeDialog(3);
        // Cleared so the activity no longer holds the finished request.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so the dialog starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
