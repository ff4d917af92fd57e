/*
 * Removes dialog 3 of Radio6021, then shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio6021ToastRunnable
  implements Runnable
{
  final Radio6021 radio;

  Radio6021ToastRunnable(Radio6021 radio)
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
