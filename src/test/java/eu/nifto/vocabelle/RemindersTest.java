/*
 * Drives reminders end to end in Robolectric. Channel calls schedule and cancel reminders, and the
 * shadow AlarmManager holds the armed alarms. Firing an alarm sends its PendingIntent to
 * ReminderReceiver, which posts a notification. Each test starts from a database built from the
 * schema.sql asset and seeded with two users, one space and one word. The review_logs rows of that
 * database decide the streak status that selects a reminder's message.
 */
package eu.nifto.vocabelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.reminders.ReminderScheduler;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Used to place reviews whole days before a given instant.
     */
    private static final long DAY_SECONDS = 86_400;

    private Application context;
    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private String databasePath;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        var databaseFile = context.getDatabasePath("vocabelle.db");
        databaseFile.getParentFile().mkdirs();
        databasePath = databaseFile.getPath();
        try (var database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
             var schema = context.getAssets().open("schema.sql")) {
            // Text from -- to the end of each line is removed and the rest is split on semicolons,
            // so no statement in the schema may hold a semicolon or -- inside a string.
            for (var statement : new String(schema.readAllBytes()).replaceAll("--.*", "").split(";")) {
                if (!statement.isBlank()) {
                    database.execSQL(statement);
                }
            }
            // u1's second column is 1 and u2's is 0; the streak test shows u2 reported as
            // disabled.
            database.execSQL("INSERT INTO users VALUES ('u1', 1), ('u2', 0)");
            database.execSQL("INSERT INTO spaces VALUES ('s1', 'u1')");
            // Word w1 sits in space s1, which u1 owns, so reviews logged on w1 link to u1 through
            // the space.
            database.execSQL("INSERT INTO space_words VALUES ('w1', 's1')");
        }
    }

    private void review(long epochSecond) {
        try (var database = SQLiteDatabase.openDatabase(databasePath, null, 0)) {
            // The row id is r followed by the second, and the timestamp is in epoch seconds.
            database.execSQL("INSERT INTO review_logs VALUES (?, 'w1', ?)", new Object[]{"r" + epochSecond, epochSecond});
        }
    }

    /**
     * minutesLocal 450 is 7×60+30, the 07:30 at which nextLocal0730 expects a daily reminder to
     * re-arm.
     */
    private JSONObject reminder(int id, boolean repeatDaily, long scheduledAt, String userId, JSONObject... messages) throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("repeatDaily", repeatDaily)
                .put("scheduledAt", scheduledAt)
                .put("minutesLocal", 450)
                .put("channelName", "Reviews")
                .put("channelDescription", "Daily review reminders")
                .put("payload", "/review")
                .put("databasePath", databasePath)
                .put("userId", userId)
                .put("title", "Time to review")
                .put("body", "Your words are waiting")
                .put("messages", new JSONArray(List.of(messages)));
    }

    private static JSONObject message(String kind, String templateId, String title) throws Exception {
        return new JSONObject().put("kind", kind).put("templateId", templateId).put("title", title).put("body", title + "!");
    }

    private void schedule(JSONObject reminder) {
        assertNull(Answer.call(activity, "scheduleReminder", reminder).errorCode);
    }

    /** Fires the next alarm the way AlarmManager does, through its PendingIntent. */
    private Notification fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow, so a daily reminder's re-armed
        // alarm is the next one found. Idling the main looper lets ReminderReceiver run.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Every test reads notification id 7400, including the one for the one-off 7430 reminder;
        // null means nothing was posted.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7400);
    }

    private static long nextLocal0730() {
        var zone = ZoneId.systemDefault();
        var now = Instant.now();
        var next = LocalDate.now(zone).atTime(7, 30).atZone(zone).toInstant();
        // This gives today at 07:30 if that is still ahead, else tomorrow at 07:30; at 08:00 the
        // answer is the next day's 07:30.
        return (next.isAfter(now) ? next : LocalDate.now(zone).plusDays(1).atTime(7, 30).atZone(zone).toInstant()).toEpochMilli();
    }

    @Test
    public void scheduleReminderStoresAndArmsTheAlarm() throws Exception {
        // One minute ahead keeps the trigger in the future.
        long at = System.currentTimeMillis() + 60_000;
        schedule(reminder(7400, true, at, "u1"));

        var alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // 7430 is one-off only, and no other id is known.
        assertEquals("scheduleReminder_failed", Answer.call(activity, "scheduleReminder", reminder(7430, true, at, "u1")).errorCode);
        // Failed calls leave the stored list and the single alarm as they were.
        assertEquals("scheduleReminder_failed", Answer.call(activity, "scheduleReminder", reminder(7401, false, at, "u1")).errorCode);
        assertEquals(List.of(7400), Answer.call(activity, "scheduledReminders", null).value);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelReminderDropsItsAlarmAndScheduledRemindersListsTheRest() throws Exception {
        long at = System.currentTimeMillis() + 60_000;
        schedule(reminder(7400, true, at, "u1"));
        schedule(reminder(7430, false, at + 1000, "u1"));
        assertEquals(List.of(7400, 7430), Answer.call(activity, "scheduledReminders", null).value);

        // An error would also set answered, so the list check below is what confirms the cancel.
        assertTrue(Answer.call(activity, "cancelReminder", new JSONObject().put("id", 7430)).answered);

        assertEquals(List.of(7400), Answer.call(activity, "scheduledReminders", null).value);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The remaining alarm is at 7400's own trigger time, not at the cancelled one's at+1000.
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void firedDailyReminderPostsTheStreakMessageAndRearms() throws Exception {
        // A review one day back gives the activeStreak status, so only the message of that kind is
        // chosen.
        review(Instant.now().getEpochSecond() - DAY_SECONDS);
        schedule(reminder(7400, true, System.currentTimeMillis() + 1000, "u1",
                message("activeStreak", "a1", "Keep your streak"),
                message("noStreak", "n1", "Start a streak")));

        var notification = fire();

        assertEquals("Keep your streak", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Keep your streak!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("daily_review_reminders", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        var opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/review", opened.getStringExtra("eu.nifto.vocabelle.reminder_route"));
        // The daily reminder re-arms from minutesLocal at the next 07:30, not at its scheduledAt
        // plus a day.
        assertEquals(nextLocal0730(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The chosen template id is remembered so that the next delivery can move on from it.
        assertEquals("a1", context.getSharedPreferences("vocabelle_reminders_v2", 0).getString("lastTemplateId", null));
    }

    @Test
    public void firedOneOffReminderIsDroppedAndShowsItsOwnTextWithoutMatchingMessage() throws Exception {
        // User nobody has no row, so no streak status is found and the noStreak message doesn't
        // match.
        schedule(reminder(7430, false, System.currentTimeMillis() + 1000, "nobody", message("noStreak", "n1", "Start a streak")));

        var notification = fire();

        // Without a matching message, the reminder's own title is shown.
        assertEquals("Time to review", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(List.of(), Answer.call(activity, "scheduledReminders", null).value);
        // A fired one-off is removed and arms no further alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void messageChoiceMovesOnFromTheLastShownTemplate() throws Exception {
        schedule(reminder(7400, true, System.currentTimeMillis() + 1000, "u1",
                message("general", "g1", "First"), message("general", "g2", "Second")));

        var firstTitle = fire().extras.getCharSequence(Notification.EXTRA_TITLE);
        // The second fire uses the alarm that the first one re-armed, and it must pick the other
        // template.
        var secondTitle = fire().extras.getCharSequence(Notification.EXTRA_TITLE);

        assertNotEquals(firstTitle.toString(), secondTitle.toString());
    }

    @Test
    public void disabledRemindersCancelBothAndNotifyNothing() throws Exception {
        long at = System.currentTimeMillis() + 1000;
        // u2 is disabled, so firing 7400 posts nothing and also drops 7430 before it is due.
        schedule(reminder(7400, true, at, "u2", message("general", "g1", "First")));
        schedule(reminder(7430, false, at + 60_000, "u2"));

        assertNull(fire());

        assertEquals(List.of(), Answer.call(activity, "scheduledReminders", null).value);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void streakStatusFollowsTheLastReviewInTheWindow() throws Exception {
        var zone = ZoneId.systemDefault();
        // A fixed local noon makes the window independent of when the test runs.
        var noon = LocalDate.of(2026, 12, 16).atTime(12, 0).atZone(zone).toInstant();
        var reminder = reminder(7400, true, 0, "u1");

        assertEquals("noStreak", ReminderScheduler.computeStreakStatus(reminder, noon));
        // Neither a review two days back nor one after the given instant starts a streak.
        review(noon.getEpochSecond() - 2 * DAY_SECONDS);
        review(noon.getEpochSecond() + 3600);
        assertEquals("noStreak", ReminderScheduler.computeStreakStatus(reminder, noon));
        review(noon.getEpochSecond() - DAY_SECONDS);
        // A review within the previous day makes the streak active.
        assertEquals("activeStreak", ReminderScheduler.computeStreakStatus(reminder, noon));
        review(noon.getEpochSecond() - 3600);
        assertNull(ReminderScheduler.computeStreakStatus(reminder, noon));

        assertEquals("disabled", ReminderScheduler.computeStreakStatus(reminder(7400, true, 0, "u2"), noon));
        assertNull(ReminderScheduler.computeStreakStatus(reminder(7400, true, 0, "nobody"), noon));
        // A null or missing database path gives null rather than an exception.
        assertNull(ReminderScheduler.computeStreakStatus(reminder(7400, true, 0, "u1").put("databasePath", JSONObject.NULL), noon));
        assertNull(ReminderScheduler.computeStreakStatus(reminder(7400, true, 0, "u1").put("databasePath", databasePath + ".missing"), noon));
    }

    @Test
    public void bootRearmsDailyRemindersAndDropsPastOneOffs() throws Exception {
        long past = System.currentTimeMillis() - 60_000;
        // The reminders are written straight into the store as JSON keyed by their id. commit puts
        // them on disk before the broadcast.
        context.getSharedPreferences("vocabelle_reminders_v2", 0).edit()
                .putString("7400", reminder(7400, true, past, "u1").toString())
                .putString("7430", reminder(7430, false, past, "u1").toString())
                .commit();

        // setPackage limits the broadcast to this app, where Robolectric delivers it to
        // ReminderReceiver.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(7400), Answer.call(activity, "scheduledReminders", null).value);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The past daily reminder re-arms at the next 07:30, while the past one-off is dropped.
        assertEquals(nextLocal0730(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
