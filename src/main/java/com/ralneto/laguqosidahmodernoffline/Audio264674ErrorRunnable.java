/*
 * Failure path for a track-info request on Audio264674: it closes dialog 3 and shows a long toast,
 * and it leaves the track fields untouched.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264674ErrorRunnable
    implements Runnable
{
    final Audio264674 owner;

    Audio264674ErrorRunnable(Audio264674 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The dialog is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
