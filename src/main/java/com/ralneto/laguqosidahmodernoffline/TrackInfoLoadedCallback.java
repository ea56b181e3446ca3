package com.ralneto.laguqosidahmodernoffline;

/**
 * Fills the track info dialog for one item from the result of a lookup.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    /**
     * The screen whose dialog is filled (Audio264676, Audio264688); removeDialog and showDialog are
     * its Activity's.
     */
    interface Owner {
        void removeDialog(int id);

        void showDialog(int id);

        /** Forgets the finished request: its task and the item it was for. */
        void clearTrackInfoRequest();

        /** Takes the dialog's texts; the dialog counts as showing, scrolled to the top. */
        void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description);
    }

    TrackInfoLoadedCallback(Owner audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // com.ralneto.laguqosidahmodernoffline.TrackInfoCallback
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is closed and the pending request is cleared before any fields are
        // written.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        // When trackInfo is null, the artist, album and year are left blank and only the item's
        // title and description are shown. The shoutcast field is always blank here.
        if (trackInfo != null) {
            audio.setTrackInfo(item.title, trackInfo.artist, trackInfo.album, trackInfo.year, "", item.description);
        }
        else {
            audio.setTrackInfo(item.title, "", "", "", "", item.description);
        }
        audio.showDialog(2);
    }
    
    final Owner audio;
    final AudioItem item;
}
