package com.ralneto.laguqosidahmodernoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio264695ErrorRunnable
  implements Runnable
{
  final Audio264695 this$0;
  
  Audio264695ErrorRunnable(Audio264695 audio264695)
  {
    this$0 = audio264695;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
