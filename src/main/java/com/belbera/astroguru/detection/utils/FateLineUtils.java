/*
 * Finds candidate fate lines around an origin point on a grid of image frames and picks the best
 * one. The first getFateLine scans frame cells near the origin on two threads, asks
 * VerticalLineUtils for a vertical line in each single-frame cluster and keeps those with more
 * than 5 points. The second getFateLine passes such candidates through FateLineFilter, scores each
 * survivor with scoreFateLine and returns the highest-scoring one. The first overload also sets
 * the static ImageFrame.BLACK_THRESHOLD, which stays changed after the call.
 */
package com.belbera.astroguru.detection.utils;

import android.graphics.Bitmap;
import android.util.Pair;

import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FateLineUtils {

    //this method filters through the array, rejecting lines that are not a clean streak
    //essentially preprocessing it before the actual method
    public static List<Line> FateLineFilter(List<Line> fateLineArray, Point origin, int width, int[][] skin){

        List<Line> rtrnList= new ArrayList<>();

        for (Line l:
             fateLineArray) {

            // Lines that are null, have null points or have fewer than 2 points are dropped before
            // any index lookup.
            if (l==null||l.getPoints()==null||l.getPoints().size()<2){
                continue;
            }

            List<Point> points = new ArrayList<>();

            // Points are copied so sorting does not reorder the line's own list.
            points.addAll(l.getPoints());

            LineUtils.sortAlongY(points);

            int lengthY = points.get(points.size() - 1).getY() - points.get(0).getY();

            LineUtils.sortAlongX(points);

            // Quantile points are picked by index in the x-sorted copy: with 20 points, index 5 is
            // the quarter point and 20*5/6 = 16 the later one.
            int relativeX = points.get(points.size() * 1 / 4).getX() - origin.getX();

            boolean sufficientLength = points.size() > 15 && lengthY > 23;
            // Example: width 600 and origin x 200 give a limit of 4*400/10 = 160, so the quarter
            // point must lie left of x = 360, and the 5/6 point must lie right of x = 190.
            boolean reasonableSlant = relativeX < 4 * (width - origin.getX()) / 10;
            boolean greaterThanThird = points.get(points.size() * 5 / 6).getX() > origin.getX() - 10;

            boolean toPush = true;

            if (!sufficientLength){
                toPush = false;
            }else if(!reasonableSlant){
                toPush = false;
            }else if (!greaterThanThird){
                toPush = false;
            }

            if(toPush){
                rtrnList.add(l);
            }

        }

        return rtrnList;

    }

    /**
     * With xAxis and yAxis both 0, as both calls in this class pass, the cluster holds at most the
     * frame at (x, y); only in-range, non-null frames that pass checkIfFrameEligible are added.
     */
    private static Cluster buildFrameCluster(ImageFrame[][] skin, int x, int y, int xAxis, int yAxis) {
        Cluster frames = new Cluster();
        for (int i = 0; i <= xAxis; i++) {
            for (int j = 0 - yAxis; j <= yAxis; j++) {
                int tempX = x + i;
                int tempY = y + j;
                if (tempX > 0 && tempX < skin.length
                        && tempY > 0 && tempY < skin[tempX].length
                        && skin[tempX][tempY] != null
                        && skin[tempX][tempY].checkIfFrameEligible()) {
                    frames.addFrame(skin[tempX][tempY]);
                }
            }
        }
        return frames;
    }

    public static List<Line> getFateLine(final Point origin, final int height, final int[][] cStartSkin, final Bitmap image, final int width, final int maxAngle, final int maxDegree, final ImageFrame[][] skin) {
        // BLACK_THRESHOLD is static, so this value stays set for ImageFrame after the method
        // returns.
        ImageFrame.BLACK_THRESHOLD = 0.012;
        // Both worker threads add to this list, hence the synchronized wrapper.
        final List<Line> output = Collections.synchronizedList(new ArrayList<Line>());
        final int FRAME_WIDTH = skin[0][0].getWidth();
        final int FRAME_HEIGHT = skin[0][0].getHeight();
        try {
            Thread leftThread;
            Thread rightThread;

            // The origin is converted from pixels to frame grid coordinates, using the size of
            // skin[0][0] for every frame.
            final int frameX = origin.getX() / FRAME_WIDTH;
            final int frameY = origin.getY() / FRAME_HEIGHT;
            final int rightLimit = frameX + 5;
            //left part
            Runnable leftPartRunner = new Runnable() {
                @Override
                public void run() {
                    // The left worker covers frame columns from frameX-2 up to rightLimit/2
                    // exclusive, and rows from frameY-9 while the row stays below both
                    // width/FRAME_HEIGHT*4/5 and frameY+8.
                    int index = frameX - 2;
                    while (index < rightLimit / 2) {
                        try {
                            int cond1 = width / FRAME_HEIGHT * 3 / 4;
                            int counter = frameY - 9;
                            System.out.println("cond1: " + cond1 + " , " + frameY + " : " + counter);
                            for (; counter < width / FRAME_HEIGHT * 4 / 5 && counter < frameY + 8; counter++) {
                                Cluster cluster = buildFrameCluster(skin, index, counter, 0, 0);
                                Line fateLineLeft = VerticalLineUtils.getVerticalLine(cluster, cStartSkin, image, origin, height, maxAngle, width * 17 / 18, maxDegree, true, LineUtils.LineType.FATE_LINE);
                                if (fateLineLeft != null && fateLineLeft.getPoints().size() > 5) {
                                    output.add(fateLineLeft);
                                }
                            }
                            index++;

                        } catch (Exception es) {
                            // A failure skips the rest of that column and the scan moves to the
                            // next one, so one bad cell does not stop the worker.
                            es.printStackTrace();
                            index++;
                        }

                    }
                }
            };
            leftThread = new Thread(leftPartRunner);
            leftThread.start();
            Runnable rightPartRunner = new Runnable() {
                @Override
                public void run() {
                    // The right worker continues from column rightLimit/2 up to frameX+5
                    // exclusive, with rows limited to below frameY+6 rather than frameY+8.
                    int index = rightLimit / 2;
                    while (index < rightLimit) {
                        try {
                            for (int j = frameY - 9; j < width / FRAME_HEIGHT * 4 / 5 && j < frameY + 6; j++) {
                                Cluster cluster = buildFrameCluster(skin, index, j, 0, 0);
                                Line fateLineLeft = VerticalLineUtils.getVerticalLine(cluster, cStartSkin, image, origin, height, maxAngle, width * 17 / 18, maxDegree, true, LineUtils.LineType.FATE_LINE);
                                if (fateLineLeft != null && fateLineLeft.getPoints().size() > 5) {
                                    output.add(fateLineLeft);
                                }
                            }
                            index++;

                        } catch (Exception es) {
                            es.printStackTrace();
                            index++;
                        }

                    }
                }
            };

            rightThread = new Thread(rightPartRunner);
            rightThread.start();

            // Both workers are joined before returning, so the list is complete; an exception
            // here, such as an interruption while joining, is printed and null is returned.
            leftThread.join();
            rightThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return output;


    }

    /**
     * Combines match count, length, spread, brightness and position terms into an integer score
     * where larger is better. points counts line points whose (x, y) pair equals an entry of
     * searchPoints, each adding 5.
     */
    private static int scoreFateLine(Line l, Point origin, int[][] skin, int height, int width, List<Pair<Integer, Integer>> searchPoints) {
        int points = 0;

        for (Point p : l.getPoints()) {
            if (searchPoints.contains(new Pair<Integer, Integer>(p.x, p.y))) {
                points++;
            }
        }

        List<Point> sortYList = new ArrayList<>();

        sortYList.addAll(l.getPoints());

        LineUtils.sortAlongY(sortYList);

        int minDistanceFate = LineUtils.getMinDistFromCenter(origin, sortYList);

        //length of fateline
        int lengthY = sortYList.get(sortYList.size() - 1).getY() - sortYList.get(0).getY();
        // Offsets from the origin's y are read at the 3/4, 1/10 and 7/8 positions of the y-sorted
        // points.
        int avg75Y = sortYList.get(sortYList.size() * 3 / 4).getY() - origin.getY();
        int avg10y = Math.abs(sortYList.get(sortYList.size() * 1 / 10).getY() - origin.getY());
        int avg87 = sortYList.get(sortYList.size() * 7 / 8).getY() - origin.getY();

        LineUtils.sortAlongX(sortYList);

        int lengthX = sortYList.get(sortYList.size() * 6 / 7).getX() - sortYList.get(sortYList.size() * 1 / 7).getX();
        int minDistanceHall = Math.abs(sortYList.get(sortYList.size() * 5 / 6).getX() - (origin.getX() + width) / 2);

        double brightness = LineUtils.getBrightness(l);

        System.out.println("lengthY: " + lengthY);
        System.out.println("brightness: " + brightness);
        System.out.println("minDistanceFate: " + minDistanceFate);
        System.out.println("minDistanceFate - avg: " + (minDistanceFate - (width - origin.getX()) / 20));

        double score = 0;

        // Example: lengthY 130 adds sqrt(100)*10 = 100, while any length of 30 or less adds only
        // 10.
        score += Math.sqrt(lengthY > 30 ? lengthY - 30 : 1) * 10;
        score += 0.3 * lengthX;
        score += 500 * brightness;
        // The 5/6 x point is compared with the midpoint of origin x and width; beyond 20 pixels
        // each further pixel costs 0.1.
        score -= 0.1 * (minDistanceHall > 20 ? minDistanceHall - 20 : 0);

        // Example: minDistanceFate 25 costs 1.5*10^1.5 ≈ 47; at 15 or less a third of the distance
        // is used, so 12 costs 1.5*4^1.5 = 12.
        score -= 1.5 * Math.pow(Math.abs(minDistanceFate > 15 ? minDistanceFate - 15 : minDistanceFate / 3), 1.5);
        // An avg75Y above 10 costs nothing; otherwise the cost is 0.9 times twice its absolute
        // value, e.g. 5 costs 9 and -20 costs 36.
        score -= 0.9 * (Math.abs(avg75Y > 10 ? 0 : avg75Y * 2));
        score += 0.3 * avg87;
        score -= 0.5 * avg10y > 10 ? (Math.sqrt(avg10y - 10)) : 0;
        score += 5 * points;

        // The cast truncates toward zero.
        return (int) score;
    }

    /**
     * Returns an empty Line when no candidate survives the filter. Starting from Integer.MIN_VALUE
     * lets the first scored line win, and on equal scores the earlier line is kept. probableHall
     * serves as the width in both FateLineFilter and scoreFateLine.
     */
    public static Line getFateLine(List<Line> actualList, int[][] skin, Point origin, int height, int width, int probableHall, List<Pair<Integer, Integer>> searchPoints) {

        Line fateline = new Line();
        int maxPoints = Integer.MIN_VALUE;

        List<Line> linesToCheck = FateLineFilter(actualList, origin, probableHall, skin);

        for (Line l : linesToCheck) {
            int points = scoreFateLine(l, origin, skin, width, probableHall, searchPoints);
            System.out.println("FateLine score: " + points);
            if (points > maxPoints) {
                System.out.println("FateLine probable score: " + points);
                maxPoints = points;
                fateline = l;
            }
        }

        return fateline;
    }
}
