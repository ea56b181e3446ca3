package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio264676 audio) {
        this.audio = audio;
    }
    
    // java.lang.Runnable
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio264676 audio;
}
