/*
 * Removes dialog 3 of Radio52068, then shows a long toast with the unable_to_get_track_info
 * string, using the radio as the Context.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio52068ToastRunnable
    implements Runnable
{

    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio52068ToastRunnable(Radio52068 radio52068)
    {
        radio = radio52068;
    }

    final Radio52068 radio;
}
