/*
 * Builds an email from three string resources and hands it to LinkOpener.sendEmail.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sends an email with the configured address, subject and text
 */
public class Email3080 {

    public void runIntent(final Context context) {
        // Strings are read from the application context's resources, but the caller's own context
        // is what LinkOpener receives.
        final Resources resources = context.getApplicationContext().getResources();
        LinkOpener.sendEmail(
                context,
                resources.getString(R.string.Email3080_address),
                resources.getString(R.string.Email3080_subject),
                resources.getString(R.string.Email3080_text)
        );
    }
}
