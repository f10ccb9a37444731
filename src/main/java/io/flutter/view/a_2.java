package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Makes the notification channel that the review reminders are posted on.
 */
public final class a_2 {
    private a_2() {
    }

    public static NotificationChannel c(String name) {
        return new NotificationChannel("daily_review_reminders", name, NotificationManager.IMPORTANCE_HIGH);
    }
}
