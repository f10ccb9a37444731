package R2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for a runtime library's file helpers, which are not served here.
 */
public final class l_2 {
    private l_2() {
    }

    /**
     * Writes the text to the file as UTF-8, replacing what it held.
     */
    public static void Y(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void X(File file) {
        var children = file.listFiles();

        if (children != null) {
            for (var child : children) {
                X(child);
            }
        }

        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
