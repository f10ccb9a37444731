/*
 * Tests the share intake end to end. A send intent reaches MainActivity at start or as a new
 * intent, and a worker thread writes each share under files/image-shares as a directory of JPEG
 * images plus manifest.json. listShares and readShareImage read the share back. Waiting requests
 * are answered on the main looper, so the tests poll and idle it until an answer arrives.
 */
package eu.nifto.vocabelle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import image.share.ImageShareHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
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
public class SharesTest {
    /**
     * A track link with a locale segment before track and a 22-character id; the second rejected
     * link below has 21.
     */
    private static final String TRACK = "https://open.spotify.com/intl-de/track/4uLU6hMCjMI75M1A2tKUQC";

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    static File image(File file, int width, int height, Bitmap.Config config) throws Exception {
        var bitmap = Bitmap.createBitmap(width, height, config);
        // One opaque colour covers the whole image, and PNG keeps it lossless.
        bitmap.eraseColor(0xFF3366CC);
        try (var out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the app with a share while the Dart side waits for it, and waits for the answer. */
    private static Answer shareOnStart(Intent intent) throws Exception {
        var controller = Robolectric.buildActivity(MainActivity.class, intent);
        // waitForShare is called before setup runs onCreate and starts the intake, so the answer
        // finds a waiting request. It only sets a field, so the handlers that onCreate builds
        // aren't needed yet.
        var answer = Answer.call(controller.get(), "waitForShare", null);
        controller.setup();
        return awaitAnswer(answer);
    }

    private static Answer awaitAnswer(Answer answer) throws Exception {
        // This allows at most 3000 rounds of 10 ms, about 30 seconds. Each idle runs any callback
        // the worker thread posted to the main looper.
        for (int tries = 0; !answer.answered && tries < 3000; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(answer.answered);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listShares(MainActivity activity) {
        return (List<Map<String, Object>>) Answer.call(activity, "listShares", null).value;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sharedImagesAreTakenInAsJpegListedAndRead() throws Exception {
        // 3000 needs one halving to fit, which gives 1500×10.
        var wide = image(new File(context.getCacheDir(), "wide.png"), 3000, 20, Bitmap.Config.ARGB_8888);
        // 8001 x 5000 is one column over the 40,000,000-pixel limit.
        var huge = image(new File(context.getCacheDir(), "huge.png"), 8001, 5000, Bitmap.Config.RGB_565);
        var text = new File(context.getCacheDir(), "notes.txt");
        Files.writeString(text.toPath(), "not an image");
        var intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(wide), Uri.fromFile(huge), Uri.fromFile(text))));

        // Unreadable images are recorded per image in the manifest, so the intake as a whole still
        // succeeds.
        assertNull(shareOnStart(intent).errorCode);

        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var shares = listShares(activity);
        // One intent makes one share, whatever happens to its images.
        assertEquals(1, shares.size());
        var images = (List<Map<String, Object>>) shares.get(0).get("images");
        assertNull(images.get(0).get("error"));
        // Both the oversized image and the text file get unreadable_image, in the order they were
        // sent.
        assertEquals("unreadable_image", images.get(1).get("error"));
        assertEquals("unreadable_image", images.get(2).get("error"));
        var bytes = (byte[]) Answer.call(activity, "readShareImage", new JSONObject()
                .put("shareId", shares.get(0).get("id")).put("imageId", images.get(0).get("id"))).value;
        // 0xFF 0xD8 is the JPEG start-of-image marker, whatever the source format was.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(bytes, 2));
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The longest side is halved until it is at most 2048.
        assertEquals(1500, bounds.outWidth);
        assertEquals(10, bounds.outHeight);
        // Only the readable image leaves a file, named by its id, beside the manifest; sorting
        // fixes the listing order.
        assertEquals(List.of(images.get(0).get("id") + ".jpg", "manifest.json"),
                Arrays.stream(new File(context.getFilesDir(), "image-shares/" + shares.get(0).get("id")).list()).sorted().toList());
    }

    @Test
    public void sharedSongLinkReachesARunningActivity() throws Exception {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        var activity = controller.get();
        var waiting = Answer.call(activity, "waitForShare", null);

        // newIntent on a running activity goes through onNewIntent, not onCreate.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Listen to this: " + TRACK + "?si=abc and more"));

        assertNull(awaitAnswer(waiting).errorCode);
        var shares = listShares(activity);
        assertEquals(1, shares.size());
        // The link is cut from the surrounding text and keeps its query, ending at the next space.
        assertEquals(TRACK + "?si=abc", shares.get(0).get("spotifyUrl"));
        assertEquals(List.of(), shares.get(0).get("images"));
    }

    @Test
    public void onlyTrackAndShortLinksPassTheHostRules() throws Exception {
        var handler = new ImageShareHandler(context);
        // These are rejected in turn: an album path, an id one character short, user info, an
        // explicit port, plain http, a host that only starts with the right name, a short-link
        // host with no path, and text with no link.
        for (var text : List.of(
                "https://open.spotify.com/album/4uLU6hMCjMI75M1A2tKUQC",
                "https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQ",
                "https://user@open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC",
                "https://open.spotify.com:443/track/4uLU6hMCjMI75M1A2tKUQC",
                "http://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC",
                "https://open.spotify.com.example.org/track/4uLU6hMCjMI75M1A2tKUQC",
                "https://spoti.fi/",
                "no link at all")) {
            handler.storeSpotifyUrlShare(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text));
        }
        assertEquals(List.of(), handler.listShares());

        // A link in the clip data is found when the text has none.
        var intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look");
        // This is an HTML anchor in the clip data, and the link inside href is found even with the
        // quote after it.
        intent.setClipData(ClipData.newPlainText("song", "<a href=\"https://spotify.link/xyz\">song</a>"));
        handler.storeSpotifyUrlShare(intent);
        assertEquals("https://spotify.link/xyz", handler.listShares().get(0).get("spotifyUrl"));
    }

    @Test
    public void moreThanOneHundredImagesArePublishedAsAnError() throws Exception {
        var handler = new ImageShareHandler(context);
        var uris = new ArrayList<Uri>();
        // These are 101 file URIs that don't exist; their count alone decides the result, which
        // carries no images.
        for (int i = 0; i < 101; i++) {
            uris.add(Uri.parse("file:///missing/" + i + ".png"));
        }

        handler.handleSendIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        var share = handler.listShares().get(0);
        assertEquals("too_many_images", share.get("error"));
        assertEquals(List.of(), share.get("images"));
    }

    @Test
    public void failedIntakeAnswersTheWaitingRequestWithAnError() throws Exception {
        // A plain file where the share directory belongs makes writing the manifest fail.
        Files.writeString(new File(context.getFilesDir(), "image-shares").toPath(), "");
        var picture = image(new File(context.getCacheDir(), "picture.png"), 10, 10, Bitmap.Config.ARGB_8888);
        var intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));

        // The failed intake's mode 1 becomes the image_share_failed error code.
        assertEquals("image_share_failed", shareOnStart(intent).errorCode);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listSharesSkipsStagingAndUnfinishedSharesAndPutsTheOldestFirst() throws Exception {
        var root = new File(context.getFilesDir(), "image-shares");
        // Each directory is made 1000 ms older than the one before, so newer is the newest and
        // unfinished the oldest.
        long modified = 1_000_000_000_000L;
        // .staging has a manifest and unfinished has none, and both are left out of the list.
        for (var name : List.of("newer", "older", ".staging", "unfinished")) {
            var directory = new File(root, name);
            directory.mkdirs();
            if (!name.equals("unfinished")) {
                Files.writeString(new File(directory, "manifest.json").toPath(),
                        new JSONObject().put("id", name).put("images", new JSONArray().put(new JSONObject().put("id", "i").put("error", JSONObject.NULL))).toString());
            }
            // The time is set after the manifest is written, because adding a file changes the
            // directory's modified time.
            directory.setLastModified(modified -= 1000);
        }
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        var shares = listShares(activity);

        // Oldest first: older comes before newer, though it was made after it above.
        assertEquals(List.of("older", "newer"), shares.stream().map(share -> share.get("id")).toList());
        // Nested objects become maps, and JSON null becomes null.
        var image = ((List<Map<String, Object>>) shares.get(0).get("images")).get(0);
        assertEquals("i", image.get("id"));
        assertTrue(image.containsKey("error"));
        assertNull(image.get("error"));
    }

    @Test
    public void readShareImageRefusesIdsThatAreNotCanonicalUuids() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // toString gives the canonical lower-case form, with hex groups of 8, 4, 4, 4 and 12.
        var id = UUID.randomUUID().toString();

        // Upper case, short groups and a path prefix are each refused, whether used as the share
        // id or the image id.
        for (var badId : List.of(id.toUpperCase(), "1-1-1-1-1", "../" + id)) {
            assertEquals("readShareImage_failed", Answer.call(activity, "readShareImage", new JSONObject().put("shareId", id).put("imageId", badId)).errorCode);
            assertEquals("readShareImage_failed", Answer.call(activity, "readShareImage", new JSONObject().put("shareId", badId).put("imageId", id)).errorCode);
        }
    }
}
