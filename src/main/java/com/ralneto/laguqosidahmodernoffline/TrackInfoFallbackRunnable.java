/*
 * Closes progress dialog 3 and clears the activity's pending track-info request, then fills the
 * track-info fields from the item alone, with only its title and description and the rest blank,
 * scrolled to the top, and opens dialog 2.
 */
package com.ralneto.laguqosidahmodernoffline;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio264676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // java.lang.Runnable
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.fetchingAudioItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    final Audio264676 audio;
    final AudioItem item;
}
