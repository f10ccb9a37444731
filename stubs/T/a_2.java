package T;

import android.util.Log;

/**
 * Stand-in for a media player library's logger, which is not served here.
 */
public final class a_2 {
    private a_2() {
    }

    public static void p(String tag, String message) {
        Log.i(tag, message);
    }
}
