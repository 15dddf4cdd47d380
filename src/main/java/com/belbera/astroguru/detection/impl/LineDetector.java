package com.belbera.astroguru.detection.impl;

import android.app.Service;
import android.graphics.Bitmap;

import com.belbera.astroguru.base.Pair;
import com.belbera.astroguru.detection.impl.cluster.Cluster;
import com.belbera.astroguru.detection.impl.cluster.HorizontalLineMerge;
import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.detection.utils.FateLineUtils;
import com.belbera.astroguru.detection.utils.LifeLineUtils;
import com.belbera.astroguru.detection.utils.LineSelector;
import com.belbera.astroguru.detection.utils.LineUtils;
import com.belbera.astroguru.detection.utils.VerticalLineUtils;

import java.util.List;

public class LineDetector {

    private final Point origin;
    private ImageFrame[][] frames;
    private Bitmap bitmap;
    private int[][] pixels;
    private VerticalScanner scanner;
    private LineSelector lineSelector;
    private HorizontalLineMerge lineMerger;

    private final int maxX;
    private final int minY;
    private final int maxY;

    private int imageWidth;
    private int imageHeight;

    private int gridWidth;
    private int gridHeight;

    private int averagePixel;
    private int deltaY;

    private final int outlineStart;
    private final int outlineEnd;

    public static final int frameHeight = 8;
    public static final int frameWidth = 8;

    /**
     * Class to handle the detection of palm lines in an image
     * @param singleDArray pixel 2D bytes of the image
     * @param bitmap bitmap of the image
     * @param imgHeight image height
     * @param imgWidth image width
     * @param minX minimum X of the palm
     * @param maxX maximum X of the palm
     * @param minY minimum Y of the palm
     * @param maxY maximum Y of the palm
     * @param origin origin
     * @param rotationNeeded whether the image needs rotation
     * @param outlineInterval start and end segments of the line region, as returned by setOutline
     * @param entropies value pairs passed on to the line selector
     */
    public LineDetector(int[][] singleDArray, Bitmap bitmap, int imgHeight, int imgWidth, int minX, int maxX, int minY, int maxY, Point origin, boolean rotationNeeded, Pair<Integer, Integer> outlineInterval, List<android.util.Pair<Integer, Integer>> entropies) {
        this.pixels = singleDArray;
        this.imageHeight = imgHeight;
        this.imageWidth = imgWidth;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.origin = origin;
        this.bitmap = bitmap;

        // Shared static maps are reset here so that a new image does not reuse state from a
        // previous detection.
        VerticalLineUtils.resetMaps();
        LineUtils.resetMaps();

        // The outline indexes count height segments out of 40. The caller passes the bitmap's
        // height as imgWidth, so they are scaled by imgWidth/40: 800 and segment 12 give 240.
        // Either value stays -1 when it is missing.
        outlineStart = outlineInterval.getFirst() != null && outlineInterval.getFirst() != -1 ? (imgWidth / 40 * outlineInterval.getFirst()) : -1;
        outlineEnd = outlineInterval.getFirst() != null && outlineInterval.getFirst() != -1 && outlineInterval.getSecond() != null && outlineInterval.getSecond() != -1 ? (imgWidth / 40 * outlineInterval.getSecond()) : -1;

        // Reduce pixels to a frames of frameWidth,frameHeight to reduce processing time
        createFrames();

        // Create clusters from the frames
        scanner = new VerticalScanner(1500000, 1, 1, frames, gridWidth, gridHeight);
        // Frames must be built before this scan, since the scanner reads the frames array and the
        // grid sizes.
        scanner.scanFrames();

        System.out.println("Scanned clusters: " + scanner.getClusters().size());

        // Merge the clusters into horizontal lines
        lineMerger = new HorizontalLineMerge(scanner.getClusters(), scanner.getClusterMapping(), pixels, minX, maxX, minY, maxY, frameWidth, frameHeight, rotationNeeded, outlineStart, outlineEnd);
        lineMerger.mergeClusters();

        // Example: minY 100 and maxY 600 give deltaY = 2*500/5 = 200.
        deltaY = 2*(maxY - minY)/5;
        System.out.println("Initial Delta Y : " + deltaY);

        // Ready the average pixel values
        averagePixel = BitmapUtils.getAveragePixel(origin, bitmap, (maxX - minX) / frameWidth);

        // Create a line selector instance using data collected for this image
        lineSelector = new LineSelector(origin, pixels, maxX, minX, maxY, minY, entropies);
    }

    /**
     * Returns the average brightness of all frames in a particular column
     * @param col column
     * @return average brightness
     */
    private double getColumnAverage(int col) {
        // The last row is skipped by the loop and left out of the divisor, so at least two rows
        // are needed to avoid dividing by zero.
        if (frames.length == 0)
            return 0;

        double average = 0;
        for (int i = 0; i < frames.length - 1; i++)
            try {
                average += frames[i][col].getAverageBrightness();
            } catch (Exception e) {
                e.printStackTrace();
            }
        // With exactly one row the divisor is 0, and double division then yields NaN, which fails
        // the comparisons in the blank check.
        return average / (frames.length - 1);
    }

    /**
     * Returns the average brightness of all frames in a particular row
     * @param row row
     * @return average brightness
     */
    private double getRowAverage(int row) {
        // The column count is taken from row 0. The last column is skipped, matching the divisor
        // of length-1.
        if (frames[0].length == 0)
            return 0;

        double average = 0;
        for (int i = 0; i < frames[0].length - 1; i++)
            try {
                average += frames[row][i].getAverageBrightness();
            } catch (Exception e) {
                e.printStackTrace();
            }
        return average / (frames[0].length - 1);
    }

    /**
     * Determines the range of pixels which contain the palmar lines.
     * This is estimated by measuring the sudden changes in brightness in intervals of the image's height
     * A significant change in brightness implies a change from the palm to a line and vice versa
     * @param bitmap bitmap of the image
     * @return Pair of start and end segment indexes of the lines
     */
    public static Pair<Integer, Integer> setOutline(Bitmap bitmap) {

        int outlineEnd = -1;
        int outlineStart = -1;

        int pieces = 40;
        int movementHeight = -1;
        // Only segments 0..39 are indexed, since currentSegment = i*40/height is below 40.
        int[] segmentPixel = new int[500];

        int currentSegment;
        int previousSegment = -1;
        // Starts at 4, the segment for height/10 (4 of 40), so that the first change is seen when
        // segment 5 begins.
        int nextSegment = 4;

        double brightnessThreshold = sampleBrightness(bitmap, pieces);
        int start = 1 * bitmap.getHeight()/10;
        for (int i = start; i < bitmap.getHeight(); i++) {
            // Example: with height 1000, rows 100..124 fall in segment 4.
            currentSegment = i * pieces / bitmap.getHeight();

            // First occurrence of new segment
            if (currentSegment != nextSegment) {

                System.out.println("pixelCount: " + currentSegment + " : " + segmentPixel[nextSegment]);
                System.out.println("Moving avg: " + movementHeight);

                // Change in segment
                if (previousSegment != -1) {
                    // The start is the first sharp drop in bright pixel count below 30% of the
                    // moving average, in the upper half, and only when the average exceeds a
                    // size-scaled floor.
                    if (segmentPixel[nextSegment] < movementHeight * 3 / 10 && currentSegment < 20
                            && movementHeight > 0.01 * (bitmap.getWidth() * bitmap.getHeight() / 30) * 7d / 20) {
                        if (outlineStart == -1)
                            outlineStart = nextSegment;
                    } else if ((outlineStart != -1) && nextSegment > (outlineStart + 8) && (nextSegment > 24) && segmentPixel[nextSegment] > 4*movementHeight && (segmentPixel[nextSegment] > 0.01 * (bitmap.getWidth() * bitmap.getHeight() / 30) * 7d / 20)) {
                        outlineEnd = nextSegment;
                    }
                }
                if (previousSegment != -1)
                    movementHeight = (movementHeight * 3 + segmentPixel[nextSegment] * 2) / 5;
                else
                    movementHeight = segmentPixel[nextSegment];
                // This holds the previous pixel count. It is used only as a non -1 marker that the
                // first segment has passed.
                previousSegment = segmentPixel[nextSegment];
                nextSegment = currentSegment;
            }

            // Check brightness of pixel
            for (int x = (int) (0.25 * bitmap.getWidth()); x < bitmap.getWidth() * 6.1 / 10.0; x++) {
                if (BitmapUtils.getBrightness(bitmap.getPixel(x, i)) > brightnessThreshold)
                    segmentPixel[nextSegment] += 1;
            }
        }
        return new Pair<>(outlineStart, outlineEnd);
    }

    /**
     * Currently performs no validation
     */
    public void checkIfValidImage(Service service) {
    }

    /**
     * Checks for a dark image, or a blank image
     * @return whether the image is blank
     */
    public boolean checkForBlankWallOrDarkImage() {
        try {
            // Values below 0.008 are treated as blank. The column test needs both the 45% and 55%
            // columns to be blank, or the middle column alone.
            boolean isBlankImageX = getColumnAverage((frames[0].length * 9) / 20) < 0.008;

            if ((isBlankImageX && (getColumnAverage((frames[0].length * 11) / 20) < 0.008)) || (getColumnAverage(frames[0].length / 2) < 0.008))
                return true;

            boolean isBlankImageY = getRowAverage((frames.length * 2) / 5) < 0.008;

            if ((isBlankImageY && (getRowAverage((frames.length * 3) / 5) < 0.008)) || (getRowAverage(frames.length / 2) < 0.008))
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates multiple grids from the framed pixels
     */
    private void createFrames() {
        // One extra row and column are allocated. The slots past the image stay null, and the
        // loops in getColumnAverage and getRowAverage stop before the last one.
        int outer = imageHeight / frameHeight;
        frames = new ImageFrame[outer+1][];
        gridWidth = 0;
        gridHeight = 0;

        int x = 0;
        int y = 0;
        try {
            for (int i = 0; i < imageHeight; i += frameHeight) {
                // The row index i is used as x, so Point x is a pixel row and y is a pixel column.
                // pixels is indexed [row][col].
                frames[x] = new ImageFrame[imageWidth / frameWidth + 1];
                y = 0;
                for (int j = 0; j < imageWidth; j += frameWidth) {

                    // gridWidth counts columns on the first row, and gridHeight counts rows on the
                    // first column.
                    if (i == 0)
                        gridWidth += 1;

                    if (j == 0)
                        gridHeight += 1;

                    // Frames step by 8 in both directions without overlap. A trailing partial
                    // frame is still created and analyzed with clipping.
                    frames[x][y] = new ImageFrame(new Point(i, j, pixels[i][j]), pixels, frameWidth, frameHeight);
                    y++;
                }
                x++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fate line
     * @return fate line
     */
    public Line getFateLine() {
        // Covers 5/8th of the palm width
        int maxCoverage = (5 * (maxX - origin.getX())/8);
        long startTime = System.currentTimeMillis();

        // Probable lines from fate line detector instances
        List<Line> lines = FateLineUtils.getFateLine(origin, maxCoverage, pixels, bitmap, maxY, minY, maxX, frames);
        lineSelector.addProbableLines(LineUtils.LineType.FATE_LINE, lines);

        long endTime = System.currentTimeMillis();
        // Integer seconds, so runs under one second print 0.
        System.out.println("Fate line Time taken: " + (int)((endTime - startTime) / 1000));

        return lineSelector.getFateLine();
    }

    /**
     * Returns the head line
     * @return Head line
     */
    public Line getHeadLine() {
        long startTime = System.currentTimeMillis();

        // Probable lines from horizontal merges
        List<Line> lines = lineMerger.getHeadLine(new Point(origin.getX(), origin.getY() + 10), deltaY, bitmap, averagePixel);
        lineSelector.addProbableLines(LineUtils.LineType.HEAD_LINE, lines);

        long endTime = System.currentTimeMillis();
        System.out.println("Time taken: " + (int)((endTime - startTime) / 1000));

        return lineSelector.getHeadLine();
    }

    /**
     * Returns the heart line
     * @return Heart line
     */
    public Line getHeartLine() {
        long startTime = System.currentTimeMillis();

        // Probable lines from horizontal merges
        List<Line> lines = lineMerger.getHeartLine(new Point(origin.getX(), origin.getY() - 10), deltaY, bitmap, averagePixel);
        lineSelector.addProbableLines(LineUtils.LineType.HEART_LINE, lines);

        long endTime = System.currentTimeMillis();
        System.out.println("Heart line Time taken: " + (int)((endTime - startTime) / 1000));

        return lineSelector.getHeartLine();
    }

    /**
     * Returns life line
     * @return Life line
     */
    public Line getLifeLine() {
        // Covers 7/8th of the palm's width
        int maxCoverage = 7*(maxX - origin.getX())/8;
        long startTime = System.currentTimeMillis();

        // Probable lines from life line detector instances
        List<Line> lines = LifeLineUtils.getLifeLine(origin, maxCoverage, pixels, bitmap, maxY, minY, maxX, frames);
        lineSelector.addProbableLines(LineUtils.LineType.LIFE_LINE, lines);

        long endTime = System.currentTimeMillis();
        System.out.println("Vertical line Time taken: " + (int)((endTime - startTime) / 1000));

        return lineSelector.getLifeLine();
    }

    /**
     * Get the pixel values of the image
     * @return pixels
     */
    public int[][] getPxlBytes() {
        return pixels;
    }

    /**
     * A validation method to visually analyse the image to verify the algorithms
     * @param bitmap bitmap of the image
     */
    public void transformClusters(int[][] pixels, Bitmap bitmap) {
        int num = 150;
        for (int clusterId : scanner.getClusters().keySet()) {
            Cluster c = scanner.getClusters().get(clusterId);
            if (c.getFrames().size() > 2) {
                if (c.getFrames().size() > 5) {
                    Cluster cluster = new Cluster();
                    for (int i = 0; i < c.getFrames().size(); i++) {
                        cluster.addFrame(c.getFrames().get(i));
                        // Large clusters are split into chunks of about 5 frames for display. A
                        // chunk closes at every 5th index or at the second-to-last frame, so the
                        // last frame goes untinted.
                        if (i != 0 && (i % 5 == 0 || i == c.getFrames().size() - 2)) {
                            if (num % 3 != 0)
                                tintCluster(cluster, num -256, pixels, bitmap);
                            else
                                tintCluster(cluster, num + 0xFF00FFFF, pixels, bitmap);
                            cluster = new Cluster();
                            num += 200;
                        }
                    }
                } else {
                    tintCluster(c, num + 0xFFFF0000, pixels, bitmap);
                    num += 400;
                }
            }
        }
    }

    /**
     * Highlight the clustered frames
     * @param cluster Cluster to highlight
     * @param color Color to use
     */
    private void tintCluster(Cluster cluster, int color, int[][] pixels, Bitmap bitmap) {
        if (cluster == null)
            return;
        for (ImageFrame frame : cluster.getFrames()) {
            for (Point point : frame.getColorPixels()) {
                double brightness = BitmapUtils.getBrightness(pixels[point.getX()][point.getY()]);
                if (brightness > 0.015 && brightness < 0.92) {
                    // Integer blend with 2 parts original to 1 part colour. Channel carries mean
                    // this is not a per-channel mix.
                    pixels[point.getX()][point.getY()] =
                            (bitmap.getPixel(point.getX(), point.getY()) * 2 + color)/3;
                }
            }
        }
    }

    /**
     * Sample the image to get the average brightness of pixels
     * @param bitmap bitmap of the image
     * @param pieces number of segments the image height is divided into
     * @return sampled brightness threshold
     */
    private static float sampleBrightness(Bitmap bitmap, int pieces) {
        // 21 bins: brightness scaled by 20. A brightness of exactly 1.0 maps to bin 20, which is
        // why the array has pieces/2+1 entries.
        int[] histogram = new int[pieces / 2 + 1];
        int pixels;
        // Four bands, each height/30 rows tall, are sampled at 25%, 40%, 50% and 75% of the
        // height, over 20%..61% of the width.
        int offsetY = bitmap.getHeight() / 30;
        for (int x = bitmap.getWidth() / 5; x < bitmap.getWidth() * 6.1 / 10.0; x++) {
            for (int i = bitmap.getHeight() / 4; i < bitmap.getHeight() / 4 + offsetY; i++) {
                histogram[(int) (BitmapUtils.getBrightness(bitmap.getPixel(x, i)) * (pieces/2))]++;
            }
        }

        for (int x = bitmap.getWidth() / 5; x < bitmap.getWidth() * 6.1 / 10.0; x++) {
            for (int i = bitmap.getHeight() * 4 / 10; i < bitmap.getHeight() * 4/10 + offsetY; i++) {
                histogram[(int) (BitmapUtils.getBrightness(bitmap.getPixel(x, i)) * (pieces/2))]++;
            }
        }

        for (int x = bitmap.getWidth() / 5; x < bitmap.getWidth() * 6.1 / 10.0; x++) {
            for (int i = bitmap.getHeight() * 1/2; i < bitmap.getHeight() * 1/2 + offsetY; i++) {
                histogram[(int) (BitmapUtils.getBrightness(bitmap.getPixel(x, i)) * (pieces/2))]++;
            }
        }

        for (int x = bitmap.getWidth() / 5; x < bitmap.getWidth() * 6.1 / 10.0; x++) {
            for (int i = bitmap.getHeight() * 3/4; i < bitmap.getHeight() * 3/4 + offsetY; i++) {
                histogram[(int) (BitmapUtils.getBrightness(bitmap.getPixel(x, i)) * (pieces/2))]++;
            }
        }

        pixels = 0;
        // Walks from the brightest bin down and returns the first level whose cumulative count
        // passes the scaled target. Bins 0..3 are never chosen, and 0.2 is the fallback.
        for (int k = pieces / 2; k > 3; k--) {
            pixels += histogram[k];
            if (pixels > 4*(0.05 * (bitmap.getWidth() * offsetY)) * 7d/20)  {
                // Example: k = 14 gives 14/20 = 0.7.
                float color = k / (float)(pieces/2);
                System.out.println("Sampled brightness: " + color);
                return color;
            }
        }
        System.out.println("Default brightness: ");
        return 0.2f;
    }
}
