package com.ralneto.laguqosidahmodernoffline;

/**
 * Shows the track info dialog with only the title and description filled in; every other field is
 * set to empty.
 */
final class ShowTrackInfoTask
    implements Runnable
{

    ShowTrackInfoTask(Audio264691 audio264691_1, AudioItem audioitem)
    {
        super();
        this.activity = audio264691_1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in TrackInfoLoadedCallback.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio264691 activity;
    private final AudioItem item;
}
