// Stand-in for GPUImage (the served one needs OpenGL ES 2.0): the base filter, on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * Passes the pixels through unchanged.
 */
public class GPUImageFilter {

    /** Filters ARGB pixels, row by row; the array may be changed and returned. */
    protected int[] apply(int[] argb, int width, int height) {
        return argb;
    }

    /** Applies a 256-entry table to the red, green and blue of each pixel, keeping alpha. */
    static int[] applyTable(int[] argb, int[] table) {
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            argb[i] = (p & 0xff000000) | (table[(p >> 16) & 0xff] << 16) | (table[(p >> 8) & 0xff] << 8) | table[p & 0xff];
        }
        return argb;
    }

    static int toByte(double value) {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }
}
