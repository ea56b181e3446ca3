package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched. One class for
 * every screen that posts it (Audio264676, Audio264685, Audio264686).
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Activity audio) {
        this.audio = audio;
    }
    
    // java.lang.Runnable
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Activity audio;
}
