package com.ralneto.laguqosidahmodernoffline;

/**
 * Fills the track info dialog for one item from the result of a lookup.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio264676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // com.ralneto.laguqosidahmodernoffline.TrackInfoCallback
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is closed and the pending request is cancelled before any fields are
        // written.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.fetchingAudioItem = null;
        audio.trackInfoTitle = item.title;
        // When trackInfo is null, the artist, album and year are left blank and only the item's
        // title and description are shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    final Audio264676 audio;
    final AudioItem item;
}
