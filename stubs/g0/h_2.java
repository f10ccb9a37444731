package g0;

/**
 * Stand-in for a media player library's codec configuration, which is not served here: c is the
 * format to decode, whose m is the MIME type.
 */
public final class h_2 {
    public final Format c;

    public h_2(Format c) {
        this.c = c;
    }

    public static final class Format {
        public final String m;

        public Format(String m) {
            this.m = m;
        }
    }
}
