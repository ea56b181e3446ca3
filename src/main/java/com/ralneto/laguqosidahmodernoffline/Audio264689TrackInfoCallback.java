/*
 * Opens dialog 2 on Audio264689 with a TrackInfo read for one item. It clears the task and the
 * pending item, because the request has ended, then takes title and description from the item and
 * artist, album and year from the TrackInfo.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264689TrackInfoCallback implements TrackInfoCallback {
    final Audio264689 outer;
    final AudioItem item;

    Audio264689TrackInfoCallback(Audio264689 audio264689, AudioItem audioitem) {
        outer = audio264689;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the gathered details.
        outer.removeDialog(3);
        // Clearing both marks the request as finished, so no stale task or item remains.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // When no track info is returned, the fields become empty strings, so the dialog never
        // sees stale values from an earlier item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
