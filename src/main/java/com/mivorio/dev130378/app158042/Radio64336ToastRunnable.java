package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio64336ToastRunnable
    implements Runnable
{

    final Radio64336 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(radio, com.mivorio.dev130378.app158042.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio64336ToastRunnable(Radio64336 radio1)
    {
        radio = radio1;
    }
}
