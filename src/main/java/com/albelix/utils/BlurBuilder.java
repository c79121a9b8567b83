/*
 * Produces a small blurred copy of a bitmap: blur shrinks the image to a quarter of each side,
 * then runs boxBlur twice over its packed ARGB pixels, first along each row and then along each
 * column, and writes the result into the shrunken copy. A null image gives null.
 */
package com.albelix.utils;

import android.content.Context;
import android.graphics.Bitmap;

/** A blurred, smaller copy of a picture, for a background that the view stretches again. */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.25f;
    private static final int BLUR_RADIUS = 3;

    public static Bitmap blur(Context context, Bitmap image) {
        if (image == null) {
            return null;
        }
        // Each side is at least 1 pixel: a 1x1 image gives round(0.25) = 0, which is raised to 1,
        // and a 10-pixel side gives round(2.5) = 3.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        // The copy is mutable and ARGB_8888, so setPixels can write back and every pixel packs
        // alpha, red, green and blue in 8 bits each, as boxBlur expects.
        Bitmap output = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows come first, with pixels 1 apart and rows width apart, then columns, with pixels
        // width apart and columns 1 apart, so the second pass blurs the already blurred rows.
        boxBlur(pixels, width, height, 1, width);
        boxBlur(pixels, height, width, width, 1);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /** Averages each pixel with its neighbours along one direction (step), line by line. */
    private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStep) {
        // Each line is copied out first so every average reads unblurred neighbours rather than
        // values this pass has already written back.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[l * lineStep + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends and n counts what it covers: at i = 0 with
                // radius 3 it averages pixels 0 to 3, so n = 4.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++, n++) {
                    a += line[k] >>> 24;
                    r += (line[k] >> 16) & 0xFF;
                    g += (line[k] >> 8) & 0xFF;
                    b += line[k] & 0xFF;
                }
                pixels[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
