/*
 * Runnable that opens the track-info dialog (id 2) with only the item's title and description,
 * after removing dialog 3, clearing the pending loader and item, blanking artist, album, year and
 * shoutcast, and scrolling back to the top.
 */
package com.ralneto.laguqosidahmodernoffline;

final class ShowTrackInfoTask
    implements Runnable
{

    ShowTrackInfoTask(Audio264688 audio264688, AudioItem audioitem)
    {
        super();
        this.activity = audio264688;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio264688 activity;
    private final AudioItem item;
}
