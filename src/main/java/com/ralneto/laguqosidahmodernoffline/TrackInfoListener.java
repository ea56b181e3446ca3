/*
 * Callback that runs when track info arrives. It fills the owner's trackInfo fields from the item
 * and the result, resets the scroll, the pending task and the pending item, then removes dialog 3
 * and shows dialog 2.
 */
package com.ralneto.laguqosidahmodernoffline;

final class TrackInfoListener implements TrackInfoCallback
{
    final Audio264685 owner;
    final AudioItem item;

    TrackInfoListener(final Audio264685 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
