/*
 * Settles the share request held in MainActivity's shareResult when run, so it can be posted to a
 * thread and finish there. The handler is read at run time, and nothing happens when none is
 * pending.
 */
package app.reminders;

import eu.nifto.vocabelle.MainActivity;

import messaging.ResultHandler;

public final class ShareResultCallback implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ShareResultCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Mode 0 reports success to the pending share request, any other mode reports a failure.
        switch (this.mode) {
            case 0:
                ResultHandler pendingResult = this.activity.shareResult;
                if (pendingResult != null) {
                    pendingResult.success(null);
                }
                break;
            default:
                ResultHandler failedResult = this.activity.shareResult;
                if (failedResult != null) {
                    // The error code and message go to the pending handler, with no details
                    // object.
                    failedResult.error("image_share_failed", "Could not receive shared image", null);
                }
                break;
        }
    }
}
