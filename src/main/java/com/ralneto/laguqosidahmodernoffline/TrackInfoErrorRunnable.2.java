package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio264685 owner;
    TrackInfoErrorRunnable(final Audio264685 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
