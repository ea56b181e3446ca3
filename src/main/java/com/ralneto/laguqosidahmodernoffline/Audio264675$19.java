package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264675$19
    implements Runnable
{
    final Audio264674 owner;

    Audio264675$19(Audio264674 this$0)
    {
        owner = this$0;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the dialog is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
