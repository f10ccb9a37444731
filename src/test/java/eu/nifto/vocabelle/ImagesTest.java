/*
 * Exercises image resizing through the resizeImage channel call, and
 * ImageShareHandler.loadOrientedBitmap directly, on real JPEG and PNG files in the app's files
 * directory. NATIVE graphics mode makes Robolectric encode and decode actual pixels, so sizes,
 * colours and EXIF tags can be checked after the round trip.
 */
package eu.nifto.vocabelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import image.share.ImageShareHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    private Application context;
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Building through setup runs onCreate, which creates the handlers that onMethodCall
        // needs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A JPEG whose left half is red and right half blue, with the given EXIF orientation and make. */
    private File photo(String name, int width, int height, int orientation) throws Exception {
        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // For width 40, columns 20 to 39 turn blue.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        var file = new File(context.getFilesDir(), name);
        try (var out = new FileOutputStream(file)) {
            // Quality 100 keeps the red and blue halves far apart after JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The tags are written after compress, because Bitmap.compress writes a JPEG without these
        // EXIF values.
        var exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.setAttribute(ExifInterface.TAG_MAKE, "Vocabelle Camera");
        exif.saveAttributes();
        return file;
    }

    private static BitmapFactory.Options bounds(String path) {
        var options = new BitmapFactory.Options();
        // Only the header is read, so no bitmap is returned and only outWidth and outHeight are
        // filled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private Object resize(String path, Object maxWidth, Object maxHeight, int quality) throws Exception {
        // A Java null would make put drop the key, so the tests pass JSONObject.NULL to keep a
        // bound present but null.
        var arguments = new JSONObject().put("path", path).put("maxWidth", maxWidth).put("maxHeight", maxHeight).put("quality", quality);
        return Answer.call(activity, "resizeImage", arguments).value;
    }

    @Test
    public void resizeImageScalesWithinTheBoundsKeepsExifAndTheResult() throws Exception {
        var original = photo("photo.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90);

        // The bounds give a scale of min(100/400, 100/300) = 0.25, so the 400×300 photo becomes
        // 100×75.
        var newPath = (String) resize(original.getPath(), 100.0, 100.0, 80);

        assertEquals(new File(context.getCacheDir(), "scaled_photo.jpg").getPath(), newPath);
        assertEquals(100, bounds(newPath).outWidth);
        assertEquals(75, bounds(newPath).outHeight);
        var exif = new ExifInterface(newPath);
        assertEquals("Vocabelle Camera", exif.getAttribute(ExifInterface.TAG_MAKE));
        // The orientation tag is carried over unchanged and the pixels are not turned, as the
        // 100-wide, 75-high result shows.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // Exactly the one new path is stored in the image picker's preference set.
        assertEquals(Set.of(newPath), context.getSharedPreferences("flutter_image_picker_shared_preference", 0)
                .getStringSet("flutter_image_picker_image_path", null));
    }

    @Test
    public void resizeImageDecodesALargePhotoSampledDown() throws Exception {
        // One-pixel black and white stripes: a decode sampled down to 8×8 averages them to grey,
        // while a full decode scaled without filtering keeps a single colour.
        var stripes = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                stripes.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        var file = new File(context.getFilesDir(), "stripes.jpg");
        try (var out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        // This reads the red channel of the centre pixel of the 8×8 result. It is 0 for black and
        // 255 for white, and lies in between only if the stripes were averaged.
        var grey = Color.red(BitmapFactory.decodeFile((String) resize(file.getPath(), 8.0, 8.0, 100)).getPixel(4, 4));

        assertTrue(grey > 64 && grey < 192);
    }

    @Test
    public void resizeImageNeverUpscalesAndKeepsThePathWhenThereIsNothingToDo() throws Exception {
        var original = photo("photo.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL);
        var notAnImage = new File(context.getFilesDir(), "notes.txt");
        notAnImage.createNewFile();

        // With neither bound, the original path comes back.
        assertEquals(original.getPath(), resize(original.getPath(), JSONObject.NULL, JSONObject.NULL, 100));
        // A file that isn't an image is also returned by its own path rather than failing the
        // call.
        assertEquals(notAnImage.getPath(), resize(notAnImage.getPath(), 100.0, 100.0, 80));
        // A width bound of 1000 over a 400-wide photo leaves the size at 400×300.
        var kept = (String) resize(original.getPath(), 1000.0, JSONObject.NULL, 80);
        assertEquals(400, bounds(kept).outWidth);
        assertEquals(300, bounds(kept).outHeight);
    }

    @Test
    public void loadOrientedBitmapTurnsTheImageUpright() throws Exception {
        // A 40×20 photo tagged ROTATE_90 comes back 20×40.
        var rotated = ImageShareHandler.loadOrientedBitmap(photo("rotated.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        // Turned clockwise, the red left half ends on top.
        assertTrue(Color.red(rotated.getPixel(10, 5)) > Color.blue(rotated.getPixel(10, 5)));

        // FLIP_HORIZONTAL keeps the width of 40 but swaps the halves, so the left side becomes
        // blue.
        var mirrored = ImageShareHandler.loadOrientedBitmap(photo("mirrored.jpg", 40, 20, ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        assertEquals(40, mirrored.getWidth());
        assertTrue(Color.blue(mirrored.getPixel(5, 10)) > Color.red(mirrored.getPixel(5, 10)));
    }

    @Test
    public void loadOrientedBitmapKeepsToTheSizeLimits() throws Exception {
        var wide = SharesTest.image(new File(context.getFilesDir(), "wide.png"), 4100, 4, Bitmap.Config.ARGB_8888);
        // Sample size 4 takes 4100 to 1025, because 4100/2 is 2050, which is still over the
        // longest-side limit.
        assertEquals(1025, ImageShareHandler.loadOrientedBitmap(wide).getWidth());

        // RGB_565 stores two bytes per pixel, half of ARGB_8888, for this 40,005,000-pixel image.
        var huge = SharesTest.image(new File(context.getFilesDir(), "huge.png"), 8001, 5000, Bitmap.Config.RGB_565);
        assertThrows(IllegalArgumentException.class, () -> ImageShareHandler.loadOrientedBitmap(huge));
    }
}
