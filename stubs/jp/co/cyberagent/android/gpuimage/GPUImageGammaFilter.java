// Stand-in for GPUImage (the served one needs OpenGL ES 2.0): the gamma filter, on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * Raises each colour channel, as a fraction of full, to the power gamma.
 */
public class GPUImageGammaFilter extends GPUImageFilter {

    private final float gamma;

    public GPUImageGammaFilter(float gamma) {
        this.gamma = gamma;
    }

    @Override
    protected int[] apply(int[] argb, int width, int height) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = toByte(Math.pow(i / 255.0, gamma));
        }
        return applyTable(argb, table);
    }
}
