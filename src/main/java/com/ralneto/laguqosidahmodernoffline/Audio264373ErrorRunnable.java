/*
 * Failure path of a track-info request on Audio264685: it closes dialog 3 and shows a long toast,
 * and it leaves all track fields as they were.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264373ErrorRunnable implements Runnable {
	final Audio264685 audio;
	Audio264373ErrorRunnable(final Audio264685 audio) {
		this.audio = audio;
	}// end of Constructor

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}// end of method
}// end of Class Audio264373ErrorRunnable
