package org.opencv.samples.facedetect;

/**
 * Stand-in for the vendor's native recogniser, which can't be had here: a side of the box is an
 * edge when the mean luma of the 4-pixel band just inside it and the 4-pixel band just outside
 * it differ by >= 32. Found (0) only when all four sides are edges.
 */
public class DetectionBankCard {
    private static final int BAND = 4;
    private static final int MIN_STEP = 32;

    /** NV21 frame; rectCoords[0] in: outImage's usable size, out: bytes written; [1..4] top, bottom, left, right. */
    public static int nativeEdgeDetect(byte[] data, int length, int format, int width, int height,
                                       int left, int top, int right, int bottom, byte[] outImage, int[] rectCoords) {
        Luma y = length < width * height ? null : Luma.ofNv21(data, width, height);
        if (y == null) {
            Luma.fill(rectCoords, 0, 0, 0, 0, 0);
            return -1;
        }
        int[] c = y.clamp(left, top, right, bottom);
        int l = c[0], t = c[1], r = c[2], b = c[3];
        int topEdge = edge(y.mean(l, t, r, t + BAND), y.mean(l, t - BAND, r, t));
        int bottomEdge = edge(y.mean(l, b - BAND, r, b), y.mean(l, b, r, b + BAND));
        int leftEdge = edge(y.mean(l, t, l + BAND, b), y.mean(l - BAND, t, l, b));
        int rightEdge = edge(y.mean(r - BAND, t, r, b), y.mean(r, t, r + BAND, b));
        int written = copy(y, c, outImage, rectCoords[0]);
        Luma.fill(rectCoords, written, topEdge, bottomEdge, leftEdge, rightEdge);
        return topEdge + bottomEdge + leftEdge + rightEdge == 4 ? 0 : -1;
    }

    private static int edge(int inside, int outside) {
        return Math.abs(inside - outside) >= MIN_STEP ? 1 : 0;
    }

    /** Copies the box's luma rows into out, up to min(max, out.length) bytes; returns the count. */
    private static int copy(Luma y, int[] c, byte[] out, int max) {
        int cap = Math.min(max, out.length);
        int n = 0;
        for (int row = c[1]; row < c[3]; row++)
            for (int x = c[0]; x < c[2] && n < cap; x++) out[n++] = (byte) y.luma[row * y.width + x];
        return n;
    }
}
