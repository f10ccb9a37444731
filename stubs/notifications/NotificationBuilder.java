package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for a compat notification library's builder, which is not served here: the fields and
 * calls that the reminders use, built on android.app.Notification.Builder.
 */
public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /**
     * Carries the small icon and the flags into the built notification.
     */
    public final Notification notification = new Notification();
    /**
     * Title and text are set directly, so no length limit applies; the compat builder's setters
     * cut them with limitLength.
     */
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public TextStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void setStyle(TextStyle style) {
        this.style = style;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public Notification build() {
        var builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority);

        // Any style other than big text is dropped here.
        if (style != null && style.type == TextStyle.BIG_TEXT) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }

        var built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
