/*
 * Hands alarm and boot broadcasts to ReminderScheduler, building a fresh scheduler from the
 * receiver's context for each one; all other actions are ignored.
 */
package eu.nifto.vocabelle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminders.ReminderScheduler;

import org.json.JSONException;

/**
 * Delivers a reminder when its alarm fires, and re-arms the stored reminders after a reboot.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("eu.nifto.vocabelle.DELIVER_REMINDER".equals(intent.getAction())) {
                // An intent without an id extra passes -1.
                ReminderScheduler.deliverReminder(new ReminderScheduler(context), intent.getIntExtra("id", -1));
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                ReminderScheduler.rescheduleAll(new ReminderScheduler(context));
            }
        } catch (JSONException e) {
            // onReceive can't declare JSONException, so it is rethrown unchecked.
            throw new IllegalStateException("A stored reminder could not be read", e);
        }
    }
}
