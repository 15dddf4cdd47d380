/*
 * Selects a heart line in two stages, anchored mainly to the right of the thumb point. The
 * cluster-based getHeartLine scans cell columns from just left of the thumb to endX and keeps the
 * clusters that have enough frames for the band's density. It then traces a horizontal line per
 * cluster on two worker threads and passes the results through heartLineFilter. The list-based
 * getHeartLine tests each line with isHeartLineCandidate, scores the passing ones with
 * heartLineScore and returns the best.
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

public class HeartLineUtils {

    /**
     * Returns the highest-scoring candidate. bestHeartLine starts as a new Line rather than null,
     * so when no line passes the candidate test the caller receives that fresh object. No filter
     * runs here; the cluster search applies heartLineFilter to its own result.
     */
    public static Line getHeartLine(List<Line> lines, Point thumb, int[][] colorPixels, int startX, int endX, List<Pair<Integer, Integer>> darkPixels) {
        Line bestHeartLine = new Line();

        int halfThumbX = thumb.getX();
        int quarterLen = (endX - startX) / 6;
        double currentScore, score = Integer.MIN_VALUE;
        for (Line line : lines) {
            double length = LineUtils.getLength(line);
            double gradientB = LineUtils.getGradient(line);
            double gradientE = LineUtils.getGradient(line, 0.75f, 1);

            List<Point> points = LineUtils.sortAlongX(line);
            // beginY averages the y values found 5% and 95% of the way through the x-ordered
            // points, e.g. indices 2 and 38 of 40. endY is the y of the last point in that order.
            int beginY = (points.get(points.size() * 19 / 20).y + points.get(points.size() * 1 / 20).y) / 2;
            int endY = points.get(points.size() - 1).y;

            int deltaY = thumb.getY() - beginY;

            int deltaX = LineUtils.getDeltaXFromCenter(line, thumb);
            // The ideal offset is half the distance from thumb x to endX (thumb x 300 and endX
            // 1000 give 350). The branches turn deltaX into its absolute distance from that value,
            // so 300 and 400 both become 50.
            int shouldBeDeltaX = ((endX + thumb.getX()) / 2) - thumb.getX();
            if (deltaX > shouldBeDeltaX) {
                deltaX = deltaX - shouldBeDeltaX;
            } else {
                deltaX = shouldBeDeltaX - deltaX;
            }

            double density = LineUtils.getDensity(line, length);
            double brightness = LineUtils.getBrightness(line);

            int darkPixelFactor = 0;
            for (Point point : line.getPoints()) {
                Pair<Integer, Integer> pair = new Pair<>(point.x, point.y);
                if (darkPixels.contains(pair)) {
                    darkPixelFactor++;
                }
            }

            int minDistFromCenter = LineUtils.getMinDistFromCenter(thumb, points);

            // The candidate test uses the whole-line gradient and the end y, while the score uses
            // the last-quarter gradient.
            if (isHeartLineCandidate(length, gradientB, endY, thumb)) {
                currentScore = heartLineScore(length, brightness, gradientB, gradientE, deltaY, deltaX, density, darkPixelFactor, minDistFromCenter);
                System.out.println("heart score: " + currentScore);
                if (currentScore > score) {
                    System.out.println("Probable heart line: " + currentScore);
                    score = currentScore;
                    bestHeartLine = line;
                }
            }
        }

        if (bestHeartLine == null || bestHeartLine.getPoints().size() <= 5) {
            System.out.println("No fate line found");
        }

        return bestHeartLine;
    }

    /**
     * Keeps lines with more than 13 points and an x span over 20 whose vertical extent stays
     * within half the second dimension of grayColorPixels on each side of the thumb. The point
     * three quarters of the way along in x order must also lie more than 5 right of the thumb, and
     * the fourth point from the end more than 8. There is no empty-line check; the cluster search
     * hands in only lines with more than four points.
     */
    public static List<Line> heartLineFilter(List<Line> lines, Point thumb, int[][] grayColorPixels) {
        List<Line> filteredLines = new ArrayList<>();

        for (Line line : lines) {
            boolean isHeartLine = true;
            List<Point> points = new ArrayList<>();
            points.addAll(line.getPoints());

            LineUtils.sortAlongY(points);
            isHeartLine = thumb.getY() - points.get(0).getY() < grayColorPixels[0].length / 2
                    && points.get(points.size() - 1).getY() - thumb.getY() < grayColorPixels[0].length / 2
                    && points.size() > 13;


            LineUtils.sortAlongX(points);
            int leftX = points.get(0).getX();
            int rightX = points.get(points.size() - 1).getX();
            int delX = rightX - leftX;

            isHeartLine = isHeartLine && delX > 20;
            if (isHeartLine) {
                // With 14 points both indices are 10 (3*14/4 and 14-4).
                int x30 = points.get(3 * points.size() / 4).getX();
                int x10 = points.get(points.size() - 4).getX();
                int delX3010 = x30 - thumb.getX();
                int delX1010 = x10 - thumb.getX();
                isHeartLine = isHeartLine && delX3010 > 5 && delX1010 > 8;
                if (isHeartLine) {
                    filteredLines.add(line);
                }
            }


        }

        return filteredLines;
    }

    /**
     * Builds a weighted sum in which higher is better. Length, brightness, density and dark-pixel
     * hits add to it. Offsets, an end gradient away from -0.35 and distance from the center
     * subtract from it. gradientB is accepted but does not enter the sum.
     */
    private static double heartLineScore(double length, double brightness, double gradientB, double gradientE,
                                         int deltaY, int deltaX, double density, int darkPixelFactor, int minDistFromCenter) {
        System.out.println("Dark Pixel Count: " + darkPixelFactor);

        // Offsets below -4 are stretched: -14 becomes -(10^1.6) ≈ -39.8, truncated to -39. The
        // deltaY term below then charges 0.2*29^1.4 ≈ 22 for it.
        if (deltaY < -4) {
            deltaY = (int) (-1 * pow(abs(deltaY) - 4, 1.6d));
        }
        System.out.println("Heart Grad end: " + gradientE);
        System.out.println("brightness: " + brightness);
        System.out.println("Delta x: " + deltaX);
        System.out.println("Density: " + density);
        System.out.println("delta Y : " + deltaY);

        // Any deltaX below 15 gets 15 added, so a line exactly at the ideal offset still pays
        // 0.6*15 = 9.
        if (deltaX < 15) {
            deltaX += 15;
        } else if (deltaX < 5) {
            deltaX += 5;
        }
        double score = 0;

        final double lengthWeight = 1;
        final double brightnessWeight = 30;
        final double deltaXWeight = -0.6;
        final double deltaYWeight = -0.2;
        final double gradWeight = -2;
        final double densityWeight = 3;
        final double darkPixelWeight = 1;
        final double minDistWeight = -2;
        System.out.println("Length score: " + lengthWeight * (sqrt(length > 25 ? length - 25 : 1) * 12));
        System.out.println("Density score: " + densityWeight * (density));
        System.out.println("Brightness score: " + brightnessWeight * brightness);
        System.out.println("DeltaX score: " + deltaXWeight * deltaX);
        System.out.println("DeltaY score: " + deltaYWeight * pow(abs(deltaY) > 10 ? (abs(deltaY) - 10) : abs(deltaY), 1.5d));
        // Length beyond 25 counts as sqrt(length-25)*12, e.g. 61 gives 72; a length of 25 or less
        // gives 12.
        score += lengthWeight * (sqrt(length > 25 ? length - 25 : 1) * 12);
        score += brightnessWeight * brightness;
        score += deltaYWeight * pow(abs(deltaY) > 10 ? (abs(deltaY) - 10) : abs(deltaY), 1.4d);
        score += deltaXWeight * deltaX;
        // The end gradient costs nothing at -0.35, while at 0 it costs 2*1.75^1.8 ≈ 5.5.
        score += gradWeight * pow(abs(5 * (gradientE + 0.35)), 1.8d);
        score += darkPixelWeight * darkPixelFactor;
        score += densityWeight * (density);
        // Distance from the center has no free margin here: 9 costs 2*27 = 54.
        score += minDistWeight * pow(minDistFromCenter, 1.5d);
        System.out.println("Heart line score: " + score);

        return score;
    }


    private static boolean isHeartLineCandidate(double length, double gradient, int y, Point thumb) {
        return length > 35 && gradient < 0.5 && gradient > -1.8
                && y < thumb.getY() + 10;
    }


    /**
     * Once any lines were traced, returns heartLineFilter's result; otherwise returns the empty
     * synchronized list. If an exception escapes before filtering, the lines gathered so far are
     * returned unfiltered.
     */
    public static List<Line> getHeartLine(Point thumb, int step, int[][] colorPixels, Bitmap originalBitmap, int[][] colorRegion, int colorRegionWidth, int colorRegionHeight, Map<Integer, Cluster> clusters, int startX, int endX, int minLength, int colorThreshold, boolean regionColor, int cWidth, int cHeight) {
        // filled from two worker threads
        List<Line> probableHeartLines = Collections.synchronizedList(new ArrayList<Line>());

        try {

            final Map<Integer, Cluster> clusterMap = new HashMap<>();
// finding clusters in heart line
            int endXFrame = thumb.getX() / colorRegionWidth - 6;
            final int startYDashed = (thumb.getY() - (3 * step) / 4) / colorRegionHeight;
            final int startY2Dashed = (thumb.getY() + (2 * step) / 3) / colorRegionHeight;
            int endY2;
            int count = 0;
            int scannedCount = 0;
            int minFrameCount = 0;
            for (endXFrame = endXFrame; endXFrame < endX / colorRegionWidth; endXFrame += 1) {
                // The lower row bound adds the integer quotient (endX - column)/(endX - startX)
                // times step. For example, endX 1000, startX 0 and column 40 give 960/1000 = 0, so
                // rows stop at the thumb's own row.
                endY2 = (thumb.getY() / colorRegionHeight) + (((endX - endXFrame) * 1) / (endX - startX)) * step / colorRegionHeight;
                for (int y = startYDashed; y < endY2; y++) {
                    if (colorRegion[endXFrame][y] != -1) {
                        if (!clusterMap.keySet().contains(colorRegion[endXFrame][y])) {
                            final Cluster cluster = clusters.get(colorRegion[endXFrame][y]);
                            clusterMap.put(colorRegion[endXFrame][y], cluster);
                            count++;
                        }
                    }
                    scannedCount++;
                }
            }

            // Same density rule as the head-line search: 41 to 80 distinct clusters require 2
            // frames, and 40 or fewer keep every cluster.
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

            // Removal is deferred, because changing clusterMap while iterating its key set would
            // throw ConcurrentModificationException.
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
            System.out.println("No of heart line clusters: " + clusterMap.size() + " scanned count: " + scannedCount);

            final Integer[] clusterIds = new Integer[clusterMap.keySet().size()];

            clusterMap.keySet().toArray(clusterIds);


            // This final alias exists because probableHeartLines is reassigned after filtering, so
            // the anonymous Runnables cannot capture it directly.
            final List<Line> probableHeartLinesList = probableHeartLines;
            Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    // The workers split the ids at n/2 and only read clusterMap. Each cluster is
                    // traced across x from a third of the scan width left of the thumb to endX,
                    // with y within one step of the thumb. Lines with more than four points are
                    // kept.
                    for (int i = 0; i < clusterIds.length / 2; i++) {
                        try {

                            final Cluster cluster = clusterMap.get(clusterIds[i]);
                            Line resultLine = LineUtils.getHorizontalLine(cluster, colorPixels, originalBitmap, thumb.getX() - (endX - startX) / 3, endX,
                                    minLength, thumb, thumb.getY() - step * 1, step + thumb.getY(), colorThreshold, LineUtils.LineType.HEART_LINE, regionColor);

                            if (resultLine.getPoints().size() > 4) {
                                probableHeartLinesList.add(resultLine);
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
                            Line resultLine = LineUtils.getHorizontalLine(cluster, colorPixels, originalBitmap, thumb.getX() - (endX - startX) / 3, endX,
                                    minLength, thumb, thumb.getY() - step * 1, step + thumb.getY(), colorThreshold, LineUtils.LineType.HEART_LINE, regionColor);

                            if (resultLine.getPoints().size() > 4) {
                                probableHeartLinesList.add(resultLine);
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

            // Filtering waits for both joins, so it sees every traced line.
            thread1.join();
            thread2.join();
            System.out.println("No of probable heart lines: " + probableHeartLines.size());
            if (probableHeartLines.size() > 0) {
                // heartLineFilter builds a new list, so the list returned from here on is no
                // longer the synchronized one.
                probableHeartLines = heartLineFilter(probableHeartLines, thumb, colorPixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return probableHeartLines;
    }
}
