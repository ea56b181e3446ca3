/*
 * Fills Audio264674's track-info fields from the item alone and opens dialog 2. Before that it
 * closes dialog 3 and clears the task and the pending item, so the dialog appears without any
 * lookup result.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264675ShowInfoRunnable
    implements Runnable
{
    final Audio264674 owner;
    final AudioItem item;

    Audio264675ShowInfoRunnable(Audio264674 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    /**
     * Opens the same dialog as the track-info callback, but only title and description come from
     * the item; artist, album, year and shoutcast are always empty.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Cleared before the dialog opens, so the activity no longer holds the finished request.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll goes back to the top for the new content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
