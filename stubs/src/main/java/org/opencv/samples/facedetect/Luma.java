package org.opencv.samples.facedetect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in helper for the vendor's native image code, which can't be had here: the luma
 * (brightness 0..255) of a frame, and simple figures over a box (left, top, right, bottom),
 * which is clamped to the frame; an empty box gives zero figures.
 */
public final class Luma {
    public final int[] luma;
    public final int width;
    public final int height;

    private Luma(int[] luma, int width, int height) {
        this.luma = luma;
        this.width = width;
        this.height = height;
    }

    /** Luma plane of an NV21 frame (its first width*height bytes); null if data is too short. */
    public static Luma ofNv21(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) return null;
        int[] y = new int[width * height];
        for (int i = 0; i < y.length; i++) y[i] = data[i] & 0xff;
        return new Luma(y, width, height);
    }

    /** Luma of a JPEG held in the first length bytes of data; null if it doesn't decode. */
    public static Luma ofJpeg(byte[] data, int length) {
        if (data == null || length <= 0) return null;
        return ofBitmap(BitmapFactory.decodeByteArray(data, 0, Math.min(length, data.length)));
    }

    /** Luma of the image file at path; null if it is missing or doesn't decode. */
    public static Luma ofFile(String path) {
        if (path == null || path.isEmpty()) return null;
        return ofBitmap(BitmapFactory.decodeFile(path));
    }

    private static Luma ofBitmap(Bitmap bm) {
        if (bm == null || bm.getWidth() <= 0 || bm.getHeight() <= 0) return null;
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
        }
        return new Luma(px, w, h);
    }

    /** The box clamped to the frame, as {left, top, right, bottom}. */
    public int[] clamp(int l, int t, int r, int b) {
        return new int[] {fit(l, width), fit(t, height), fit(r, width), fit(b, height)};
    }

    private static int fit(int v, int max) {
        return Math.max(0, Math.min(v, max));
    }

    private static boolean empty(int[] c) {
        return c[2] <= c[0] || c[3] <= c[1];
    }

    /** Mean luma over the box. */
    public int mean(int l, int t, int r, int b) {
        int[] c = clamp(l, t, r, b);
        if (empty(c)) return 0;
        long sum = 0;
        for (int y = c[1]; y < c[3]; y++)
            for (int x = c[0]; x < c[2]; x++) sum += luma[y * width + x];
        return (int) (sum / ((long) (c[2] - c[0]) * (c[3] - c[1])));
    }

    /** Brightest minus darkest luma in the box. */
    public int contrast(int l, int t, int r, int b) {
        int[] c = clamp(l, t, r, b);
        if (empty(c)) return 0;
        int min = 255, max = 0;
        for (int y = c[1]; y < c[3]; y++)
            for (int x = c[0]; x < c[2]; x++) {
                int v = luma[y * width + x];
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        return max - min;
    }

    /** Mean of |Y(x+1,y) - Y(x,y)| over neighbouring pairs inside the box. */
    public int clarity(int l, int t, int r, int b) {
        int[] c = clamp(l, t, r, b);
        if (c[2] - c[0] < 2 || empty(c)) return 0;
        long sum = 0;
        for (int y = c[1]; y < c[3]; y++)
            for (int x = c[0]; x < c[2] - 1; x++) sum += Math.abs(luma[y * width + x + 1] - luma[y * width + x]);
        return (int) (sum / ((long) (c[2] - c[0] - 1) * (c[3] - c[1])));
    }

    /** True when the right third of the box is darker than half the left two thirds (an ID photo). */
    public boolean portrait(int l, int t, int r, int b) {
        int[] c = clamp(l, t, r, b);
        if (empty(c)) return false;
        int split = c[0] + 2 * (c[2] - c[0]) / 3;
        return 2 * mean(split, c[1], c[2], c[3]) < mean(c[0], c[1], split, c[3]);
    }

    /** Writes the box as a grey JPEG (quality 90) to path; false on failure or empty path. */
    public boolean writeJpeg(String path, int l, int t, int r, int b) {
        int[] c = clamp(l, t, r, b);
        if (path == null || path.isEmpty() || empty(c)) return false;
        int w = c[2] - c[0], h = c[3] - c[1];
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = luma[(c[1] + y) * width + c[0] + x];
                colors[y * w + x] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        return saveJpeg(Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888), path);
    }

    /** Writes bm to path as JPEG quality 90; false on failure or empty path. */
    public static boolean saveJpeg(Bitmap bm, String path) {
        if (bm == null || path == null || path.isEmpty()) return false;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies values into out as far as it reaches. */
    public static void fill(int[] out, int... values) {
        System.arraycopy(values, 0, out, 0, Math.min(out.length, values.length));
    }
}
