/*
 * Runnable that removes dialog 3 from the activity and then shows a long toast saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio19651ToastRunnable
  implements Runnable
{
  final Radio19651 activity;

  Radio19651ToastRunnable(Radio19651 radio)
  {
    this.activity = radio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
