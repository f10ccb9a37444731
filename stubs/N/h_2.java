package N;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for an EXIF library's reader and writer, which is not served here; it hands on to
 * android.media.ExifInterface.
 */
public final class h_2 {
    public final ExifInterface exif;

    public h_2(String path) throws IOException {
        this.exif = new ExifInterface(path);
    }

    public h_2(File file) throws IOException {
        this(file.getPath());
    }

    /**
     * The EXIF orientation, 1 (normal) when the image has none.
     */
    public int c() {
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
