package org.mp.mpvideo.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.opencv.samples.facedetect.Luma;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor's native recogniser, which can't be had here: an ID card is found in
 * a box when its luma contrast (max - min) is >= 64 and its clarity (mean horizontal luma step)
 * is >= thresh; it is the portrait side when the right third is darker than half the rest.
 * A face is found when the middle third of the box (both axes) has contrast >= 64.
 */
public class FaceIDDetector {
    private static final int MIN_CONTRAST = 64;
    private static final AtomicLong handles = new AtomicLong();

    /** A new non-zero handle; the engine has no key or expiry. */
    public static long nativeInitEngine(int p1, int p2, int p3) {
        return handles.incrementAndGet();
    }

    public static int nativeUnitEngine(long handle) {
        return 0;
    }

    public static int nativeIDDetection(long handle, byte[] data, int width, int height, int format, float thresh,
                                        int left, int top, int right, int bottom, int[] rectCoords) {
        Luma y = Luma.ofNv21(data, width, height);
        return y != null && idCard(y, left, top, right, bottom, thresh, false, rectCoords) ? 0 : -1;
    }

    public static int nativeFaceDetection(long handle, byte[] data, int width, int height, int format,
                                          int left, int top, int right, int bottom, int[] rectCoords) {
        Luma y = Luma.ofNv21(data, width, height);
        if (y == null) return -1;
        int[] f = faceRegion(y, left, top, right, bottom);
        Luma.fill(rectCoords, f);
        return hasFace(y, f) ? 0 : -1;
    }

    public static int nativeIDDetectionStream(long handle, byte[] data, int length, String outPath, float thresh,
                                              int needPortrait, int[] results) {
        Luma y = Luma.ofJpeg(data, length);
        if (y == null) return -1;
        return save(y, idCard(y, 0, 0, y.width, y.height, thresh, needPortrait == 1, results), outPath);
    }

    public static int nativeFaceDetectionStream(long handle, byte[] data, int length, int mode, String outPath) {
        Luma y = Luma.ofJpeg(data, length);
        if (y == null) return -1;
        return save(y, hasFace(y, faceRegion(y, 0, 0, 0, 0)), outPath);
    }

    /** Re-encodes a JPEG to outPath at quality 90: 0 on success, -1 otherwise. */
    public static int MPFileCompress(byte[] data, int length, String outPath) {
        if (data == null || length <= 0) return -1;
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, Math.min(length, data.length));
        return Luma.saveJpeg(bm, outPath) ? 0 : -1;
    }

    /** Fills out with {portrait, mean, clarity, l, t, r, b} and tells whether a card is found. */
    private static boolean idCard(Luma y, int l, int t, int r, int b, float thresh, boolean needPortrait, int[] out) {
        int[] c = y.clamp(l, t, r, b);
        boolean portrait = y.portrait(l, t, r, b);
        int clarity = y.clarity(l, t, r, b);
        Luma.fill(out, portrait ? 1 : 0, y.mean(l, t, r, b), clarity, c[0], c[1], c[2], c[3]);
        return y.contrast(l, t, r, b) >= MIN_CONTRAST && clarity >= thresh && (!needPortrait || portrait);
    }

    /** Middle third of the clamped box on both axes; an all-zero box means the whole frame. */
    private static int[] faceRegion(Luma y, int l, int t, int r, int b) {
        if (l == 0 && t == 0 && r == 0 && b == 0) {
            r = y.width;
            b = y.height;
        }
        int[] c = y.clamp(l, t, r, b);
        int w = Math.max(0, c[2] - c[0]), h = Math.max(0, c[3] - c[1]);
        return new int[] {c[0] + w / 3, c[1] + h / 3, c[0] + 2 * w / 3, c[1] + 2 * h / 3};
    }

    private static boolean hasFace(Luma y, int[] f) {
        return y.contrast(f[0], f[1], f[2], f[3]) >= MIN_CONTRAST;
    }

    /** When found and outPath is given, writes the whole image there; 0 if found, else -1. */
    private static int save(Luma y, boolean found, String outPath) {
        if (found && outPath != null && !outPath.isEmpty()) y.writeJpeg(outPath, 0, 0, y.width, y.height);
        return found ? 0 : -1;
    }
}
