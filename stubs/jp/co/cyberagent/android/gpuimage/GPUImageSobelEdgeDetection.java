// Stand-in for GPUImage (the served one needs OpenGL ES 2.0): Sobel edges, on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * Turns the image to luminance, then writes each pixel's Sobel gradient magnitude as opaque grey.
 */
public class GPUImageSobelEdgeDetection extends GPUImageFilter {

    @Override
    protected int[] apply(int[] argb, int width, int height) {
        int[] luminance = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            luminance[i] = toByte((0.2125 * ((p >> 16) & 0xff) + 0.7154 * ((p >> 8) & 0xff) + 0.0721 * (p & 0xff)) / 255);
        }
        int[] out = new int[argb.length];
        for (int y = 0; y < height; y++) {
            int up = Math.max(y - 1, 0) * width;
            int row = y * width;
            int down = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0);
                int right = Math.min(x + 1, width - 1);
                int horizontal = luminance[up + right] + 2 * luminance[row + right] + luminance[down + right]
                        - luminance[up + left] - 2 * luminance[row + left] - luminance[down + left];
                int vertical = luminance[down + left] + 2 * luminance[down + x] + luminance[down + right]
                        - luminance[up + left] - 2 * luminance[up + x] - luminance[up + right];
                int grey = toByte(Math.hypot(horizontal, vertical) / 255);
                out[row + x] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
            }
        }
        return out;
    }
}
