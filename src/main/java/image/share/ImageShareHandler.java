/*
 * Keeps incoming shares as directories under the app's files dir, each named by a UUID and
 * described by a manifest.json, and reads them back as maps or as image bytes. Creating a share
 * from a send intent, whether images or a single accepted song link, writes into a dot-prefixed
 * staging directory and renames it to the bare UUID once the manifest is written. Because
 * listShares skips dot names and directories without a manifest, it never sees a partial share.
 * Images are copied under a byte cap, decoded, and re-encoded as JPEG files that readShareImage
 * later returns by share and image id. The class also carries image-picker helpers that downscale
 * a file into the cache dir and record picker results in shared preferences, and r chooses a codec
 * adapter factory by API level.
 */
package image.share;

import static kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE;

import Q.I_2;

import T.y;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import app.reminders.ImageHeaderListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sorting.ShareComparator;

public final class ImageShareHandler implements g0.i_2 {
    /**
     * Upper bound on URIs in one send intent; a larger batch is published with a too_many_images
     * error and none of its images are copied.
     */
    private static final int MAX_IMAGE_COUNT = 100;
    /**
     * Cap on bytes copied from one source stream, 10 MiB = 10,485,760, enforced while the copy
     * runs rather than from any declared size.
     */
    private static final long MAX_IMAGE_BYTES = 10 * 1024 * 1024;
    /**
     * Width times height limit for the pre-P decode path, checked in long arithmetic before any
     * pixels are decoded; 8000 x 5000 = 40,000,000 passes, 8001 x 5000 fails.
     */
    public static final long MAX_IMAGE_PIXELS = 40_000_000L;
    /**
     * Target for the longer side on the pre-P decode path, reached by doubling the sample size
     * rather than by exact scaling.
     */
    public static final int MAX_IMAGE_DIMENSION = 2048;

    /**
     * Used for the files dir, cache dir, content resolver, preferences and package manager; r
     * tolerates null here, but the share and resize methods need it non-null.
     */
    public final Context context;

    public ImageShareHandler(Context context) {
        this.context = context;
    }

    public ImageShareHandler(Activity activity, D.m_2 exifDataCopier) {
        this.context = activity;
    }

    /**
     * Creates the share root on every call; the mkdirs result is ignored because it is also false
     * when the directory already exists, so a real failure only surfaces at the next file
     * operation.
     */
    public File getShareDirectory() {
        var shareDirectory = new File(context.getFilesDir(), "image-shares");
        //noinspection ResultOfMethodCallIgnored
        shareDirectory.mkdirs();

        return shareDirectory;
    }

    /**
     * Returns each published share's manifest as nested maps, ordered by ShareComparator. Only
     * directories whose name has no leading dot and that hold a manifest.json file count, so
     * staging directories stay invisible until their rename. One manifest that is not valid JSON
     * makes the whole call throw instead of skipping that share.
     */
    public ArrayList<Map<String, Object>> listShares() throws IOException, JSONException {
        var shareDirectories = getShareDirectory().listFiles();

        // listFiles returns null when the root can't be read or isn't a directory; an empty array
        // then yields an empty list.
        if (shareDirectories == null) {
            shareDirectories = new File[0];
        }

        var publishedShares = new ArrayList<File>();

        for (var shareDirectory : shareDirectories) {
            if (
                    !shareDirectory.getName().startsWith(".") &&
                            new File(shareDirectory, "manifest.json").isFile()
            ) {
                publishedShares.add(shareDirectory);
            }
        }

        // Sorting is skipped for zero or one share, where the order can't change.
        if (publishedShares.size() > 1) {
            publishedShares.sort(new ShareComparator(2));
        }

        var shares = new ArrayList<Map<String, Object>>(publishedShares.size());

        for (var shareDirectory : publishedShares) {
            var manifestFile = new File(shareDirectory, "manifest.json");
            String manifestText;

            // Reads the whole manifest as UTF-8 text, and the reader is closed before parsing, so
            // no file handle is held while the map is built.
            try (
                    var reader = new InputStreamReader(new FileInputStream(manifestFile), StandardCharsets.UTF_8)
            ) {
                var writer = new StringWriter();
                char[] buffer = new char[DEFAULT_BUFFER_SIZE];

                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }

                manifestText = writer.toString();
            }

            var manifestJson = new JSONObject(manifestText);
            // jsonToMap needs every array element to be an object; manifests written by this class
            // hold only image entry objects in images, or an empty array.
            shares.add(jsonToMap(manifestJson));
        }

        return shares;
    }

    /**
     * Stores the first accepted song link found in the shared text or clip data as a share with an
     * empty images array. It returns without creating anything when no link passes the checks, and
     * it throws if the staged directory can't be renamed into place.
     */
    public void storeSpotifyUrlShare(
            @NonNull Intent intent
    ) throws IOException, JSONException {
        var sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

        // Candidates are checked in order: EXTRA_TEXT first (an empty string when absent), then
        // each clip item's text, or the item's URI when it has no text.
        var candidateTexts = new ArrayList<String>();
        candidateTexts.add(
                sharedText != null ?
                        sharedText.toString() :
                        ""
        );

        var clipData = intent.getClipData();

        if (clipData != null) {
            for (var itemIndex = 0; itemIndex < clipData.getItemCount(); ++itemIndex) {
                var clipItem = clipData.getItemAt(itemIndex);
                var clipText = clipItem.getText();

                var itemText = clipText != null ?
                        clipText.toString() :
                        clipItem.getUri() != null ?
                            clipItem.getUri().toString() :
                            "";

                candidateTexts.add(itemText);
            }
        }

        String spotifyLink = null;

        for (var text : candidateTexts) {
            // Only the first 100,000 characters of each candidate are scanned, which bounds regex
            // work on very long shared text.
            var maxTextLength = 100_000;
            var matcher = Pattern.compile(
                    "https://[^\\s<>\"']+",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
            ).matcher(
                    text.length() > maxTextLength ?
                            text.substring(0, maxTextLength) :
                            text
            );

            // Stops at the first link that passes, and the outer loop then breaks, so any later
            // link in the same text or in later candidates is ignored.
            while (spotifyLink == null && matcher.find()) {
                var candidateLink = matcher.group();
                var candidate = Uri.parse(candidateLink);

                // Accepts only the https scheme with no user info and no explicit port;
                // Uri.getPort gives -1 only when no port is written, so even an explicit :443 is
                // rejected.
                if (
                        Objects.equals(candidate.getScheme(), "https") &&
                                candidate.getUserInfo() == null &&
                                candidate.getPort() == -1 &&
                                switch (candidate.getHost()) {
                                    // The short-link hosts accept any path longer than '/': path
                                    // '/abc' passes, while '/' or an empty path fails.
                                    case "spoti.fi", "spotify.link", "spotify.app.link" -> {
                                        var path = candidate.getPath() != null ?
                                                candidate.getPath() :
                                                "";
                                        yield path.length() > 1;
                                    }
                                    // Needs /track/ plus a 22-character alphanumeric id,
                                    // optionally after one intl-<letters and dashes> segment and
                                    // with one trailing slash; the query string isn't part of
                                    // getPath, so it doesn't affect the match.
                                    case "open.spotify.com" -> {
                                        yield Pattern.compile(
                                                "^/(?:intl-[a-zA-Z-]+/)?track/[a-zA-Z0-9]{22}/?$"
                                        ).matcher(
                                                candidate.getPath() != null ?
                                                        candidate.getPath() :
                                                        ""
                                        ).matches();
                                    }
                                    // A link with no host, where getHost returns null, or with any
                                    // other host is rejected; without the null case, switching on
                                    // a null string would throw.
                                    case null, default -> false;
                                }
                ) {
                    spotifyLink = candidateLink;
                }
            }

            if (spotifyLink != null) {
                break;
            }
        }

        if (spotifyLink == null) {
            return;
        }

        // The dot prefix keeps listShares from seeing the directory until the rename publishes it
        // under the bare UUID.
        var shareId = UUID.randomUUID().toString();
        var shareDirectory = new File(getShareDirectory(), "." + shareId);

        //noinspection ResultOfMethodCallIgnored
        shareDirectory.mkdirs();

        try {
            var manifestFile = new File(shareDirectory, "manifest.json");
            var manifest = new JSONObject()
                    .put("id", shareId)
                    .put("images", new JSONArray())
                    .put("spotifyUrl", spotifyLink);

            // The manifest is the only file in a link share and is written before the rename, so a
            // published directory always has one.
            FilesKt.writeText(manifestFile, manifest.toString(), StandardCharsets.UTF_8);

            if (!shareDirectory.renameTo(new File(getShareDirectory(), shareId))) {
                throw new IllegalStateException("Could not publish song share");
            }
        } finally {
            // After a successful rename the staging path no longer exists, so this only removes a
            // directory left behind by a failed write or rename.
            if (shareDirectory.exists()) {
                FilesKt.deleteRecursively(shareDirectory);
            }
        }
    }

    /**
     * Collects image URIs from a send intent, copies each into a new staged share as a re-encoded
     * JPEG, and publishes the share with a manifest listing every URI. An image that fails is kept
     * in the manifest with an error and doesn't fail the share; only the manifest write or the
     * rename throw.
     */
    public void handleSendIntent(@NonNull Intent intent) throws IOException, JSONException {
        var action = intent.getAction();
        List<Uri> sharedImageUris = Collections.emptyList();

        // ACTION_SEND_MULTIPLE reads EXTRA_STREAM as a URI list and ACTION_SEND reads it as one
        // URI; any other action leaves the list empty, so only clip data is tried.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> streamUris;

            // From API 33 (TIRAMISU) the typed getParcelable variants are used; older releases
            // only offer the untyped ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }

            if (streamUris != null) {
                sharedImageUris = streamUris;
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri streamUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            if (streamUri != null) {
                sharedImageUris = Collections.singletonList(streamUri);
            }
        }

        // Clip data is a fallback used only when EXTRA_STREAM gave nothing; items without a URI
        // are skipped, so a text-only clip yields an empty list.
        if (sharedImageUris.isEmpty()) {
            var clipData = intent.getClipData();

            if (clipData != null) {
                var clipUris = new ArrayList<Uri>();

                for (var itemIndex = 0; itemIndex < clipData.getItemCount(); ++itemIndex) {
                    var clipUri = clipData.getItemAt(itemIndex).getUri();

                    if (clipUri != null) {
                        clipUris.add(clipUri);
                    }
                }

                sharedImageUris = clipUris;
            }
        }

        // With no URIs, no directory is created and the call does nothing.
        if (sharedImageUris.isEmpty()) {
            return;
        }

        var shareId = UUID.randomUUID().toString();
        var temporaryShareDirectory = new File(getShareDirectory(), "." + shareId);

        //noinspection ResultOfMethodCallIgnored
        temporaryShareDirectory.mkdirs();

        var imageArray = new JSONArray();
        var shareManifest = new JSONObject()
                .put("id", shareId)
                .put("images", imageArray);

        // The check is strictly greater, so exactly 100 URIs are still processed; 101 produce a
        // manifest with an empty images array and the error.
        if (sharedImageUris.size() > MAX_IMAGE_COUNT) {
            shareManifest.put("error", "too_many_images");
        } else {
            for (var sharedImageUri : sharedImageUris) {
                // The image UUID serves as both the manifest id and the file name <id>.jpg, and
                // readShareImage later accepts only that exact canonical form.
                var imageId = UUID.randomUUID().toString();
                var imageEntry = new JSONObject().put("id", imageId);

                // Any failure, including the byte cap, the pixel limit and decode errors, marks
                // the entry unreadable_image and deletes a partly written JPEG, so the manifest
                // keeps one entry per URI in input order.
                try {
                    saveImageFromUri(
                            sharedImageUri,
                            temporaryShareDirectory,
                            imageId
                    );
                } catch (Exception ignored) {
                    imageEntry.put("error", "unreadable_image");
                    //noinspection ResultOfMethodCallIgnored
                    new File(temporaryShareDirectory, imageId + ".jpg").delete();
                }

                imageArray.put(imageEntry);
            }
        }

        // The manifest is written last, and the rename then exposes the complete share at once. If
        // the write or rename fails, the finally block deletes the staging directory.
        try {
            var manifestFile = new File(temporaryShareDirectory, "manifest.json");
            FilesKt.writeText(
                    manifestFile,
                    shareManifest.toString(),
                    StandardCharsets.UTF_8
            );

            if (!temporaryShareDirectory.renameTo(new File(getShareDirectory(), shareId))) {
                throw new IllegalStateException("Could not publish image share");
            }
        } finally {
            if (temporaryShareDirectory.exists()) {
                FilesKt.deleteRecursively(temporaryShareDirectory);
            }
        }
    }

    /**
     * Copies the URI's bytes to <imageId>.source, decodes them, and writes <imageId>.jpg at JPEG
     * quality 85. The outer finally deletes the source copy in every outcome; on failure the .jpg
     * is left for the caller to remove, as handleSendIntent does.
     */
    public void saveImageFromUri(
            @NonNull Uri uri,
            @NonNull File shareDirectory,
            @NonNull String imageId
    ) throws IOException {
        var sourceFile = new File(shareDirectory, imageId + ".source");
        var processedImageFile = new File(shareDirectory, imageId + ".jpg");

        try {
            try (
                    var input = context.getContentResolver().openInputStream(uri)
            ) {
                // openInputStream can return null for some providers; treating that as a failure
                // sends the image down the caller's error path.
                if (input == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }

                try (
                        var output = new FileOutputStream(sourceFile)
                ) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int read;

                    // The running total is checked before each write, so the .source file never
                    // exceeds MAX_IMAGE_BYTES; a stream of 10 MiB plus one byte throws when its
                    // last chunk arrives, and that chunk is never written.
                    while ((read = input.read(buffer)) >= 0) {
                        total += read;

                        if (total > MAX_IMAGE_BYTES) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }

                        output.write(buffer, 0, read);
                    }
                }
            }

            Bitmap bitmap;

            // From API 28 (P) decoding goes through ImageDecoder with an ImageHeaderListener;
            // earlier releases use loadOrientedBitmap, which applies its own pixel limit, sampling
            // and orientation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(sourceFile),
                        new ImageHeaderListener()
                );
            } else {
                bitmap = loadOrientedBitmap(sourceFile);
            }

            try (
                    var output = new FileOutputStream(processedImageFile)
            ) {
                // compress returns false when encoding fails, and the exception routes the image
                // to the error path; the finally recycles the bitmap's pixels either way.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                    throw new IllegalStateException("Check failed.");
                }
            } finally {
                bitmap.recycle();
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            sourceFile.delete();
        }
    }

    /**
     * Returns the full bytes of one published image. Each id must parse as a UUID and print back
     * identically: an upper-case id fails because toString prints lower case, and any string with
     * slashes or dots fails to parse. The path can therefore only name <share>/<image>.jpg under
     * the share root, and a missing file throws FileNotFoundException.
     */
    public byte[] readShareImage(
            @NonNull String shareId,
            @NonNull String imageId
    ) throws IOException {
        if (
                !Objects.equals(UUID.fromString(imageId).toString(), imageId) ||
                        !Objects.equals(UUID.fromString(shareId).toString(), shareId)
        ) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        var shareDirectory = new File(
                getShareDirectory(),
                shareId
        );
        var sharedImage = new File(
                shareDirectory,
                imageId + ".jpg"
        );

        try (
                var inputStream = new FileInputStream(sharedImage)
        ) {
            // The buffer is sized from the file length, and a file longer than Integer.MAX_VALUE
            // bytes can't fit one array, so it fails up front.
            long length = sharedImage.length();

            if (length > Integer.MAX_VALUE) {
                throw new OutOfMemoryError("File " + sharedImage + " is too big (" + length + " bytes) to fit in memory.");
            }

            int size = (int) length;
            byte[] bytes = new byte[size];
            int remaining = size;
            int offset = 0;

            // read may return fewer bytes than asked, so the loop advances offset until the buffer
            // is full or the stream ends.
            while (remaining > 0) {
                int read = inputStream.read(bytes, offset, remaining);

                if (read < 0) {
                    break;
                }

                remaining -= read;
                offset += read;
            }

            // If the file shrank after its length was read, only the bytes actually read are
            // returned: length 1000 with 800 read gives an 800-byte array.
            if (remaining > 0) {
                return Arrays.copyOf(bytes, offset);
            }

            // The file may have grown since its length was read.
            int extraByte = inputStream.read();

            if (extraByte == -1) {
                return bytes;
            }

            // Bytes past the expected length are gathered here and appended after the first size
            // bytes; a negative total means the combined length overflowed int.
            var overflow = new ByteArrayOutputStream(8193);
            overflow.write(extraByte);
            ByteStreamsKt.copyTo(inputStream, overflow, DEFAULT_BUFFER_SIZE);

            int totalSize = overflow.size() + size;

            if (totalSize < 0) {
                throw new OutOfMemoryError("File " + sharedImage + " is too big to fit in memory.");
            }

            byte[] overflowBytes = overflow.toByteArray();
            bytes = Arrays.copyOf(bytes, totalSize);
            System.arraycopy(overflowBytes, 0, bytes, size, overflow.size());

            return bytes;
        }
    }

    /**
     * Writes picker results to the named private preferences: the paths as a string set, with
     * duplicates collapsed, plus an optional error code and message. A null argument leaves its
     * key as it was instead of clearing it, and apply saves to disk asynchronously.
     */
    public void saveResult(ArrayList<String> traversedDirectories, String errorCode, String errorMessage) {
        SharedPreferences.Editor editor = context.getSharedPreferences("flutter_image_picker_shared_preference", Context.MODE_PRIVATE).edit();

        if (traversedDirectories != null) {
            editor.putStringSet("flutter_image_picker_image_path", new HashSet<>(traversedDirectories));
        }
        if (errorCode != null) {
            editor.putString("flutter_image_picker_error_code", errorCode);
        }
        if (errorMessage != null) {
            editor.putString("flutter_image_picker_error_message", errorMessage);
        }

        editor.apply();
    }

    /**
     * Returns the path of a downscaled, re-encoded copy, or the original path when the bounds
     * can't be read, when no bound is given and quality is at least 100, or when the sampled
     * decode returns null. Bounds are read without decoding pixels. The target keeps the aspect
     * ratio, and a power-of-two sample size shrinks the decode before writeScaledBitmap scales to
     * the exact size.
     */
    public String resizeImage(
            String path,
            Double maxWidth,
            Double maxHeight,
            int quality
    ) {
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, dbo);

        float distortedWidth = dbo.outWidth;
        float distortedHeight = dbo.outHeight;
        a.a_2.d("width", distortedWidth);
        a.a_2.d("height", distortedHeight);

        // inJustDecodeBounds leaves outWidth and outHeight at -1 when the file can't be decoded as
        // an image.
        if (distortedWidth == -1 || distortedHeight == -1) {
            return path;
        }

        if (maxWidth == null && maxHeight == null && quality >= 100) {
            return path;
        }
        try {
            String[] pathParts = path.split("/");
            String imageName = pathParts[pathParts.length - 1];

            double originalWidth = distortedWidth;
            double originalHeight = distortedHeight;
            double horizontalRatio = originalWidth / originalHeight;

            // Each bound is rounded and never exceeds the original side: 4000x3000 with maxWidth
            // 1000.4 gives a width of 1000 and, before the ratio step, a height of 3000.
            double downscaledWidth = maxWidth != null ? Math.min(originalWidth, Math.round(maxWidth)) : originalWidth;
            double downscaledHeight = maxHeight != null ? Math.min(originalHeight, Math.round(maxHeight)) : originalHeight;
            boolean shouldDownscaleWidth = maxWidth != null && maxWidth < originalWidth;
            boolean shouldDownscaleHeight = maxHeight != null && maxHeight < originalHeight;

            if (shouldDownscaleWidth || shouldDownscaleHeight) {
                // Keep the aspect ratio, shrinking whichever side would exceed its bound.
                double widthForHeight = downscaledHeight * horizontalRatio;
                double heightForWidth = downscaledWidth / horizontalRatio;

                // Continuing 4000x3000 with maxWidth 1000: the ratio is 1.333, and heightForWidth
                // of 750 is not above 3000, so the height becomes 750. With only maxHeight 600,
                // heightForWidth of 3000 exceeds 600, so the width becomes 800.
                if (heightForWidth > downscaledHeight) {
                    downscaledWidth = Math.round(widthForHeight);
                } else {
                    downscaledHeight = Math.round(heightForWidth);
                }
            }

            float downscaledWidthFloat = (float) downscaledWidth;
            float downscaledHeightFloat = (float) downscaledHeight;
            a.a_2.d("width", downscaledWidthFloat);
            a.a_2.d("height", downscaledHeightFloat);

            BitmapFactory.Options options = new BitmapFactory.Options();
            int requestedWidth = (int) downscaledWidthFloat;
            int requestedHeight = (int) downscaledHeightFloat;
            int inSampleSize = 1;

            // For 4000x3000 to 1000x750, the halves are 2000 and 1500. The sample size goes 1 to 2
            // (1500 and 2000 fit), then 2 to 4 (750 and 1000 still fit), and stops at 4 because
            // 375 is below 750, so the decode gives 1000x750.
            if (dbo.outHeight > requestedHeight || dbo.outWidth > requestedWidth) {
                int halfHeight = dbo.outHeight / 2;
                int halfWidth = dbo.outWidth / 2;

                while (halfHeight / inSampleSize >= requestedHeight && halfWidth / inSampleSize >= requestedWidth) {
                    inSampleSize *= 2;
                }
            }

            options.inSampleSize = inSampleSize;

            Bitmap bmp = BitmapFactory.decodeFile(path, options);

            if (bmp == null) {
                return path;
            }

            // Create the scaled bitmap.
            File imageFile = writeScaledBitmap(
                    bmp,
                    (double) downscaledWidthFloat,
                    (double) downscaledHeightFloat,
                    quality,
                    imageName
            );

            try {
                D.m_2.i(new N.h_2(path), new N.h_2(imageFile.getPath()));
            } catch (Exception metadataError) {
                // Metadata preservation is best-effort.
                Log.e("ImageResizer", "Error preserving Exif data on selected image: " + metadataError);
            }

            return imageFile.getPath();

        } catch (IOException e) {
            // An IOException from writing the scaled file is rethrown unchecked, so callers see a
            // RuntimeException wrapping it.
            throw new RuntimeException(e);
        }

    }

    /**
     * Scales the bitmap to exactly the given integer width and height, without regard to aspect
     * ratio, and writes it to scaled_<name> in the cache dir, replacing any earlier file of that
     * name. Bitmaps with alpha are encoded as PNG, which ignores the quality value; all others are
     * encoded as JPEG at that quality.
     */
    public File writeScaledBitmap(
            Bitmap scaledBmp,
            Double maxWidth,
            Double maxHeight,
            int quality,
            String outputImageName
    ) throws IOException {
        scaledBmp = Bitmap.createScaledBitmap(scaledBmp, maxWidth.intValue(), maxHeight.intValue(), false);

        // The leading slash does no harm, because File(parent, child) still places the name under
        // the cache dir.
        String scaledImageName = "/scaled_" + outputImageName;

        // Save the resulting image to disk
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final boolean containsTransparency = scaledBmp.hasAlpha();
        if (containsTransparency) {
            Log.d(
                    "ImageResizer",
                    "image_picker: compressing is not supported for type PNG. Returning the image with original quality"
            );
        }
        scaledBmp.compress(containsTransparency ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, bytes);

        File imageFile = new File(context.getCacheDir(), scaledImageName);
        if (!imageFile.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            imageFile.getParentFile().mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(bytes.toByteArray());
        }
        return imageFile;
    }

    /**
     * Picks between two adapter factories by the level read from y.a. Level 31 (S) and up takes
     * the first branch, as does level 28 (P) and up when the context is non-null and reports the
     * TV screen feature; every other case takes the second.
     */
    @Override
    public g0.j_2 r(g0.h_2 configuration) throws IOException {
        int sdkInt = y.a;

        // Asynchronous adapters from API 31, and from API 28 on Amazon TV devices.
        if (
                sdkInt >= Build.VERSION_CODES.M &&
                        (sdkInt >= Build.VERSION_CODES.S ||
                                (context != null &&
                                        sdkInt >= Build.VERSION_CODES.P &&
                                        context.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")))
        ) {
            int trackType = I_2.g(configuration.c.m);
            T.a_2.p("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + y.B(trackType));
            return new e0.d(trackType).r(configuration);
        }

        return new d1.l_2(8).r(configuration);
    }

    /**
     * Decodes a file under size limits and returns a bitmap mirrored and rotated according to the
     * value c() returns. It throws IllegalArgumentException when the bounds are unreadable or over
     * MAX_IMAGE_PIXELS, or when the sampled decode fails.
     */
    public static Bitmap loadOrientedBitmap(
            @NonNull File imageFile
    ) throws IOException {
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), bounds);

        if (
                bounds.outWidth <= 0 ||
                        bounds.outHeight <= 0 ||
                        (long) bounds.outWidth * bounds.outHeight > MAX_IMAGE_PIXELS
        ) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        var decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;

        // For 6000x4000: 6000 and then 3000 are above 2048, and 1500 is not, so the sample size
        // ends at 4 and the decode is 1500x1000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / decodeOptions.inSampleSize > MAX_IMAGE_DIMENSION) {
            decodeOptions.inSampleSize *= 2;
        }

        var unoriented = BitmapFactory.decodeFile(
                imageFile.getPath(),
                decodeOptions
        );

        if (unoriented == null) {
            throw new IllegalArgumentException("Required value was null.");
        }

        var oriented = new N.h_2(imageFile);

        var matrix = new Matrix();

        // Mirrored EXIF orientations: flip horizontal, flip vertical, transpose, transverse.
        switch (oriented.c()) {
            // Values 2, 4, 5 and 7 get a horizontal mirror first, and postRotate appends the
            // rotation after it, so mirroring happens before turning.
            case 2, 4, 5, 7 ->
                    matrix.postScale(-1, 1);
        }

        // Values 6 and 7 turn 90 degrees, 3 and 4 turn 180, 5 and 8 turn 270, and anything else
        // turns 0; so 7 means mirror then 90, and 5 means mirror then 270.
        matrix.postRotate(
                switch (oriented.c()) {
                    default ->
                            0;
                    case 6, 7 ->
                            90;
                    case 3, 4 ->
                            180;
                    case 5, 8 ->
                            270;
                }
        );

        var orientedBitmap = Bitmap.createBitmap(
                unoriented,
                0,
                0,
                unoriented.getWidth(),
                unoriented.getHeight(),
                matrix,
                true
        );

        // createBitmap may hand back the same bitmap when the matrix changes nothing, so the
        // source is recycled only when a new bitmap was made.
        if (orientedBitmap != unoriented) {
            unoriented.recycle();
        }

        return orientedBitmap;
    }

    /**
     * Converts a JSONObject into a map that follows the order of keys(), recursing into nested
     * objects and turning arrays into lists of maps. JSONObject.NULL becomes Java null, and other
     * values stay as get returned them. Every array element must be an object, since getJSONObject
     * throws JSONException for anything else.
     */
    public static LinkedHashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        var map = new LinkedHashMap<String, Object>();
        var keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            var value = json.get(key);

            if (value instanceof JSONObject jsonObject) {
                value = jsonToMap(jsonObject);
            } else if (value instanceof JSONArray array) {
                var list = new ArrayList<Map<String, Object>>(array.length());

                for (var index = 0; index < array.length(); ++index) {
                    list.add(jsonToMap(array.getJSONObject(index)));
                }

                value = list;
            } else if (value == JSONObject.NULL) {
                value = null;
            }

            map.put(key, value);
        }

        return map;
    }
}
