/*
 * Failure path for a track-info request on Audio264689: it closes dialog 3 and shows a long toast,
 * and it changes no track fields.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264689ErrorRunnable implements Runnable {
    final Audio264689 outer;

    Audio264689ErrorRunnable(Audio264689 audio264689) {
        outer = audio264689;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
