/*
 * Stores each reminder as a JSON string in a private preferences file under its decimal id, and
 * arms a wakeup alarm that broadcasts the id to ReminderReceiver. saveAndSchedule writes a
 * reminder and arms its alarm. When the alarm fires, deliverReminder re-arms daily reminders or
 * drops one-shot ones, reads the user's recent reviews from the SQLite database named in the
 * reminder, picks a message and posts the notification. rescheduleAll re-arms every stored
 * reminder from the current time. Only ids 7400 and 7430 are accepted, and the static lock
 * serializes all preference reads and writes.
 */
package app.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import eu.nifto.vocabelle.R;
import eu.nifto.vocabelle.ReminderReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import kotlin.io.CloseableKt;

import notifications.NotificationBuilder;
import notifications.TextStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderScheduler {
    /**
     * Static, so it serializes access to the shared preferences across every instance in the
     * process, not just within one scheduler.
     */
    public static final Object lock = new Object();
    public final AlarmManager alarms;
    public final Context context;
    public final SharedPreferences prefs;

    public ReminderScheduler(Context context) {
        this.context = context;
        // Besides the per-id reminder entries, this file also holds "lastTemplateId", which
        // deliverReminder uses to avoid repeating a message.
        this.prefs = context.getSharedPreferences("vocabelle_reminders_v2", Context.MODE_PRIVATE);
        this.alarms = context.getSystemService(AlarmManager.class);
    }

    /*
     * Returns "disabled" when the user switched reminders off, null when nothing can be said
     * (no such user, already practised today, or the database could not be read),
     * otherwise "activeStreak" or "noStreak" depending on whether the user practised yesterday.
     */
    public static String computeStreakStatus(JSONObject reminder, Instant instant) {
        // optString returns "" for a missing key and the text "null" for a JSON null, so both
        // checks below cover an absent path.
        String databasePath = reminder.optString("databasePath");
        String userId = reminder.optString("userId");
        if (databasePath.length() == 0 || databasePath.equals("null")) {
            return null;
        }
        if (userId.length() == 0) {
            return null;
        }
        try {
            // Any failure to open or query the database ends in the catch at the bottom, which
            // logs it and returns null.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            String status;
            try {
                Cursor userQuery = database.rawQuery("SELECT reminder_enabled FROM users WHERE id = ?", new String[]{userId});
                boolean found;
                boolean enabled;
                try {
                    found = userQuery.moveToFirst();
                    enabled = found && userQuery.getInt(0) != 0;
                } catch (Throwable failure) {
                    // closeFinally closes the cursor while keeping the original failure as the one
                    // that propagates; the same pattern guards the review cursor and the database.
                    CloseableKt.closeFinally(userQuery, failure);
                    throw failure;
                }
                userQuery.close();
                if (!found) {
                    status = null;
                } else if (!enabled) {
                    status = "disabled";
                } else {
                    ZoneId systemDefault = ZoneId.systemDefault();
                    LocalDate today = instant.atZone(systemDefault).toLocalDate();
                    // The window runs from local midnight at the start of yesterday up to now, so
                    // a review at 21:00 yesterday gives "activeStreak", one earlier today gives
                    // null, and none in the window gives "noStreak".
                    Cursor reviewQuery = database.rawQuery("SELECT MAX(rl.reviewed_at) FROM review_logs rl JOIN space_words sw ON sw.id = rl.space_word_id JOIN spaces s ON s.id = sw.space_id WHERE s.user_id = ? AND rl.reviewed_at >= ? AND rl.reviewed_at <= ?", new String[]{userId, String.valueOf(today.minusDays(1L).atStartOfDay(systemDefault).toEpochSecond()), String.valueOf(instant.getEpochSecond())});
                    try {
                        // MAX over no matching rows still returns one row holding NULL, so the
                        // isNull check is what detects "no review in the window".
                        LocalDate lastReviewDate = (reviewQuery.moveToFirst() && !reviewQuery.isNull(0)) ? Instant.ofEpochSecond(reviewQuery.getLong(0)).atZone(systemDefault).toLocalDate() : null;
                        if (Objects.equals(lastReviewDate, today)) {
                            status = null;
                        } else {
                            status = Objects.equals(lastReviewDate, today.minusDays(1L)) ? "activeStreak" : "noStreak";
                        }
                    } catch (Throwable failure) {
                        CloseableKt.closeFinally(reviewQuery, failure);
                        throw failure;
                    }
                    reviewQuery.close();
                }
            } catch (Throwable failure) {
                CloseableKt.closeFinally(database, failure);
                throw failure;
            }
            database.close();
            return status;
        } catch (Exception e) {
            Log.w("VocabelleReminders", "Could not verify current practice activity", e);
            return null;
        }
    }

    public static void deliverReminder(ReminderScheduler reminderScheduler, int id) throws JSONException {
        JSONObject reminder;
        // One instant is used for both the next trigger time and the streak check, so both see the
        // same "today".
        Instant instant = Instant.now();
        synchronized (lock) {
            String stored = reminderScheduler.prefs.getString(String.valueOf(id), null);
            reminder = stored != null ? new JSONObject(stored) : null;
            if (reminder != null) {
                if (reminder.optBoolean("repeatDaily")) {
                    // A daily reminder is re-armed for the next slot before any notification work,
                    // so a later exception still leaves the following alarm stored and set.
                    reminderScheduler.saveAndSchedule(reminder.put("scheduledAt", nextTriggerMillis(reminder, instant)));
                } else {
                    // A one-shot reminder has already fired, so only its stored entry needs
                    // removing.
                    reminderScheduler.prefs.edit().remove(String.valueOf(id)).commit();
                }
                String streakStatus = computeStreakStatus(reminder, instant);
                if (Objects.equals(streakStatus, "disabled")) {
                    // Turning reminders off cancels both ids, which also removes the entry and
                    // alarm just re-armed above and clears any shown notification.
                    reminderScheduler.cancelReminder(7400);
                    reminderScheduler.cancelReminder(7430);
                    return;
                }
                JSONArray messageArray = reminder.optJSONArray("messages");
                // A missing "messages" array is treated as empty, which leads to the fallback
                // below.
                int messageCount = messageArray != null ? messageArray.length() : 0;
                ArrayList<JSONObject> messages = new ArrayList<>();
                for (int index = 0; index < messageCount; index++) {
                    messages.add(messageArray.getJSONObject(index));
                }
                ArrayList<JSONObject> candidates = new ArrayList<>();
                for (JSONObject message : messages) {
                    // A null status matches only "general" messages, because getString never
                    // returns null; a message without "kind" throws JSONException.
                    if (Objects.equals(message.getString("kind"), "general") || Objects.equals(message.getString("kind"), streakStatus)) {
                        candidates.add(message);
                    }
                }
                JSONObject chosen;
                if (candidates.isEmpty()) {
                    // With no candidate, the reminder object itself is shown, so showNotification
                    // needs "title" and "body" on it.
                    chosen = reminder;
                } else {
                    // Pick a message by day, moving on by one if it repeats the last shown template
                    int dayIndex = (int) Math.floorMod(instant.atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay(), (long) candidates.size());
                    if (Objects.equals(candidates.get(dayIndex).getString("templateId"), reminderScheduler.prefs.getString("lastTemplateId", null))) {
                        dayIndex++;
                        dayIndex %= candidates.size();
                    }
                    chosen = candidates.get(dayIndex);
                }
                reminderScheduler.showNotification(reminder, chosen);
                // Only messages that carry a templateId update the last-shown record; the fallback
                // reminder usually leaves it unchanged.
                if (chosen.has("templateId")) {
                    String templateId = chosen.getString("templateId");
                    SharedPreferences.Editor edit = reminderScheduler.prefs.edit();
                    edit.putString("lastTemplateId", templateId);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns epoch milliseconds of the first local wall-clock time minutesLocal after midnight
     * that is strictly later than the given instant.
     */
    public static long nextTriggerMillis(JSONObject reminder, Instant instant) throws JSONException {
        ZoneId systemDefault = ZoneId.systemDefault();
        int minutesLocal = reminder.getInt("minutesLocal");
        LocalDate localDate = instant.atZone(systemDefault).toLocalDate();
        // For example, 570 minutes gives 9:30.
        int hour = minutesLocal / 60;
        int minute = minutesLocal % 60;
        ZonedDateTime triggerTime = localDate.atTime(hour, minute).atZone(systemDefault);
        // A time that is not later than now moves to the next day
        if (!triggerTime.toInstant().isAfter(instant)) {
            // Rebuilding from the next local date, rather than adding 24 hours, keeps the same
            // wall-clock time across daylight-saving changes.
            triggerTime = triggerTime.toLocalDate().plusDays(1L).atTime(hour, minute).atZone(systemDefault);
        }
        return triggerTime.toInstant().toEpochMilli();
    }

    public static void rescheduleAll(ReminderScheduler reminderScheduler) throws JSONException {
        Instant instant = Instant.now();
        synchronized (lock) {
            NotificationManager notificationManager = reminderScheduler.context.getSystemService(NotificationManager.class);
            // Clears notification ids 7401 through 7430 inclusive before re-arming.
            for (int i = 7401; i < 7431; i++) {
                notificationManager.cancel(i);
            }
            for (int id : reminderScheduler.getScheduledIds()) {
                String stored = reminderScheduler.prefs.getString(String.valueOf(id), null);
                JSONObject reminder = stored != null ? new JSONObject(stored) : null;
                if (reminder == null) {
                    continue;
                }
                if (reminder.optBoolean("repeatDaily")) {
                    reminderScheduler.saveAndSchedule(reminder.put("scheduledAt", nextTriggerMillis(reminder, instant)));
                } else if (reminder.getLong("scheduledAt") > instant.toEpochMilli()) {
                    // A future one-shot reminder is re-armed at its stored time without rewriting
                    // its preference entry.
                    reminderScheduler.alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getLong("scheduledAt"), reminderScheduler.createAlarmIntent(id));
                } else {
                    // A one-shot reminder whose time has passed is dropped together with its alarm
                    // and notification.
                    reminderScheduler.cancelReminder(id);
                }
            }
        }
    }

    /**
     * The request code is the id, so each id gets its own PendingIntent. Building the same intent
     * for setting and cancelling lets AlarmManager.cancel match the armed alarm.
     */
    public final PendingIntent createAlarmIntent(int id) {
        Intent action = new Intent(context, ReminderReceiver.class).setAction("eu.nifto.vocabelle.DELIVER_REMINDER");
        return PendingIntent.getBroadcast(context, id, action.putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final void cancelReminder(int id) {
        synchronized (lock) {
            // Only ids 7400 and 7430 have stored entries and alarms; any other id just clears the
            // notification with that id.
            if (id == 7400 || id == 7430) {
                SharedPreferences.Editor edit = this.prefs.edit();
                edit.remove(String.valueOf(id));
                edit.commit();
                this.alarms.cancel(createAlarmIntent(id));
            }
            this.context.getSystemService(NotificationManager.class).cancel(id);
        }
    }

    public final ArrayList<Integer> getScheduledIds() {
        ArrayList<Integer> scheduledIds;
        synchronized (lock) {
            scheduledIds = new ArrayList<>();
            // Returns a fresh list in fixed order, 7400 before 7430, holding only ids that have a
            // stored entry.
            for (int id : Arrays.asList(7400, 7430)) {
                if (this.prefs.contains(String.valueOf(id))) {
                    scheduledIds.add(id);
                }
            }
        }
        return scheduledIds;
    }

    public final void saveAndSchedule(JSONObject reminder) throws JSONException {
        synchronized (lock) {
            int id = reminder.getInt("id");
            // Only ids 7400 and 7430 are accepted, and 7430 must be one-shot; either violation
            // throws before anything is written.
            if (id != 7400 && id != 7430) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (id == 7430 && reminder.optBoolean("repeatDaily")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(String.valueOf(id), reminder.toString());
            // commit writes synchronously, so a failed write throws before any alarm is armed.
            if (!edit.commit()) {
                throw new IllegalStateException("Check failed.");
            }
            try {
                this.alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getLong("scheduledAt"), createAlarmIntent(id));
            } catch (Exception e) {
                // If arming fails, the entry just written is removed and the exception rethrown;
                // any previous entry for this id is removed as well, not restored.
                SharedPreferences.Editor rollback = this.prefs.edit();
                rollback.remove(String.valueOf(id));
                rollback.commit();
                throw e;
            }
        }
    }

    public final void showNotification(JSONObject reminder, JSONObject message) throws JSONException {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O; creating one with an existing id keeps
        // the channel and only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("daily_review_reminders", reminder.getString("channelName"), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(reminder.getString("channelDescription"));
            notificationManager.createNotificationChannel(channel);
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent nothing is posted, although the channel has already been
        // created.
        if (launchIntent == null) {
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("eu.nifto.vocabelle.reminder_route", reminder.optString("payload"));
        // The fixed request code and FLAG_UPDATE_CURRENT mean each delivery replaces the extras of
        // the previous content intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 7400, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(context, "daily_review_reminders");
        builder.notification.icon = R.drawable.reminder_notification;
        // Title and body come from the chosen message, and getString throws if either is missing.
        builder.contentTitle = NotificationBuilder.limitLength(message.getString("title"));
        builder.contentText = NotificationBuilder.limitLength(message.getString("body"));
        TextStyle style = new TextStyle(TextStyle.BIG_TEXT);
        style.bigText = NotificationBuilder.limitLength(message.getString("body"));
        builder.setStyle(style);
        builder.priority = Notification.PRIORITY_HIGH;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = contentIntent;
        Notification notification = builder.build();
        // Every reminder posts under id 7400, so a new one replaces any shown reminder
        // notification, and cancelReminder(7400) removes it.
        notificationManager.notify(7400, notification);
    }
}
