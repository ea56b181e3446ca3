package com.ralneto.laguqosidahmodernoffline;

final class Audio264675$17 implements TrackInfoCallback
{
    final Audio264675 owner;
    final AudioItem item;

    Audio264675$17(Audio264675 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio264675.access$5100(owner);
        owner.trackInfoTitle = item.title;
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
        Audio264675.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio264675.access$5300(owner);
        owner.showDialog(2);
    }
}
