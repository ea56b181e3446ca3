/*
 * Opens dialog 2 on Audio264680 with a TrackInfo read for one item. Title and description come
 * from the item and artist, album and year from the TrackInfo. The task and pending item are
 * cleared because the request has ended.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264680TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio264680 outer;
    final AudioItem item;
    
    Audio264680TrackInfoCallback(Audio264680 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Clearing both marks the request as finished, so the activity holds no stale task or
        // item.
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings so that no values from
        // an earlier dialog remain.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always emptied on this path, since a TrackInfo carries no shoutcast value.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
