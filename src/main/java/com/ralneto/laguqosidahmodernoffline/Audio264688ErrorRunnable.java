/*
 * Failure path for a track-info request on Audio264688: it closes dialog 3 and shows a long toast,
 * and it leaves all track fields unchanged.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264688ErrorRunnable implements Runnable {

	private final Audio264688 host;

	Audio264688ErrorRunnable(Audio264688 host) {
		this.host = host;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a long toast; no track info dialog is opened.
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
