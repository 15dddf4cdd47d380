package com.talmeno;

import android.util.Pair;

/**
 * Reads a camera preview frame for the heart-rate measurement.
 */
public class ImageProcessing {

    /**
     * Decodes an NV21 frame (a full-size Y plane followed by interleaved V and U at half size) to
     * RGB with the BT.601 integer formulas and returns the average red (0-255) as first and the
     * average brightness, the Y (luma) value (0-255), as second.
     */
    public static Pair<Float, Float> decodeYUV420SPtoRedAvg(byte[] nv21, int height, int width) {
        int frameSize = width * height;
        // Long sums cannot overflow: 255 per pixel would pass the int range above about 8.4
        // million pixels.
        long redSum = 0;
        long brightnessSum = 0;

        for (int j = 0, yp = 0; j < height; j++) {
            // One chroma row serves two image rows, hence j >> 1. Each chroma row holds width
            // bytes of V,U pairs.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int luma = 0xff & nv21[yp];
                int y = luma - 16;
                if (y < 0)
                    y = 0;
                // A V,U pair is read on even columns only; the odd column next to it reuses the
                // same pair.
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                // Fixed point with 10 fraction bits. The cap 262143 is 2^18 - 1, so r >> 10 never
                // exceeds 255. For example, luma 235 with v 0 gives 1192 * 219 = 261048, and
                // 261048 >> 10 = 254.
                int r = 1192 * y + 1634 * v;
                if (r < 0)
                    r = 0;
                else if (r > 262143)
                    r = 262143;

                redSum += r >> 10;
                // Brightness sums the raw luma, so values below 16 count as they are, unlike the
                // clamped y.
                brightnessSum += luma;
            }
        }
        // A frame with zero width or height gives 0f / 0, which is NaN for both averages.
        return new Pair<>((float) redSum / frameSize, (float) brightnessSum / frameSize);
    }
}
