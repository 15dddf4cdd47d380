// Stand-in for GPUImage (the served one needs OpenGL ES 2.0): the contrast filter, on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * Scales each colour channel's distance from mid-grey by the contrast.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    protected int[] apply(int[] argb, int width, int height) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = toByte((i / 255.0 - 0.5) * contrast + 0.5);
        }
        return applyTable(argb, table);
    }
}
