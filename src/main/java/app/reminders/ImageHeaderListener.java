/*
 * Runs as ImageDecoder reads an image's header, before any pixels are decoded. It rejects sizes it
 * won't decode and picks a power-of-two sample size for the decode that follows.
 */
package app.reminders;

import android.graphics.ImageDecoder;

import image.share.ImageShareHandler;

/**
 * Applies the limits of ImageShareHandler.loadOrientedBitmap on the ImageDecoder path: the size must
 * be readable and at most MAX_IMAGE_PIXELS, and the sample size doubles until the longest side fits
 * MAX_IMAGE_DIMENSION. The software allocator keeps the bitmap compressible.
 */
public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();

        // The long product keeps a large width times height from overflowing int before the
        // comparison.
        if (width <= 0 || height <= 0 || (long) width * height > ImageShareHandler.MAX_IMAGE_PIXELS) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        int sampleSize = 1;

        // With a limit of 2048 and a 4100-pixel side, both 4100 and 2050 are over it, so the size
        // stops at 4 and 1025 pixels are decoded.
        while (Math.max(width, height) / sampleSize > ImageShareHandler.MAX_IMAGE_DIMENSION) {
            sampleSize *= 2;
        }

        decoder.setTargetSampleSize(sampleSize);
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
