package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio264686 audio;

	TrackInfoErrorRunnable(Audio264686 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure only as a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
