/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying the track info
 * is unavailable.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio12349ToastRunnable implements Runnable
{
   final Radio12349 radio;

   Radio12349ToastRunnable(Radio12349 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
