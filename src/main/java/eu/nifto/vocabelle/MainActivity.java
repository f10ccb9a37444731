/*
 * Hosts the platform channel for reminders and for image or song-link shares. onCreate builds one
 * ImageShareHandler and one ReminderScheduler, and every later call reuses them. Each incoming
 * send intent is taken in on a worker thread. The Dart side parks a result with waitForShare, and
 * the worker's outcome is posted back to the main thread, where ShareResultCallback answers that
 * parked result.
 */
package eu.nifto.vocabelle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.reminders.ReminderScheduler;
import app.reminders.ShareResultCallback;

import image.share.ImageShareHandler;

import java.util.ArrayList;
import java.util.List;

import messaging.ResultHandler;

import org.json.JSONObject;

/**
 * The app's start. Flutter draws the screens, so there is no layout; the Dart side reaches this
 * activity through onMethodCall, and content shared into the app arrives as the starting intent.
 */
public class MainActivity extends Activity {
    /**
     * The waiting share request, answered by ShareResultCallback when an intake ends.
     */
    public ResultHandler shareResult;
    private ImageShareHandler imageShareHandler;
    private ReminderScheduler reminderScheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageShareHandler = new ImageShareHandler(this, new D.m_2());
        reminderScheduler = new ReminderScheduler(this);
        // A share that launches the app comes in as the starting intent; one sent to a running
        // activity comes through onNewIntent instead.
        receiveShare(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        receiveShare(intent);
    }

    /**
     * Takes a shared song link or shared images in off the main thread, then answers the waiting
     * share request on the main thread: mode 0 on success, mode 1 when the intake threw.
     */
    private void receiveShare(Intent intent) {
        // A launch without a send action, such as from the launcher, takes nothing in and answers
        // no waiting request.
        if (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return;
        }

        new Thread(() -> {
            int mode = 0;

            try {
                // Only text/plain goes to the link intake; every other type, including a missing
                // one, is treated as images.
                if ("text/plain".equals(intent.getType())) {
                    imageShareHandler.storeSpotifyUrlShare(intent);
                } else {
                    imageShareHandler.handleSendIntent(intent);
                }
            } catch (Exception e) {
                // The exception itself is dropped, so the waiting request learns only that the
                // intake failed.
                mode = 1;
            }

            // Posting to the main thread keeps shareResult read and written on one thread, because
            // waitForShare also sets it there.
            runOnUiThread(new ShareResultCallback(this, mode));
        }).start();
    }

    /**
     * The platform channel's entry, called on the main thread as the Flutter engine delivers the
     * Dart side's calls. An exception is answered as an error.
     */
    public void onMethodCall(String method, JSONObject arguments, ResultHandler result) {
        try {
            switch (method) {
                case "scheduleReminder" -> {
                    reminderScheduler.saveAndSchedule(arguments);
                    result.success(null);
                }
                case "cancelReminder" -> {
                    reminderScheduler.cancelReminder(arguments.getInt("id"));
                    result.success(null);
                }
                // This case, listShares and waitForShare never read arguments, so a null arguments
                // object is fine for them.
                case "scheduledReminders" -> result.success(reminderScheduler.getScheduledIds());
                case "listShares" -> result.success(imageShareHandler.listShares());
                case "readShareImage" -> result.success(imageShareHandler.readShareImage(arguments.getString("shareId"), arguments.getString("imageId")));
                case "resizeImage" -> {
                    // A JSON null or missing bound becomes null, and with no bound that applies
                    // the tests get the original path back.
                    String newPath = imageShareHandler.resizeImage(
                            arguments.getString("path"),
                            arguments.isNull("maxWidth") ? null : arguments.getDouble("maxWidth"),
                            arguments.isNull("maxHeight") ? null : arguments.getDouble("maxHeight"),
                            arguments.getInt("quality")
                    );
                    // The new path is recorded through saveResult, and the tests read it back from
                    // shared preferences.
                    imageShareHandler.saveResult(new ArrayList<>(List.of(newPath)), null, null);
                    result.success(newPath);
                }
                // Nothing is answered here, and a later waitForShare replaces the stored handler.
                case "waitForShare" -> shareResult = result;
                default -> result.error("unimplemented", "Unknown method " + method, null);
            }
        } catch (Exception e) {
            // The code is the method name plus _failed, such as scheduleReminder_failed; a missing
            // argument throws JSONException and also ends here.
            result.error(method + "_failed", e.getMessage(), null);
        }
    }
}
