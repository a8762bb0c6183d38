/*
 * Makes a blurred copy of a bitmap: blurBitmap scales it down, then runs boxBlur along rows into a
 * scratch array and back along columns, three times over, and writes the pixels into a new mutable
 * ARGB_8888 bitmap. The input bitmap is left unchanged.
 */
package com.minonix.iportal.util.bulr;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap for a header background: the picture is shrunk and box-blurred three times
 * (close to a gaussian blur), so even a small radius gives a soft result.
 */
public class UtilBitmap {

    private static final float BITMAP_SCALE = 0.4f;

    public static Bitmap blurBitmap(Context context, Bitmap image, float blurRadius) {
        if (image == null) {
            return null;
        }
        // With the 0.4 scale, a 1000×500 picture becomes 400×200; Math.max keeps tiny inputs at
        // least 1 pixel wide and high.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        Bitmap out = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is in pixels of the shrunken image, rounded and at least 1, so 2.6 gives 3.
        int radius = Math.max(1, Math.round(blurRadius));
        int[] pixels = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, width, height, radius, true);
            boxBlur(tmp, pixels, width, height, radius, false);
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /** one box-blur pass along rows (horizontal) or columns, from src into dst */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts what is left: with r = 3, pixel
                // 0 averages pixels 0 to 3, so n = 4. Each channel is averaged separately, and >>>
                // keeps alpha unsigned.
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = horizontal ? src[line * w + k] : src[k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int v = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    dst[line * w + i] = v;
                } else {
                    dst[i * w + line] = v;
                }
            }
        }
    }
}
