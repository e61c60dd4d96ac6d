package org.opencv.samples.facedetect;

import android.content.Context;

/**
 * Stand-in for the vendor's native recogniser, which can't be had here: the side seen is the
 * portrait side (1) when the box's right third is darker than half its left two thirds, else the
 * back (-1). Checks: integrity = contrast >= 64, illumination = mean in 60..220, distinct =
 * clarity >= 8, resolution = shorter box side >= 240, geometric = box wider than tall.
 */
public class IDCardQuality {
    private static volatile boolean started;

    public static int nativeInitEngine() {
        started = true;
        return 0;
    }

    public static int nativeFreeEngine() {
        started = false;
        return 0;
    }

    /** NV21 frame; top/bottom run along the frame's width, left/right along its height. */
    public static int nativeIDCardQuality(String outPath, byte[] data, int length, int format, int side, int width,
                                          int height, int left, int top, int right, int bottom, int[] resultQuality) {
        if (!started) return -2;
        Luma y = Luma.ofNv21(data, width, height);
        return y == null ? -1 : evaluate(y, top, left, bottom, right, side, outPath, resultQuality);
    }

    /** The same evaluation on the JPEG file at inPath, box = whole image. */
    public static int nativeIDCardQualityF(String inPath, String outPath, int side, int[] resultQuality) {
        if (!started) return -2;
        Luma y = Luma.ofFile(inPath);
        return y == null ? -1 : evaluate(y, 0, 0, y.width, y.height, side, outPath, resultQuality);
    }

    /** Licence check. No licence or key exists here, so this stand-in always refuses. */
    public static int authority(String licencePath, Context context) {
        return -1;
    }

    private static int evaluate(Luma y, int l, int t, int r, int b, int side, String outPath, int[] q) {
        int[] c = y.clamp(l, t, r, b);
        int w = c[2] - c[0], h = c[3] - c[1];
        if (w <= 0 || h <= 0) return -1;
        if ((y.portrait(l, t, r, b) ? 1 : -1) != side) return -1;
        int mean = y.mean(l, t, r, b);
        Luma.fill(q,
                y.contrast(l, t, r, b) >= 64 ? 0 : -1,
                mean >= 60 && mean <= 220 ? 1 : -1,
                y.clarity(l, t, r, b) >= 8 ? 1 : -1,
                Math.min(w, h) >= 240 ? 0 : -1,
                w > h ? 0 : -1);
        y.writeJpeg(outPath, l, t, r, b);
        return 0;
    }
}
