package Q;

/**
 * Stand-in for a media player library's MIME type helpers, which are not served here.
 */
public final class I_2 {
    private I_2() {
    }

    /**
     * The track type from the MIME type's top-level type: 1 audio, 2 video, 3 text, 4 image, else -1.
     */
    public static int g(String mimeType) {
        // Unlike the library, a null type throws here and every application/ subtype gives -1.
        return switch (mimeType.split("/")[0]) {
            case "audio" -> 1;
            case "video" -> 2;
            case "text" -> 3;
            case "image" -> 4;
            default -> -1;
        };
    }
}
