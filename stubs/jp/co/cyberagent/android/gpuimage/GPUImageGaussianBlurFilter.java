// Stand-in for GPUImage (the served one needs OpenGL ES 2.0): the Gaussian blur, on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * A separable 9-tap Gaussian blur whose taps lie blurSize pixels apart, sampled between pixels by
 * linear interpolation.
 */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {

    private static final int RADIUS = 4;

    private final float blurSize;
    private final double[] weights = new double[2 * RADIUS + 1];

    public GPUImageGaussianBlurFilter(float blurSize) {
        this.blurSize = blurSize;
        double sigma = RADIUS / 2.0;
        double sum = 0;
        for (int k = -RADIUS; k <= RADIUS; k++) {
            weights[k + RADIUS] = Math.exp(-k * k / (2 * sigma * sigma));
            sum += weights[k + RADIUS];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
    }

    @Override
    protected int[] apply(int[] argb, int width, int height) {
        return pass(pass(argb, width, height, true), width, height, false);
    }

    private int[] pass(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        int length = horizontal ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = horizontal ? x : y;
                double[] sum = new double[4];
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    double position = at + k * blurSize;
                    int before = (int) Math.floor(position);
                    double fraction = position - before;
                    int p0 = in[index(Math.max(0, Math.min(length - 1, before)), x, y, width, horizontal)];
                    int p1 = in[index(Math.max(0, Math.min(length - 1, before + 1)), x, y, width, horizontal)];
                    for (int c = 0; c < 4; c++) {
                        int shift = 24 - 8 * c;
                        sum[c] += weights[k + RADIUS] * ((1 - fraction) * ((p0 >>> shift) & 0xff) + fraction * ((p1 >>> shift) & 0xff));
                    }
                }
                out[y * width + x] = (toByte(sum[0] / 255) << 24) | (toByte(sum[1] / 255) << 16)
                        | (toByte(sum[2] / 255) << 8) | toByte(sum[3] / 255);
            }
        }
        return out;
    }

    private static int index(int along, int x, int y, int width, boolean horizontal) {
        return horizontal ? y * width + along : along * width + x;
    }
}
