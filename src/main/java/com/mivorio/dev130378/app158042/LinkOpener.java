/*
 * Starts other apps' activities for a web link or a mailto draft, adding FLAG_ACTIVITY_NEW_TASK
 * when the caller is not an Activity, because starting from another context needs a new task.
 */
package com.mivorio.dev130378.app158042;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links and the mail composer in other apps.
 */
public final class LinkOpener {
    private LinkOpener() {
    }

    /** Throws ActivityNotFoundException when no app opens the link. */
    public static void openUrl(Context context, String url) {
        context.startActivity(newTask(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        // The address goes both into the mailto URI, so the intent resolves to apps handling
        // mailto, and into EXTRA_EMAIL for apps that read the extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(newTask(context, intent));
        } catch (ActivityNotFoundException e) {
            // Unlike openUrl, a missing mail app shows the exception message as a toast instead of
            // throwing.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static Intent newTask(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
