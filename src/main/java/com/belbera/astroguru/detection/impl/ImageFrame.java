/*
 * Summarizes one rectangular block of a shared pixel grid. On construction it records each pixel
 * brighter than the static BLACK_THRESHOLD and computes an average brightness for the block, and
 * those two values decide whether the block is eligible. BLACK_THRESHOLD is read during
 * construction, so it must be set before frames are built, and changing it later does not
 * re-analyze existing frames.
 */
package com.belbera.astroguru.detection.impl;

import com.belbera.astroguru.detection.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a rectangular section of an image
 */
public class ImageFrame {

    public static double BLACK_THRESHOLD;

    private List<Point> colorPixels;
    private double averageBrightness;
    private Point origin;
    private int[][] pixels;
    private int width;
    private int height;

    public ImageFrame(Point origin, int[][] pixels, int width, int height) {
        this.origin = origin;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        analyze();
    }

    /**
     * Analyze the pixels in this frame
     */
    private void analyze() {
        colorPixels = new ArrayList<>();
        double brightness = 0;
        try {
            // Both loops stop at the array bounds, so a frame at the image edge scans fewer pixels
            // than width by height.
            for (int i = origin.getX(); i < pixels.length && i < origin.getX()+width; i++) {
                for (int j = origin.getY(); j < pixels[i].length && j < origin.getY()+ height; j++) {
                    if (isBright(pixels[i][j])) {
                        colorPixels.add(new Point(i, j, pixels[i][j]));
                        brightness += BitmapUtils.getBrightness(pixels[i][j]);
                    }
                }
            }
            // Divides by the full frame area rather than by the pixels scanned or found bright, so
            // clipped or sparse frames get lower averages.
            brightness /= (width * height);
            averageBrightness = brightness;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean checkIfFrameEligible() {
        // For an 8x8 frame this requires at least 8 bright pixels.
        return averageBrightness > ImageFrame.BLACK_THRESHOLD && colorPixels.size() >= Math.sqrt(width*height);
    }

    public double getAverageBrightness() {
        return averageBrightness;
    }

    public List<Point> getColorPixels() {
        return colorPixels;
    }

    public int getHeight() {
        return height;
    }

    public int[][] getPixels() {
        return pixels;
    }

    public Point getPoint() {
        return origin;
    }

    public int getWidth() {
        return width;
    }

    private boolean isBright(int pixelColor) {
        return BitmapUtils.getBrightness(pixelColor) > BLACK_THRESHOLD;
    }
}
