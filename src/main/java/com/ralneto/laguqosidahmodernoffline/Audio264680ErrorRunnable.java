/*
 * Failure path for a track-info request on Audio264680: it closes dialog 3 and shows a long toast,
 * and it leaves the track fields untouched.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264680ErrorRunnable
	implements Runnable
{
	final Audio264680 outer;

	Audio264680ErrorRunnable(Audio264680 audio)
	{
		super();
		outer = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
