/*
 * Picks a head line in two stages, with the thumb point anchoring every window, offset and
 * distance. The cluster-based getHeadLine collects the distinct clusters in a band of cells left
 * of the thumb and drops those with too few frames for how crowded the band is. It then traces one
 * horizontal line per remaining cluster on two worker threads. The list-based getHeadLine keeps
 * the lines that pass headLineFilter and isHeadLineCandidate, scores them with headLineScore and
 * returns the highest scorer. The only shared state is the cluster map and the result list inside
 * one cluster search.
 */
package com.belbera.astroguru.detection.utils;

import android.graphics.Bitmap;
import android.util.Pair;

import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.lang.Math.abs;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class HeadLineUtils {

    /**
     * Builds a weighted sum in which higher means a better match. Length, brightness, density and
     * dark-pixel hits add to it. Vertical and horizontal offsets, gradients away from their
     * preferred values and distance from the center subtract from it. Scores are only compared
     * with each other, so the weights set relative importance.
     */
    private static double headLineScore(double len, double brightness, double gradB, double gradE, int deltaY, int deltaX, double density, int darkPixelFactor, int minDistFromCenter) {
        System.out.println("Delta y " + deltaY);
        System.out.println("Grad start " + gradB);
        System.out.println("Grad end " + gradE);
        System.out.println("delta x " + deltaX);
        System.out.println("brightness " + brightness);
        System.out.println("minDistFromCenter " + minDistFromCenter);
        System.out.println("darkPixelFactor " + 1.0);
        System.out.println("Length headline " + Math.sqrt(len));
        double score = 0;

        // Large downward offsets grow in steps before the penalty is taken: 50 becomes 57 and 60
        // becomes 80, while 35 or less is unchanged.
        if (deltaY > 55) {
            deltaY += 20;
        } else if (deltaY > 45) {
            deltaY += 7;
        } else if (deltaY > 35) {
            deltaY += 5;
        }

        // Offsets below -10 are shifted and then made positive, e.g. -30 becomes |(-30+15)*3.2| =
        // 48, and -15 becomes |(-15+10)*1.5| = 7 after truncation; values from -10 to 35 pass
        // through unchanged.
        if (deltaY < -20) {
            deltaY += 15;
            deltaY = (int) abs(deltaY * 3.2);
        } else if (deltaY < -10) {
            deltaY += 10;
            deltaY = (int) abs(deltaY * 1.5);
        }


        double lengthWeight = 1.0;
        double brightnessWeight = 10.0;
        double deltaXWeight = -0.4;
        double gradEWeight = -0.5;
        double deltaYWeight = -0.4;
        double gradWeight = -1.0;
        double densityWeight = 2.0;
        double darkPixelWeight = 1.0;
        double minDistWeight = -1.0;

        // Length only counts beyond 20, with diminishing return: 56 gives sqrt(36)*12 = 72, while
        // any length up to 20 gives a flat 12.
        score += lengthWeight * (sqrt(len > 20 ? len - 20 : 1) * 12);
        score += brightnessWeight * brightness;
        // The end gradient costs least at -0.8 and the start gradient at -0.05; e.g. gradE 0.2
        // costs 0.5*(2*1.0)^1.5 ≈ 1.41.
        score += gradEWeight * pow(2 * abs(0.8 + gradE), 1.5d);
        // Offsets above 10 have 10 taken off first: an adjusted deltaY of 57 costs 0.4*47^1.5 ≈
        // 129, and one of 8 costs 0.4*8^1.5 ≈ 9.
        score += deltaYWeight * pow(abs(deltaY) > 10 ? (abs(deltaY) - 10) : abs(deltaY), 1.5d);
        score += deltaXWeight * deltaX;
        score += densityWeight * density;
        score += gradWeight * pow(abs(4 * (gradB + 0.05)), 1.8d);
        score += darkPixelWeight * darkPixelFactor;
        score += minDistWeight * pow(minDistFromCenter > 10 ? (minDistFromCenter - 10) : minDistFromCenter, 1.5d);
        System.out.println("Headline score: " + score);
        return score;
    }

    /**
     * Scores only the lines that survive headLineFilter and isHeadLineCandidate, using per-line
     * measurements from LineUtils. Returns the best-scoring line, or null when nothing passes both
     * tests. A returned line with five or fewer points is only logged, not rejected.
     */
    public static Line getHeadLine(List<Line> lines, Point thumb, int[][] colorPixels, int startX, int endX, List<Pair<Integer, Integer>> darkPixels) {

        lines = headLineFilter(lines, thumb, colorPixels);

        Line bestHeadLine = null;
        double score = Integer.MIN_VALUE;

        // Length is measured from a reference x that lies a fiftieth of the scan width right of
        // the thumb, e.g. thumb x 300 with startX 0 and endX 1000 gives 320.
        int halfThumbX = thumb.getX() + (endX - startX) / 50;

        System.out.println("Probable head lines  :  " + lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);

            double headLineLength = LineUtils.getLength(line, halfThumbX, startX);
            double gradientB = LineUtils.getGradient(line, 0, 0.25f);
            double gradientE = LineUtils.getGradient(line, 0.4f, 1);

            List<Point> points = LineUtils.sortAlongX(line);
            // The vertical offset is taken at the point one fifth of the way through the x-ordered
            // points (index 8 of 40). Positive means that point's y is smaller than the thumb's.
            int deltaY = thumb.getY() - points.get(points.size() / 5).getY();

            int deltaX = LineUtils.getDeltaXFromCenter(line, thumb, startX);

            points = LineUtils.sortAlongX(line);
            int halfX = points.get(points.size() / 2).getX();

            // The median point's x adds to the horizontal penalty. More than 8 right of the thumb
            // adds 16, and 1 to 8 right adds 10. From 9 left up to level with the thumb adds 4,
            // and anything further left adds nothing.
            if (halfX > thumb.getX() + 8) {
                deltaX += 16;
            } else if (halfX > thumb.getX()) {
                deltaX += 10;
            } else if (halfX > thumb.getX() - 10) {
                deltaX += 4;
            }

            double density = LineUtils.getDensity(line, headLineLength);
            double brightness = LineUtils.getBrightness(line);
            int darkPixelFactor = 0;
            // Counts the line's points whose (x, y) pair appears in darkPixels; each lookup scans
            // the whole list.
            for (Point point : line.getPoints()) {
                Pair<Integer, Integer> pair = new Pair<>(point.x, point.y);
                if (darkPixels.contains(pair)) {
                    darkPixelFactor++;
                }
            }
            int minDistFromCenter = LineUtils.getMinDistFromCenter(thumb, points);
            if (isHeadLineCandidate(headLineLength, gradientE)) {
                double newScore = headLineScore(headLineLength, brightness, gradientB, gradientE, deltaY, deltaX, density, darkPixelFactor, minDistFromCenter);
                System.out.println("head line score: " + newScore);
                if (newScore > score) {
                    System.out.println("probable line: " + i);
                    score = newScore;
                    bestHeadLine = line;
                }
            }
        }
        if (bestHeadLine == null || bestHeadLine.getPoints().size() <= 5) {
            System.out.println("No head line found");
        }
        return bestHeadLine;
    }


    /**
     * Keeps a line only if it has more than 14 points and an x span over 15. Its top and bottom
     * must also each stay within half the second dimension of grayColorPixels of the thumb's y.
     * Empty lines are skipped before any index access.
     */
    public static List<Line> headLineFilter(List<Line> lines, Point thumb, int[][] grayColorPixels) {
        List<Line> filteredLines = new ArrayList<>();
        for (Line line : lines) {
            boolean isHeadLine = true;
            if (line.getPoints().size() == 0)
                continue;
            List<Point> points = new ArrayList<>();
            points.addAll(line.getPoints());

            LineUtils.sortAlongY(points);
            isHeadLine = thumb.getY() - points.get(0).getY() < grayColorPixels[0].length / 2
                    && points.get(points.size() - 1).getY() - thumb.getY() < grayColorPixels[0].length / 2 && points.size() > 14;


            LineUtils.sortAlongX(points);
            int leftX = points.get(0).getX();
            int rightX = points.get(points.size() - 1).getX();
            int delX = rightX - leftX;

            isHeadLine = isHeadLine && delX > 15;
            if (isHeadLine) {
                filteredLines.add(line);
            }
        }

        return filteredLines;
    }

    /**
     * All bounds are strict: length must exceed 35, and the end gradient must lie strictly between
     * -3.5 and 0.2.
     */
    private static boolean isHeadLineCandidate(double headLineLength, double gradient) {
        return headLineLength > 35 && gradient < 0.2 && gradient > -3.5;
    }


    /**
     * Cell coordinates come from dividing pixels by colorRegionWidth and colorRegionHeight;
     * colorRegion holds a cluster id per cell, or -1 for none. Returns the traced lines
     * unfiltered, in whatever order the two threads appended them. If an exception escapes, it
     * returns the lines gathered so far.
     */
    public static List<Line> getHeadLine(Point thumb, int step, int[][] colorPixels, Bitmap originalBitmap, int[][] colorRegion, int colorRegionWidth, int colorRegionHeight, Map<Integer, Cluster> clusters, int startX, int endX, int minLength, int colorThreshold, boolean regionColor, int cWidth, int cHeight) {
        // filled from two worker threads
        final List<Line> probableHeadLines = Collections.synchronizedList(new ArrayList<Line>());

        try {

            final Map<Integer, Cluster> clusterMap = new HashMap<>();
// finding clusters in head line
            int startXDashed = startX;
            // The band ends one cell column left of the thumb's column. Below, startX is rewritten
            // as a cell column, while startXDashed keeps the pixel value for the pixel-space
            // formulas.
            int endXFrame = thumb.getX() / colorRegionWidth - 1;
            final int startYDashed = (thumb.getY() - step) / colorRegionHeight;
            startX = startX / colorRegionWidth;
            int startY2 = thumb.getY() / colorRegionHeight;
            int endY2 = startY2 + (((endX - startX) * 1) / (endX - startXDashed)) * step / colorRegionHeight;
            System.out.println("startX: " + startX + " : " + endXFrame + " , " + startYDashed + " : " + endY2);
            int count = 0;
            int scannedCount = 0;
            int minFrameCount = 0;
            for (startX = startX; startX < endXFrame; startX += 1) {
                // The lower row bound shrinks as x grows. Example: thumb y 400, cell height 10,
                // step 100, endX 1000, startXDashed 0 and column 50 give 40 + 500*100/1000/10 =
                // 45. Rows 30 through 44 are then scanned, 30 being (400-100)/10.
                endY2 = (thumb.getY() / colorRegionHeight) + (endX - startX * colorRegionWidth) * step / (endX - startXDashed) / colorRegionHeight;
                for (int y = startYDashed; y < endY2; y++) {
                    if (colorRegion[startX][y] != -1) {
                        // Each id is recorded once, so count is the number of distinct clusters
                        // met in the band.
                        if (!clusterMap.keySet().contains(colorRegion[startX][y])) {
                            final Cluster cluster = clusters.get(colorRegion[startX][y]);
                            clusterMap.put(colorRegion[startX][y], cluster);
                            count++;
                        }
                    }
                    scannedCount++;
                }
            }
            // A busier band demands more frames per cluster: 120 distinct clusters require at
            // least 4, while 40 or fewer keep every cluster.
            if (count > 200) {
                minFrameCount = 7;
            } else if (count > 150) {
                minFrameCount = 5;
            } else if (count > 100) {
                minFrameCount = 4;
            } else if (count > 80) {
                minFrameCount = 3;
            } else if (count > 40) {
                minFrameCount = 2;
            }
            System.out.println("Min frame count: " + minFrameCount + " clusteer count: " + count + " scanned count: " + scannedCount);
            // Removals are collected first, because removing from clusterMap while iterating its
            // key set would throw ConcurrentModificationException.
            final List<Integer> keysToRemove = new ArrayList<>();
            for (final int key : clusterMap.keySet()) {
                int frameCount = clusterMap.get(key).getFrames().size();
                if (frameCount < minFrameCount) {
                    keysToRemove.add(key);
                }
            }
            for (int keyToRemove : keysToRemove) {
                clusterMap.remove(keyToRemove);
            }
            System.out.println("No of head line clusters: " + clusterMap.size());

            final Integer[] clusterIds = new Integer[clusterMap.keySet().size()];

            clusterMap.keySet().toArray(clusterIds);
            Runnable runnable1 = new Runnable() {
                @Override
                public void run() {

                    // The two workers split the id array at n/2, so with five ids they take two
                    // and three. Once they start, clusterMap is only read, and results go to the
                    // synchronized list.
                    for (int i = 0; i < clusterIds.length / 2; i++) {
                        try {

                            final Cluster cluster = clusterMap.get(clusterIds[i]);
                            int clusterMidX = (cluster.getFrames().get(0).getPoint().x + cluster.getFrames().get(cluster.getFrames().size() - 1).getPoint().x) / 2;

                            // Window example: thumb (300, 400), startXDashed 0, endX 1000, step
                            // 100 and mid x 140 give minY1 = 400 - 2*100*150/300 = 300 and maxY1 =
                            // 400 + 100*860/1000 = 486. Tracing then runs from x 0 to 300 +
                            // 2*700/5 = 580.
                            int minY1 = thumb.getY() - 2 * step * (clusterMidX + 10) / (thumb.getX() - startXDashed);
                            int maxY1 = thumb.getY() + 1 * step * (endX - clusterMidX) / (endX - startXDashed);

                            Line resultLine = LineUtils.getHorizontalLine(cluster, colorPixels, originalBitmap, startXDashed, thumb.getX() + (2 * (endX - thumb.getX()) / 5)
                                    , minLength, thumb, minY1, maxY1, colorThreshold, LineUtils.LineType.HEAD_LINE, regionColor);

                            if (resultLine.getPoints().size() > 5) {
                                probableHeadLines.add(resultLine);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            Runnable runnable2 = new Runnable() {
                @Override
                public void run() {
                    for (int i = clusterIds.length / 2; i < clusterIds.length; i++) {
                        try {

                            final Cluster cluster = clusterMap.get(clusterIds[i]);
                            int clusterMidX = (cluster.getFrames().get(0).getPoint().x + cluster.getFrames().get(cluster.getFrames().size() - 1).getPoint().x) / 2;

                            int minY1 = thumb.getY() - 2 * step * (clusterMidX + 10) / (thumb.getX() - startXDashed);
                            int maxY1 = thumb.getY() + 1 * step * (endX - clusterMidX) / (endX - startXDashed);

                            Line resultLine = LineUtils.getHorizontalLine(cluster, colorPixels, originalBitmap, startXDashed, thumb.getX() + (2 * (endX - thumb.getX()) / 5)
                                    , minLength, thumb, minY1, maxY1, colorThreshold, LineUtils.LineType.HEAD_LINE, regionColor);

                            if (resultLine.getPoints().size() > 5) {
                                probableHeadLines.add(resultLine);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };


            Thread thread1 = new Thread(runnable1);
            Thread thread2 = new Thread(runnable2);

            thread1.start();
            thread2.start();

            // Both joins finish before returning, so callers never see a list that is still being
            // filled.
            thread1.join();
            thread2.join();
            System.out.println("Probable head lines 1: " + probableHeadLines.size());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return probableHeadLines;
    }
}
