package notifications;

/**
 * Stand-in for a compat notification library's style, which is not served here. Type 0 is the big
 * text style.
 */
public final class TextStyle {
    public static final int BIG_TEXT = 0;

    public final int type;
    public CharSequence bigText;

    public TextStyle(int type) {
        this.type = type;
    }
}
