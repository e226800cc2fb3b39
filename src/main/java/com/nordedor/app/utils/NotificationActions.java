/*
 * Handles taps on the external-link notifications that CloudMessaging builds. It opens the link
 * extra with an ACTION_VIEW activity, then logs a Clicked Notification event with the link and
 * title to Answers.
 */
package com.nordedor.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class NotificationActions extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception, such as no app being able to handle the link, becomes a toast, and the
        // event is logged either way. NEW_TASK is required when starting an activity from a
        // receiver.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        Answers.getInstance().logCustom(new CustomEvent("Clicked Notification")
                .putCustomAttribute("Notification Link", intent.getStringExtra("link"))
                .putCustomAttribute("Notification Title", intent.getStringExtra("title")));
    }
}
