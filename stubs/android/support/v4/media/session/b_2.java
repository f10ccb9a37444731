package android.support.v4.media.session;

import java.io.Closeable;

/**
 * Stand-in for a support library helper that is not served here: closes a resource while another
 * failure is on its way out.
 */
public final class b_2 {
    private b_2() {
    }

    /**
     * A failure of close is added to cause as suppressed, so cause stays the one thrown.
     */
    public static void h(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
