/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched;
 * nothing else changes.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{

    TrackInfoErrorTask(Audio264688 audio264688_1)
    {
        super();
        this.activity = audio264688_1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio264688 activity;
}
