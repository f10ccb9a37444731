package T;

import android.os.Build;

/**
 * Stand-in for a media player library's utilities, which are not served here.
 */
public final class y {
    /**
     * The device's SDK level.
     */
    public static final int a = Build.VERSION.SDK_INT;

    private y() {
    }

    /**
     * The name of a track type from Q.I_2.g.
     */
    public static String B(int trackType) {
        // Every other type reads unknown here, where the library names more of them.
        return switch (trackType) {
            case 1 -> "audio";
            case 2 -> "video";
            case 3 -> "text";
            case 4 -> "image";
            default -> "unknown";
        };
    }
}
