package D;

import android.media.ExifInterface;

import N.h_2;

import java.io.IOException;

/**
 * Stand-in for the image picker's EXIF copier, which is not served here: the tags that a resized copy
 * keeps go from the original to the copy.
 */
public final class m_2 {
    private static final String[] KEPT_TAGS = {
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
    };

    public static void i(h_2 from, h_2 to) throws IOException {
        for (var tag : KEPT_TAGS) {
            var value = from.exif.getAttribute(tag);

            if (value != null) {
                to.exif.setAttribute(tag, value);
            }
        }

        to.exif.saveAttributes();
    }
}
