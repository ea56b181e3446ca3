/*
 * Works like TrackInfoListener without any fetched data. It clears dialog 3, the task and the
 * pending item, fills the track fields from the item alone with artist, album, year and shoutcast
 * blank, then shows dialog 2.
 */
package com.ralneto.laguqosidahmodernoffline;

final class TrackInfoRunnable implements Runnable
{
    final Audio264685 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audio264685 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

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
