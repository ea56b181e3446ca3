/*
 * Opens dialog 2 on Audio264674 with a TrackInfo read for one item. It first closes dialog 3 and
 * clears the task and pending item, then takes title and description from the item and artist,
 * album and year from the TrackInfo.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264674TrackInfoCallback implements TrackInfoCallback
{
    final Audio264674 owner;
    final AudioItem item;

    Audio264674TrackInfoCallback(Audio264674 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed first, so it never overlaps dialog 2.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog; the three fields go blank so no earlier values
        // remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always reset to empty on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
