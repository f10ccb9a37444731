package a;

/**
 * Stand-in for a compat library's argument check, which is not served here.
 */
public final class a_2 {
    private a_2() {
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
