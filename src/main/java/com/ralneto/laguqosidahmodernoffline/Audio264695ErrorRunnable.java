/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info text as a long toast, so it
 * must run on the UI thread.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

final class Audio264695ErrorRunnable
  implements Runnable
{
  final Audio264695 owner;
  
  Audio264695ErrorRunnable(Audio264695 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
