/*
 * Finds life-line candidates on a palm image and picks one. The frame-scanning getLifeLine walks a
 * grid of image frames in two threads, one over the left columns and one over the right. At each
 * cell it asks VerticalLineUtils for a vertical line, gathers lines of more than five points into
 * one synchronized list and records a count in verticalLinesFound. The list-taking getLifeLine
 * passes candidates through lifeLineFilter, scores each survivor with scoreLifeLine and returns
 * the best. The scan also sets the static ImageFrame.BLACK_THRESHOLD, which is shared state.
 */
package com.belbera.astroguru.detection.utils;

import android.graphics.Bitmap;
import android.util.Pair;

import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.impl.cluster.Cluster;
import com.belbera.astroguru.utils.AbSetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LifeLineUtils {

    /**
     * Set by each frame scan to the number of kept candidates, or to a third of it by integer
     * division when AbSetter.isPalmistryUserEnabled is true.
     */
    public static int verticalLinesFound = 0;

    /**
     * Collects non-null, eligible frames from first indexes i..i+bi and second indexes j-bj..j+bj.
     * The lower-bound checks are strict, so index 0 in either dimension is skipped. With bi = bj =
     * 0, as both scans call it, the result holds at most frame [i][j], and a negative index such
     * as k = -3 gives an empty cluster.
     */
    private static Cluster collectCluster(ImageFrame[][] imageFrames, int i, int j,int bi,int bj) {
        Cluster cluster = new Cluster();
        for (int k1 = 0; k1 <= bi; k1++) {
            for (int k2 = bj*-1; k2 <= bj; k2++) {
                if(i + k1 > 0 && i + k1 < imageFrames.length){
                    if(j + k2 > 0 && j + k2 < imageFrames[i + k1].length){
                        if (imageFrames[i + k1][j + k2] != null){
                            if(imageFrames[i + k1][j + k2].checkIfFrameEligible()){
                                cluster.addFrame(imageFrames[i + k1][j + k2]);
                            }
                        }
                    }
                }
            }
        }
        return cluster;
    }

    public static List<Line> getLifeLine(Point point, int i, int[][] pixelValues,Bitmap bitmap, int j5, int j2, int j3, ImageFrame[][] imageFrames){

        ImageFrame.BLACK_THRESHOLD = .012;
        // both worker threads add to this list
        final List<Line> lines = Collections.synchronizedList(new ArrayList<>());

        final int startColumn;
        final int j4;
        final int j6;
        final int w = imageFrames[0][0].getWidth();
        final int h =  imageFrames[0][0].getHeight();

        try{
            // startColumn is the grid column of the midpoint between the point's x and j3, e.g. x
            // = 100, j3 = 500, w = 20 gives 600 / 2 / 20 = 15. A failure in this block returns
            // null before any thread starts.
            startColumn = (point.getX()+j3)/2 / w;
            j4 = point.getY() / h;
            j6 = (int)(j2 + 0.60*(j5-j2));
        }catch (Exception e){
                e.printStackTrace();
                return null;
        }

        int rightRowLimit = (int)(j2 + 0.37*(j5-j2));
        try {
            // left half of palm
            int imageFrame_WIDTH = j3 / w+1;
            // Columns below half of imageFrame_WIDTH go to the left thread, starting at
            // startColumn, and the rest go to the right thread, so a startColumn at or past that
            // half leaves the left scan empty. The reset runs once, before both threads.
            VerticalLineUtils.resetMaps();


            Runnable leftRunnable = new Runnable() {
                @Override
                public void run() {
                    int j = startColumn;
                    while (j < imageFrame_WIDTH/2) {
                        // If one column throws, the rest of that column is skipped and j still
                        // advances to the next column.
                        try {
                            int k = j4 - 7;
                            System.out.println("cond1: "+ (j5/h*5/6) +" , "+ j4 +" : " + k);
                            // The limits use integer division, e.g. j5 = 800, h = 20 gives 800 /
                            // 20 * 7 / 10 = 28, and rows start seven above the point's row.
                            for (;k<j5/h*7/10 && k<j6;k++) {
                                Line l = VerticalLineUtils.getVerticalLine(collectCluster(imageFrames,j,k,0,0),pixelValues,bitmap,point, i, j2, j5, j3,true,LineUtils.LineType.LIFE_LINE);
                                if(l!=null && l.getPoints().size() > 5)                         lines.add(l);
                            }
                            j++;
                        }catch (Exception e){
                            e.printStackTrace();
                            j++;
                        }
                    }
                }
            } ;
            Thread leftHalfThread = new Thread(leftRunnable);
            leftHalfThread.start();

            // right half of palm
            Runnable rightRunnable = new Runnable() {
                @Override
                public void run() {
                    int j = imageFrame_WIDTH / 2;
                    while (j < imageFrame_WIDTH) {
                        try {
                            // Here the j5 limit is a double, e.g. 40 * 6.3 / 10 = 25.2, so row 25
                            // is still scanned; the second cap is rightRowLimit rather than j6.
                            for (int k = j4 - 8; k < j5/h*6.3/10 &&  k<rightRowLimit ; k++) {
                                Line l = VerticalLineUtils.getVerticalLine(collectCluster(imageFrames,j,k,0,0), pixelValues, bitmap, point, i, j2, j5, j3, true, LineUtils.LineType.LIFE_LINE);
                                if (l != null && l.getPoints().size() > 5) lines.add(l);

                            }
                            j++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            j++;
                        }
                    }
                }
            };
            Thread rightHalfThread = new Thread(rightRunnable);
            rightHalfThread.start();

            // Counting waits for both joins so every added line is seen; an interrupt during a
            // join lands in the catch and yields null.
            leftHalfThread.join();
            rightHalfThread.join();

            if(AbSetter.isPalmistryUserEnabled)verticalLinesFound = lines.size()/3;
            else verticalLinesFound = lines.size();
            System.out.println("Vertical lines Count: "+lines.size());
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keeps lines with more than 15 points and a y span over 23. In x order, the point a quarter
     * along must lie less than 70% of (width - central x) right of the central x, and the point
     * five-sixths along must lie right of central x minus 40; e.g. width 1000 and central x 400
     * give a limit of 420. Sorting works on a copy.
     */
    public static  List<Line> lifeLineFilter(List<Line> lines,Point centralLinePoint,int width, int[][] pixelValues){

        List<Line> filteredLines = new ArrayList<>();

        for(Line line:lines){
            if(line!=null && line.getPoints()!=null && line.getPoints().size()>= 2){

                boolean allPassed = true;

                List<Point> points = new ArrayList<>();
                points.addAll(line.getPoints());
                LineUtils.sortAlongY(points);
                int lengthY = points.get(points.size()-1).getY() - points.get(0).getY();
                LineUtils.sortAlongX(points);
                int minDistanceLife = points.get(points.size()*1/4).getX() - centralLinePoint.getX();

                allPassed = allPassed &&
                        points.size() > 15 &&
                        lengthY > 23 &&
                        minDistanceLife < (width - centralLinePoint.getX())*7/10 &&
                        points.get(points.size()*5/6).getX() > centralLinePoint.getX() - 40;

                if(allPassed) filteredLines.add(line);

            }
        }

        return filteredLines;
    }


    /**
     * Points are sorted by y to sample q0, q1 and q2 at 3/4, 1/25 and 7/8 of the list, then by x
     * for lengthX (the span from 1/7 to 6/7) and for the median x used in q4. Each point also
     * found in ml adds 3.
     */
    private static int scoreLifeLine(Line line,final Point centralLinePoint,final int[][] pixelValues,final int height,final int width,final List<Pair<Integer,Integer>> ml) {


        int redColorCount = 0;


        for (Point point : line.getPoints()){
            if (ml.contains(new Pair<>(point.x,point.y))) {
                ++redColorCount;
            }
        }
        List<Point> points = new ArrayList<>();
        points.addAll(line.getPoints());
        LineUtils.sortAlongY(points);
        int minDistanceLife = LineUtils.getMinDistFromCenter(centralLinePoint, points);
        int lengthY = points.get(points.size()-1).getY() - points.get(0).getY();
        int q0 = points.get(points.size()*3/4).getY() - centralLinePoint.getY();
        int q1 = Math.abs(points.get(points.size()*1/25).getY() - centralLinePoint.getY());
        int q2 = points.get(points.size()*7/8).getY() - centralLinePoint.getY();
        LineUtils.sortAlongX(points);
        int lengthX = points.get(points.size()*6/7).getX() - points.get(points.size()*1/7).getX();
        int q4 = Math.abs(points.get(points.size()*1/2).getX() - (centralLinePoint.getX() + width)/2);
        double avgb = LineUtils.getBrightness(line);

        System.out.println("lengthY: " + lengthY);
        System.out.println("brightness: " + avgb);
        System.out.println("minDistanceLife: " + minDistanceLife);
        System.out.println("minDistanceLife - avg: " + (minDistanceLife - (width - centralLinePoint.getX())/20));

        // Only length beyond 30 counts, e.g. lengthY = 66 gives sqrt(36) * 8 = 48. The q0 term is
        // zero once q0 exceeds 10, and the q1 term applies once q1 is 3 or more. intValue
        // truncates toward zero.
        Double score = Math.sqrt(lengthY > 30? lengthY - 30 : 1)*8 +
                lengthX * 0.4 +
                avgb*500 -
                (q4 > 20? q4 - 20: 0)*0.1 -
                Math.pow(Math.abs(minDistanceLife > 15? minDistanceLife - 15 : minDistanceLife/3), 1.2)*1.5 -
                0.4*Math.abs(q0 > 10? (q0 - 5)*0: q0*2) +
                Math.sqrt(q2 > 0? q2: 0)*0.3 -
                (Math.abs(q1)*4 > 10? q1 - 10 : 0) +
                redColorCount*3;

        return score.intValue();
    }

    /**
     * Keeps the strict maximum, so ties go to the earlier line; with no survivors an empty new
     * Line comes back, not null.
     */
    public static Line getLifeLine(List<Line> lines,final int[][] pixelValues,final Point centralLinePoint,final int height,final int j4,final int width,final List<Pair<Integer,Integer>> ml){
        int maxScore = Integer.MIN_VALUE;
        Line lifeLine = new Line();

        List<Line> filtered = lifeLineFilter(lines,centralLinePoint,width,pixelValues);
        for(Line line:filtered){

            int score = scoreLifeLine(line,centralLinePoint,pixelValues, j4,width,ml);
            System.out.println("LifeLine score: "+score);
            if(score>maxScore){

                System.out.println("LifeLine probable score: "+score);

                lifeLine = line;
                maxScore = score;

            }
        }

        return lifeLine;
    }
}
