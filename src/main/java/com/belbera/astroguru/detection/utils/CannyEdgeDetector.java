/*
 * Detects edges in a Bitmap with the Canny steps and returns an ARGB pixel array of opaque white
 * edges on opaque black. process drives the pipeline over shared buffers: luma goes into data, an
 * optional histogram remap follows, Gaussian smoothing fills xConv and yConv, derivative filtering
 * fills xGradient and yGradient, and non-maximum suppression fills magnitude. Hysteresis then
 * rewrites data as an edge map, which toBinary turns into colours. setSourceImage must be called
 * before process, and the thresholds and kernel settings are read on each call. All per-image
 * state lives in fields, so calls on one instance must not overlap.
 */
package com.belbera.astroguru.detection.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

public class CannyEdgeDetector {
    /**
     * Both thresholds are in gradient-length units; process multiplies them by 100 to match the
     * integer scale of magnitude, so the defaults become 250 and 750.
     */
    private float lowThreshold = 2.5f;
    private float highThreshold = 7.5f;
    /**
     * Sigma of the Gaussian; its setter rejects values below 0.1.
     */
    private float gaussianKernelRadius = 2.0f;
    /**
     * Upper bound on kernel taps per side; computeGradients stops earlier once the Gaussian falls
     * to 0.005 or less.
     */
    private int gaussianKernelWidth = 16;
    private boolean contrastNormalized = false;
    private float[] xConv;
    private float[] yConv;
    private float[] xGradient;
    private float[] yGradient;
    private int imageWidth;
    private int imageHeight;
    /**
     * Holds luma in the first stages, then the hysteresis edge map, then the ARGB result that
     * process returns.
     */
    private int[] data;
    /**
     * Suppressed gradient length times 100, capped at 100000, with zero for non-maxima and for the
     * unprocessed border.
     */
    private int[] magnitude;
    private Bitmap sourceImage;
    private void allocateBuffers() {
        // Buffers are reused while the pixel count stays the same, and are cleared so pixels the
        // passes below never write hold zero as in fresh buffers.
        if (data == null || imageWidth * imageHeight != data.length) {
            data = new int[imageWidth * imageHeight];
            magnitude = new int[imageWidth * imageHeight];

            xConv = new float[imageWidth * imageHeight];
            yConv = new float[imageWidth * imageHeight];
            xGradient = new float[imageWidth * imageHeight];
            yGradient = new float[imageWidth * imageHeight];
        } else {
            Arrays.fill(magnitude, 0);
            Arrays.fill(xConv, 0f);
            Arrays.fill(yConv, 0f);
            Arrays.fill(xGradient, 0f);
            Arrays.fill(yGradient, 0f);
        }
    }

    private float hypot(float x, float y) {
        return (float) Math.hypot(x, y);
    }

    /**
     * getPixels yields ARGB ints row by row; alpha is dropped and each pixel becomes a 0..255 luma
     * value, so equalizeHistogram can index a 256-entry table with it. Example: pure red (255,0,0)
     * gives round(76.245) = 76.
     */
    private void toGrayscale() {
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();

        int[] pixelData = new int[sourceWidth * sourceHeight];
        sourceImage.getPixels(pixelData, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        for (int index = 0; index < imageWidth * imageHeight; index++) {

            int pixel = pixelData[index];
            int red = (pixel & 0x00ff0000) >> 16;
            int green = (pixel & 0x0000ff00) >> 8;
            int blue = pixel & 0x000000ff;

            data[index] = toLuma(red, green, blue);
        }
    }

    /**
     * Any pixel the edge trace marked with a nonzero magnitude becomes opaque white 0xFFFFFFFF,
     * and every other pixel becomes opaque black.
     */
    private void toBinary() {
        for (int index = 0; index < imageWidth * imageHeight; index++) {
            data[index] = data[index] > 0 ? 0xFFFFFFFF : 0xFF000000;
        }
    }

    public float getGaussianKernelRadius() {
        return gaussianKernelRadius;
    }

    public int getGaussianKernelWidth() {
        return gaussianKernelWidth;
    }

    public float getHighThreshold() {
        return highThreshold;
    }

    public float getLowThreshold() {
        return lowThreshold;
    }

    public Bitmap getSourceImage() {
        return sourceImage;
    }

    public boolean isContrastNormalized() {
        return contrastNormalized;
    }

    /**
     * The returned array is the detector's own data buffer, so a later call on an image with the
     * same pixel count overwrites it in place. Example with the defaults: a suppressed gradient of
     * 8.0 is stored as 800 and seeds a trace because 800 >= 750; a neighbour at 3.0 (300) joins
     * that trace because 300 >= 250, while an isolated 3.0 pixel stays black.
     */
    public int[] process(Context context) {
        imageWidth = sourceImage.getWidth();
        imageHeight = sourceImage.getHeight();
        allocateBuffers();
        toGrayscale();
        if (contrastNormalized)
            equalizeHistogram();
        computeGradients(gaussianKernelRadius, gaussianKernelWidth);
        hysteresis(Math.round(lowThreshold * 100), Math.round(highThreshold * 100));
        toBinary();

        return data;
    }

    public void setContrastNormalized(boolean contrastNormalized) {
        this.contrastNormalized = contrastNormalized;
    }

    public void setGaussianKernelRadius(float gaussianKernelRadius) {
        if (gaussianKernelRadius < 0.1f)
            throw new IllegalArgumentException();
        this.gaussianKernelRadius = gaussianKernelRadius;
    }

    public void setGaussianKernelWidth(int gaussianKernelWidth) {
        if (gaussianKernelWidth < 2)
            throw new IllegalArgumentException();
        this.gaussianKernelWidth = gaussianKernelWidth;
    }

    public void setHighThreshold(float highThreshold) {
        if (highThreshold < 0.0f)
            throw new IllegalArgumentException();
        this.highThreshold = highThreshold;
    }

    public void setLowThreshold(float lowThreshold) {
        if (lowThreshold < 0.0f)
            throw new IllegalArgumentException();
        this.lowThreshold = lowThreshold;
    }

    public void setSourceImage(Bitmap sourceImage) {
        this.sourceImage = sourceImage;
    }

    /**
     * Counts each luma level, then fills remap so that remap[k] is the first level i whose
     * cumulative count, scaled to 0..255, reaches k; remap[0] stays 0. Example: four pixels at
     * levels 10, 10, 200, 200 give target 127 at i=10 and 255 at i=200, so remap[1..127]=10 and
     * remap[128..255]=200, and those pixels keep 10 and 200.
     */
    private void equalizeHistogram() {

        int[] histogram = new int[256];

        for (int i = 0; i < data.length; i++) {
            histogram[data[i]] ++;
        }

        int[] remap = new int[256];
        int sum = 0;
        int j = 0;
        for (int i = 0; i < histogram.length; i++) {
            sum += histogram[i];
            // The cumulative count is scaled to 0..255: 5000 of 10000 pixels at or below level i
            // gives 127. sum * 255 is computed as a long so large images do not overflow.
            int target = (int) ((long) sum * 255 / (imageWidth * imageHeight));
            // Only entries above the previous target are filled, so each remap entry is written
            // once, by the lowest level that reached it.
            for (int k = j+1; k <= target; k++) {
                remap[k] = i;
            }
            j = target;
        }

        for (int i = 0; i < data.length; i++) {
            data[i] = remap[data[i]];
        }
    }

    /**
     * Smooths data horizontally into xConv and vertically into yConv, differentiates yConv along x
     * into xGradient and xConv along y into yGradient, then keeps in magnitude only the pixels
     * whose gradient length peaks along the gradient direction. Pixels within the kernel reach of
     * the border are never written and keep the zero set by allocateBuffers.
     */
    private void computeGradients(float kernelRadius, int kernelWidth) {

        float[] xConvolutionKernel = new float[kernelWidth];
        float[] xDerivativeKernel = new float[kernelWidth];

        // the kernel is cut off once the gaussian becomes negligible
        int kernelRadius_ceil;
        // With the default sigma 2, exp(-x²/8) is about 0.011 at x=6 and 0.0022 at x=7, so the
        // loop stops with kernelRadius_ceil = 7 and uses taps 0..6. A smaller kernelWidth ends the
        // loop at kernelWidth instead, and taps 0 and 1 are kept whatever their value.
        for (kernelRadius_ceil = 0; kernelRadius_ceil < kernelWidth; kernelRadius_ceil++) {
            float x = (float) kernelRadius_ceil;
            float xGaussian_round;
            xGaussian_round = gaussian(x, kernelRadius);
            if (xGaussian_round <= 0.005f && kernelRadius_ceil >= 2)
                break;
            float xGaussian0 = gaussian(x - 0.5f, kernelRadius);
            float xGaussian1 = gaussian(x + 0.5f, kernelRadius);
            // Each smoothing tap averages the Gaussian at x-0.5, x and x+0.5 and divides by 2πσ²;
            // each derivative tap is g(x+0.5) - g(x-0.5), which is negative for x > 0.
            xConvolutionKernel[kernelRadius_ceil] = (xGaussian_round + xGaussian0 + xGaussian1) / 3f / (2f * (float) Math.PI * kernelRadius * kernelRadius);
            xDerivativeKernel[kernelRadius_ceil] = xGaussian1 - xGaussian0;
        }

        // The first and last kernelRadius_ceil-1 columns and rows are skipped so index ± offset
        // stays inside the array; with 7 taps that margin is 6 pixels.
        int initX = kernelRadius_ceil - 1;
        int maxX = imageWidth - initX;
        int initY = imageWidth * initX;
        int maxY = imageWidth * (imageHeight - initX);

        for (int x = initX; x < maxX; x++) {
            for (int y = initY; y < maxY; y += imageWidth) {
                int index = x + y;
                // The centre tap is shared: both sums start from it and then add symmetric pairs,
                // horizontal for sumX and vertical for sumY.
                float sumX = data[index] * xConvolutionKernel[0];
                int yOffset = imageWidth;
                float sumY = sumX;
                for (int xOffset = 1; xOffset < kernelRadius_ceil; xOffset++) {
                    sumY += xConvolutionKernel[xOffset] * (data[index - yOffset] + data[index + yOffset]);
                    sumX += xConvolutionKernel[xOffset] * (data[index - xOffset] + data[index + xOffset]);
                    yOffset += imageWidth;
                }

                yConv[index] = sumY;
                xConv[index] = sumX;

            }
        }

        for (int x = initX; x < maxX; x++) {
            for (int y = initY; y < maxY; y += imageWidth) {
                int index = x + y;
                float sum = 0f;
                for (int kernelIdx = 1; kernelIdx < kernelRadius_ceil; kernelIdx++) {
                    // Left minus right times a negative tap makes xGradient positive where
                    // brightness rises to the right.
                    sum += xDerivativeKernel[kernelIdx] * (yConv[index - kernelIdx] - yConv[index + kernelIdx]);
                }

                xGradient[index] = sum;
            }

        }

        for (int x = kernelRadius_ceil; x < imageWidth - kernelRadius_ceil; x++) {
            for (int y = initY; y < maxY; y += imageWidth) {
                int index = x + y;
                int yOffset = imageWidth;
                float sum = 0f;
                for (int i = 1; i < kernelRadius_ceil; i++) {
                    // Up minus down times a negative tap makes yGradient positive where brightness
                    // rises downward.
                    sum += xDerivativeKernel[i] * (xConv[index - yOffset] - xConv[index + yOffset]);
                    yOffset += imageWidth;
                }
                yGradient[index] = sum;
            }

        }

        // Suppression uses the full kernelRadius_ceil margin so all eight neighbour indexes stay
        // inside the arrays.
        initX = kernelRadius_ceil;
        maxX = imageWidth - kernelRadius_ceil;
        initY = imageWidth * kernelRadius_ceil;
        maxY = imageWidth * (imageHeight - kernelRadius_ceil);

        // non-maximum suppression: keep the magnitude only where it peaks along the gradient direction
        for (int x = initX; x < maxX; x++) {
            for (int y = initY; y < maxY; y += imageWidth) {
                int index = x + y;
                int indexN = index - imageWidth;
                int indexS = index + imageWidth;
                int indexW = index - 1;
                int indexE = index + 1;
                int indexNW = indexN - 1;
                int indexNE = indexN + 1;
                int indexSW = indexS - 1;
                int indexSE = indexS + 1;

                float xGrad = xGradient[index];
                float yGrad = yGradient[index];
                float gradMag = hypot(xGrad, yGrad);

                float nMag = hypot(xGradient[indexN], yGradient[indexN]);
                float sMag = hypot(xGradient[indexS], yGradient[indexS]);
                float wMag = hypot(xGradient[indexW], yGradient[indexW]);
                float eMag = hypot(xGradient[indexE], yGradient[indexE]);
                float neMag = hypot(xGradient[indexNE], yGradient[indexNE]);
                float seMag = hypot(xGradient[indexSE], yGradient[indexSE]);
                float swMag = hypot(xGradient[indexSW], yGradient[indexSW]);
                float nwMag = hypot(xGradient[indexNW], yGradient[indexNW]);

                // The sign of xGrad*yGrad and the larger component select one of four direction
                // sectors. In each, neighbour magnitudes on both sides along the gradient are
                // interpolated and compared with gradMag in cross-multiplied form, which avoids
                // dividing by a gradient component.
                if (xGrad * yGrad <= 0) {
                    if (Math.abs(xGrad) >= Math.abs(yGrad)) {
                        float tmp = Math.abs(xGrad * gradMag);
                        float gradSum = xGrad + yGrad;
                        if (tmp >= Math.abs(neMag * yGrad - eMag * gradSum) && tmp > Math.abs(yGrad * swMag - gradSum * wMag)) {
                            // Stored as an int of 100 times the length, e.g. 7.53 becomes 753;
                            // lengths of 1000 or more are capped at 100000.
                            magnitude[index] = gradMag >= 1000 ? 100000 : (int) (100 * gradMag);
                            continue;
                        }
                    } else {
                        float tmp = Math.abs(yGrad * gradMag);
                        float gradSum = yGrad + xGrad;
                        if (tmp >= Math.abs(neMag * xGrad - nMag * gradSum) && tmp > Math.abs(xGrad * swMag - gradSum * sMag)) {
                            magnitude[index] = gradMag >= 1000 ? 100000 : (int) (100 * gradMag);
                            continue;
                        }
                    }
                } else if (Math.abs(xGrad) >= Math.abs(yGrad)) {
                    float tmp = Math.abs(xGrad * gradMag);
                    float gradDiff = xGrad - yGrad;
                    if (tmp >= Math.abs(seMag * yGrad + eMag * gradDiff) && tmp > Math.abs(yGrad * nwMag + gradDiff * wMag)) {
                        magnitude[index] = gradMag >= 1000 ? 100000 : (int) (100 * gradMag);
                        continue;
                    }
                } else {
                    float tmp = Math.abs(yGrad * gradMag);
                    float gradDiff = yGrad - xGrad;
                    if (tmp >= Math.abs(seMag * xGrad + sMag * gradDiff) && tmp > Math.abs(xGrad * nwMag + gradDiff * nMag)) {
                        magnitude[index] = gradMag >= 1000 ? 100000 : (int) (100 * gradMag);
                        continue;
                    }
                }
                // A pixel that is not a peak along its gradient direction gets zero and can never
                // start or join an edge.
                magnitude[index] = 0;

            }
        }
    }

    private float gaussian(float x, float sigma) {
        return (float) Math.exp(-(x * x) / (2f * sigma * sigma));
    }

    /**
     * data is cleared to serve as the edge map, where zero means not yet on an edge. Scanning in
     * row order, each unmarked pixel at or above the high threshold starts a trace that follows
     * neighbours at or above the low one.
     */
    private void hysteresis(int lowThreshold, int highThreshold) {

        Arrays.fill(this.data, 0);

        int offset = 0;

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                if (data[offset] == 0 && magnitude[offset] >= highThreshold) {
                    traceEdge(offset, x, y, lowThreshold);
                }
                offset++;
            }
        }
    }

    // follows the edge into the first unvisited neighbour above the threshold
    private void traceEdge(int offsetIndex, int xOffset, int yOffset, int threshold)
    {
        // The 3x3 window is clamped at the border by pointing an out-of-range side back at the
        // pixel itself, which the centre test then skips. Neighbours are scanned column by column,
        // left to right, and the return after the first recursive call means other qualifying
        // neighbours of this pixel are not followed from here.
        try{
            int offsetDiv;
            int offsetPrev;
            int offsetAddY;
            int offsetSub3;

            if(xOffset != 0)
                offsetSub3 = xOffset - 1;
            else
                offsetSub3 = xOffset;

            if(xOffset != imageWidth - 1)
                offsetDiv = xOffset + 1;
            else
                offsetDiv = xOffset;

            if(yOffset != 0)
                offsetAddY = yOffset - 1;
            else
                offsetAddY = yOffset;


            if(yOffset != imageHeight - 1)
                offsetPrev = yOffset + 1;
            else
                offsetPrev = yOffset;

            // Copying the magnitude marks the pixel visited, since it is nonzero whenever the
            // threshold is positive.
            this.data[offsetIndex] = this.magnitude[offsetIndex];

            for (int ITERATION = offsetSub3; ITERATION <= offsetDiv; ITERATION++) {

                for (int ITERATION2 = offsetAddY; ITERATION2 <= offsetPrev; ITERATION2++) {

                    int offsetSub2 = imageWidth * ITERATION2 + ITERATION;

                    if ((ITERATION2 != yOffset || ITERATION != xOffset)
                            && data[offsetSub2] == 0
                            && magnitude[offsetSub2] >= threshold) {
                        traceEdge(offsetSub2, ITERATION, ITERATION2, threshold);
                        return;
                    }
                }

            }

        }catch(Exception e){
            // Recursion depth grows with chain length; any Exception or Error, such as a
            // StackOverflowError, is printed and ends the trace while keeping the pixels already
            // marked.
            e.printStackTrace();
        }
        catch(Error e){
            e.printStackTrace();
        }

    }

    /**
     * Rec. 601 luma weights, rounded to the nearest integer in 0..255.
     */
    private int toLuma(float r, float g, float b) {
        return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
    }

}
