package com.ralneto.laguqosidahmodernoffline;

final class Audio264674$18
    implements Runnable
{
    final Audio264674 owner;
    final AudioItem item;

    Audio264674$18(Audio264674 this$0, AudioItem audioitem)
    {
        owner = this$0;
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
        Audio264674.access$5100(owner);
        Audio264674.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio264674.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
