package a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a runtime library's stream and argument helpers, which are not served here.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * Copies the rest of the input to the output and gives the number of bytes copied.
     */
    public static long g(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }

    /**
     * Gives back a finite value; any other value is refused, naming it.
     */
    public static float d(String name, float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite, but was " + value);
        }
        return value;
    }
}
