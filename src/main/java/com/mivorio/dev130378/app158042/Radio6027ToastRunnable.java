/*
 * Removes dialog 3 of Radio6027, then shows a long toast with the unable_to_get_track_info string,
 * using the radio as the Context.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio6027ToastRunnable implements Runnable {
 final Radio6027 radio;

 Radio6027ToastRunnable(Radio6027 radio6027) {
  this.radio = radio6027;
 }

 @Override
 public final void run() {
  this.radio.removeDialog(3);
  Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
