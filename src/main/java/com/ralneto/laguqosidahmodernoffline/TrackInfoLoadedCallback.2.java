package com.ralneto.laguqosidahmodernoffline;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{

    TrackInfoLoadedCallback(Audio264691 audio264691_1, AudioItem audioitem)
    {
        super();
        this.activity = audio264691_1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The dialog is prepared after the fields are filled, unlike in ShowTrackInfoTask.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio264691 activity;
    private final AudioItem item;
}
