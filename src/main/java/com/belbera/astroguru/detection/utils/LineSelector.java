/*
 * Chooses the final fate, head, heart and life lines from per-type candidate lists. Each goes
 * through its scorer in FateLineUtils, HeadLineUtils, HeartLineUtils or LifeLineUtils and then
 * through smoothLine. Earlier picks shape later ones: heart candidates lose points lying on the
 * chosen head line, and life candidates lose points lying on the head, heart and fate lines, with
 * the Line objects edited in place. Candidates go in through addProbableLines, getHeadLine must
 * come before getHeartLine, and getLifeLine reads all three stored picks. getFateLine and
 * getLifeLine clear every list, while the head and heart getters remove only their own.
 */
package com.belbera.astroguru.detection.utils;

import android.util.Pair;
import android.util.SparseArray;

import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LineSelector {

    /**
     * Picks kept for trimming: headLine and heartLine hold the scorer's unsmoothed result while
     * their getters return smoothed lines, but fateLine holds the smoothed one.
     */
    private Line fateLine, headLine, heartLine;
    private SparseArray<List<Line>> probableLines = new SparseArray<>(3);
    private Point origin;
    private int[][] pixelValues;
    private int imageWidth;
    private int margin;
    private int lineLength;
    private int threshold;
    private final List<Pair<Integer,Integer>> pairs;


    public LineSelector(Point origin, int[][] pixelValues, int imageWidth, int margin,int lineLength, int threshold, List<Pair<Integer,Integer>> pairs) {

        this.probableLines.clear();
        this.origin = origin;
        this.pixelValues = pixelValues;
        this.imageWidth = imageWidth;
        this.margin = margin;
        this.lineLength = lineLength;
        this.threshold = threshold;
        this.pairs = pairs;
    }

    /**
     * Only heart candidates longer than a tenth of imageWidth - margin are trimmed, each in place
     * by resolveOverlap, so the full list later given to HeartLineUtils sees the edits. A missing
     * heart list throws inside the try and is only printed.
     */
    private void trimAgainstHeartLines(Line headLine) {
        try {
            List<Line> heartLines = filterByLength(
                    probableLines.get(LineUtils.LineType.HEART_LINE.getValue()),
                    (imageWidth - margin)/10
            );

            if (heartLines.size() > 0) {
                for (Line heartLine1 : heartLines) {
                    resolveOverlap(headLine, heartLine1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier list for the same type; SparseArray stores the list itself, so later
     * trimming edits the caller's Line objects.
     */
    public void addProbableLines(LineUtils.LineType lineType, List<Line> lines) {
        probableLines.put(lineType.getValue(), lines);
    }

    public Line getFateLine() {
        // Because this clears every stored list, life candidates must be added after it for
        // getLifeLine to see them and to trim them against this fate line.
        fateLine = FateLineUtils.getFateLine(probableLines.get(LineUtils.LineType.FATE_LINE.getValue()),pixelValues,origin,threshold, lineLength, imageWidth,pairs);
        fateLine = smoothLine(fateLine, false);
        probableLines.clear();
        return fateLine;
    }

    public Line getHeadLine() {
        headLine = HeadLineUtils.getHeadLine(probableLines.get(LineUtils.LineType.HEAD_LINE.getValue()),origin,pixelValues,margin,imageWidth,pairs);
        probableLines.remove(LineUtils.LineType.HEAD_LINE.getValue());
        return smoothLine(headLine, true);
    }

    public  Line getHeartLine() {
        // Read before trimming, but trimming edits these same Line objects, so HeartLineUtils
        // receives the trimmed points.
        List<Line> heartLines = probableLines.get(LineUtils.LineType.HEART_LINE.getValue());
        trimAgainstHeartLines(headLine);
        heartLine = HeartLineUtils.getHeartLine(heartLines,origin,pixelValues,margin,imageWidth,pairs);
        probableLines.remove(LineUtils.LineType.HEART_LINE.getValue());
        return smoothLine(heartLine, true);
    }

    public Line getLifeLine() {
        List<Line> lifeLines = probableLines.get(LineUtils.LineType.LIFE_LINE.getValue());
        // When the head or heart line has two or more points, the stored life list must be
        // non-null, because the trimming loops iterate it outside their try blocks.
        trimByLifeLines(headLine, heartLine, fateLine);
        Line lifeLine = LifeLineUtils.getLifeLine(lifeLines,pixelValues,origin,threshold, lineLength,imageWidth,pairs);
        lifeLine = smoothLine(lifeLine, false);
        probableLines.clear();
        return lifeLine;
    }


    /**
     * Removes from line2 the points that sit on line1 where the two overlap in x, then keeps line2
     * only from its last x gap over 5. Nothing changes when line1 has fewer than 10 points or when
     * its third-last point does not pass line2's first x.
     */
    private void resolveOverlap(Line line1,Line line2){
        try{
            List<Point> pointsLine1 = LineUtils.sortAlongX(line1);
            List<Point> pointsLine2 = LineUtils.sortAlongX(line2);


            if (pointsLine1.size() < 10) return;

            if (pointsLine1.get(pointsLine1.size() - 3).x <= pointsLine2.get(0).x) return;

            int q1_index = 0;

            while (q1_index < pointsLine1.size() && pointsLine1.get(q1_index).x < pointsLine2.get(0).x) {
                q1_index++;
            }

            int q2_index = 0;
            // Comparison stops at origin.x plus an eighth of imageWidth - margin, e.g. origin.x =
            // 100, imageWidth = 900, margin = 100 means x below 200. For each line1 point,
            // q2_index moves to the first line2 point at or right of it, and that point is dropped
            // if it has the same x and lies within 10 in y. Both indexes only move forward because
            // both lists are sorted by x.
            while (q1_index < pointsLine1.size() && pointsLine1.get(q1_index).x < origin.x + (imageWidth - margin)/8) {
                while(q2_index<pointsLine2.size() && pointsLine2.get(q2_index).x < pointsLine1.get(q1_index).x){
                    q2_index++;
                }
                if(q2_index<pointsLine2.size() &&
                        isNearlyAligned(pointsLine1.get(q1_index),pointsLine2.get(q2_index),10)){
                    pointsLine2.remove(pointsLine2.get(q2_index));
                }
                q1_index++;
            }


                pointsLine2 = cutAtGap(pointsLine2, 5, true);

            line1.empty();
            line2.empty();

            line1.addPoints(pointsLine1);
            line2.addPoints(pointsLine2);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the part after the last gap: each gap overwrites co, which then runs from the point
     * just before that gap up to but not including the final point. Along x a gap is an x step
     * over cuttingGap; along y it is a y step over cuttingGap or a straight-line step over
     * cuttingGap + 8. E.g. x values 1, 2, 3, 10, 11, 12 with gap 5 give 3, 10, 11. With no gap, or
     * with fewer than five points, the whole list is returned.
     */
    private List<Point> cutAtGap(List<Point> points, int cuttingGap, boolean alongX) {
        if (points.size() < 5) return points;
        if (alongX) {
            LineUtils.sortAlongX(points);
        } else {
            LineUtils.sortAlongY(points);
        }

        Point pre = points.get(0);
        List<Point> co = points;
        for (int i = 1; i < points.size(); i++) {
            int d = Double.valueOf(Math.sqrt(Math.pow(points.get(i).x - pre.x, 2) +
                    Math.pow(points.get(i).getY() - pre.getY(), 2))).intValue();
            if (alongX && points.get(i).x - pre.x > cuttingGap ||
                    (!alongX && (points.get(i).getY() - pre.getY() > cuttingGap || d > cuttingGap + 8))) {
                co = points.subList(i - 1, points.size() - 1);
            }
            pre = points.get(i);

        }
        return co;
    }

    private boolean isNearlyAligned(Point p1, Point p2, int nearness) {
        return p1.x == p2.x && Math.abs(p1.getY() - p2.getY()) <= nearness;
    }

    private boolean isLongerThan(Line line, int l) {
        return LineUtils.getLength(line) > l;
    }

    private List<Line> filterByLength(List<Line> lines, int l) {
        List<Line> finalLines = new ArrayList<>();
        for (Line line : lines) {
            if (isLongerThan(line, l)) {
                finalLines.add(line);
            }
        }
        return finalLines;
    }

    /**
     * Runs up to three passes over the life candidates, against the head, heart and fate lines,
     * and each pass needs its guide line to have at least two points. The fate pass sits inside
     * the heart block, so it runs only when the heart line qualifies. Each pass drops life points
     * lying on the guide, cuts the rest at gaps along y and then along x, and refills the Line in
     * place.
     */
    private void trimByLifeLines(Line headLine, Line heartLine, Line fateLine) {
        List<Line> lifeLines = probableLines.get(LineUtils.LineType.LIFE_LINE.getValue());

        if (headLine != null && headLine.getPoints() != null && headLine.getPoints().size() >= 2) {
            List<Point> headLinePoints = LineUtils.sortAlongX(headLine);
            for (Line lifeLine1 : lifeLines) {
                try {
                    List<Point> lifeLinePoints = LineUtils.sortAlongX(lifeLine1);
                    int lll = lifeLinePoints.size();
                    if (lll < 4) continue;

                    int q1_index = 0;
                    while (q1_index < headLinePoints.size() && headLinePoints.get(q1_index).x < lifeLinePoints.get(0).x) {
                        q1_index++;
                    }

                    int q2_index = 0;
                    // Stops before the last head point, so that point is never compared; a life
                    // point is removed when it shares an x with a head point and lies within 17 in
                    // y.
                    while (q1_index < headLinePoints.size() - 1) {
                        while(q2_index<lifeLinePoints.size() && lifeLinePoints.get(q2_index).x < headLinePoints.get(q1_index).x){
                            q2_index++;
                        }
                        if(q2_index<lifeLinePoints.size() &&
                                isNearlyAligned(headLinePoints.get(q1_index),lifeLinePoints.get(q2_index),17)){
                            lifeLinePoints.remove(lifeLinePoints.get(q2_index));
                        }
                        q1_index++;
                    }


                    // The candidate is emptied before the cuts and refilled only if more than a
                    // third of its original points survive, e.g. 30 points need at least 11.
                    // Otherwise it stays empty and fails the size check in
                    // LifeLineUtils.lifeLineFilter.
                    lifeLine1.empty();
                    lifeLinePoints = cutAtGap(lifeLinePoints, 5, false);
                    lifeLinePoints = cutAtGap(lifeLinePoints, 5, true);

                    if (lifeLinePoints.size() > lll / 3) {
                        lifeLine1.addPoints(lifeLinePoints);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }


        if (heartLine != null && heartLine.getPoints() != null && heartLine.getPoints().size() >= 2) {
            List<Point> heartLinePoints = LineUtils.sortAlongX(heartLine);
            for (Line lifeLine1 : lifeLines) {
                try {
                    List<Point> lifeLinePoints = LineUtils.sortAlongX(lifeLine1);
                    int lll = lifeLinePoints.size();
                    if (lll < 4) continue;

                    int q1_index = 0;
                    while (q1_index < heartLinePoints.size() && heartLinePoints.get(q1_index).x < lifeLinePoints.get(0).x) {
                        q1_index++;
                    }

                    int q2_index = 0;
                    while (q1_index < heartLinePoints.size() - 1) {
                        while(q2_index<lifeLinePoints.size() && lifeLinePoints.get(q2_index).x < heartLinePoints.get(q1_index).x){
                            q2_index++;
                        }
                        // The heart pass uses a y tolerance of 11 and keeps a candidate if more
                        // than a quarter of its points survive, the same rule the fate pass
                        // applies.
                        if(q2_index<lifeLinePoints.size() &&
                                isNearlyAligned(heartLinePoints.get(q1_index),lifeLinePoints.get(q2_index),11)){
                            lifeLinePoints.remove(lifeLinePoints.get(q2_index));
                        }
                        q1_index++;
                    }


                    lifeLine1.empty();
                    lifeLinePoints = cutAtGap(lifeLinePoints, 5, false);
                    lifeLinePoints = cutAtGap(lifeLinePoints, 5, true);

                    if (lifeLinePoints.size() > lll / 4) {
                        lifeLine1.addPoints(lifeLinePoints);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (fateLine != null && fateLine.getPoints() != null && fateLine.getPoints().size() >= 2) {
                List<Point> fateLinePoints = LineUtils.sortAlongX(fateLine);
                for (Line lifeLine1 : lifeLines) {
                    try {
                        List<Point> lifeLinePoints = LineUtils.sortAlongX(lifeLine1);
                        int lll = lifeLinePoints.size();
                        if (lll < 4) continue;

                        int q1_index = 0;
                        while (q1_index < fateLinePoints.size() && fateLinePoints.get(q1_index).x < lifeLinePoints.get(0).x) {
                            q1_index++;
                        }

                        int q2_index = 0;
                        while (q1_index < fateLinePoints.size() - 1) {
                            while(q2_index<lifeLinePoints.size() && lifeLinePoints.get(q2_index).x < fateLinePoints.get(q1_index).x){
                                q2_index++;
                            }
                            if(q2_index<lifeLinePoints.size() &&
                                    isNearlyAligned(fateLinePoints.get(q1_index),lifeLinePoints.get(q2_index),11)){
                                lifeLinePoints.remove(lifeLinePoints.get(q2_index));
                            }
                            q1_index++;
                        }

                        lifeLine1.empty();
                        lifeLinePoints = cutAtGap(lifeLinePoints, 5, false);
                        lifeLinePoints = cutAtGap(lifeLinePoints, 5, true);

                        if (lifeLinePoints.size() > lll / 4) {
                            lifeLine1.addPoints(lifeLinePoints);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }


        }
    }

    /**
     * Builds a new Line. Each point from LineUtils.getAveragePoint (window 28) becomes a
     * five-pixel run along the sort axis, then neighbour fill points are added, then three rounds
     * of midpoints. pixelValues is indexed [x][y], so every added point must fall inside the array
     * or the lookup throws out of this method.
     */
    private Line smoothLine(Line line, boolean alongX) {

        if (line == null) return null;
        if (line.getPoints().size() == 0) return line;

        Line nl = new Line();
        List<Point> points;
        if (alongX) {
            points = LineUtils.sortAlongX(line);
            for (int i = 0; i < points.size(); i++) {
                Point p = LineUtils.getAveragePoint(points, i + 1, 28);
                if (p == null) continue;
                nl.addPoint(new Point(p.x, p.getY(),pixelValues[p.x][p.getY()]));
                nl.addPoint(new Point(p.x + 1, p.getY(),pixelValues[p.x+1][p.getY()]));
                nl.addPoint(new Point(p.x + 2, p.getY(),pixelValues[p.x+2][p.getY()]));
                nl.addPoint(new Point(p.x - 1, p.getY(),pixelValues[p.x-1][p.getY()]));
                nl.addPoint(new Point(p.x - 2, p.getY(),pixelValues[p.x-2][p.getY()]));
            }
        } else {
            points = LineUtils.sortAlongY(line);
            for (int i = 0; i < points.size(); i++) {
                Point p = LineUtils.getAveragePoint(points, i + 1, 28);
                if (p == null) continue;
                nl.addPoint(new Point(p.x, p.getY(),pixelValues[p.x][p.getY()]));
                nl.addPoint(new Point(p.x, p.getY() + 1,pixelValues[p.x][p.getY()+1]));
                nl.addPoint(new Point(p.x, p.getY() + 2,pixelValues[p.x][p.getY()+2]));
                nl.addPoint(new Point(p.x, p.getY() - 1,pixelValues[p.x][p.getY()-1]));
                nl.addPoint(new Point(p.x, p.getY() - 2,pixelValues[p.x][p.getY()-2]));
            }
        }

        // points is reused to hold the run points; when collectNeighbourPoints returns null for
        // fewer than five points, the fill step is skipped.
        points.clear();
        points.addAll(nl.getPoints());
        Set<Point> set = collectNeighbourPoints(points, alongX);
        if(set!=null){
            set.addAll(points);
            points.clear();
            points.addAll(set);
            nl.addPoints(set);
        }

        if (points != null && points.size() > 0) {

            List<Point> localPoints = new ArrayList<>();
            localPoints.addAll(nl.getPoints());

            // Each round joins every point to each of the next five in sort order by their integer
            // midpoint, e.g. (10, 20) and (13, 25) give (11, 22). It appends the midpoints not
            // already present, so the list grows every round, and contains is a linear scan. nl
            // ends with the last round's midpoints plus all of localPoints.
            for (int iteration = 0; iteration < 3; iteration++) {

                nl.empty();

                if (alongX) {
                    LineUtils.sortAlongX(localPoints);
                } else {
                    LineUtils.sortAlongY(localPoints);
                }

                for (int i = 0; i < localPoints.size() - 1; i++) {
                    Point p1 = localPoints.get(i), p2 = localPoints.get(i + 1);
                    int x = (p1.x + p2.x) / 2;
                    int y = (p1.getY() + p2.getY()) / 2;
                    nl.addPoint(new Point(x, y,pixelValues[x][y]));

                    if(i<localPoints.size()-2){
                        p2 = localPoints.get(i + 2);
                        x = (p1.x + p2.x) / 2;
                        y = (p1.getY() + p2.getY()) / 2;
                        nl.addPoint(new Point(x, y,pixelValues[x][y]));
                    }
                    if(i<localPoints.size()-3){
                        p2 = localPoints.get(i + 3);
                        x = (p1.x + p2.x) / 2;
                        y = (p1.getY() + p2.getY()) / 2;
                        nl.addPoint(new Point(x, y,pixelValues[x][y]));
                    }
                    if(i<localPoints.size()-4){
                        p2 = localPoints.get(i + 4);
                        x = (p1.x + p2.x) / 2;
                        y = (p1.getY() + p2.getY()) / 2;
                        nl.addPoint(new Point(x, y,pixelValues[x][y]));
                    }
                    if(i<localPoints.size()-5){
                        p2 = localPoints.get(i + 5);
                        x = (p1.x + p2.x) / 2;
                        y = (p1.getY() + p2.getY()) / 2;
                        nl.addPoint(new Point(x, y,pixelValues[x][y]));
                    }
                }
                for(Point p: nl.getPoints()){
                    if(!localPoints.contains(p))   localPoints.add(p);
                }
            }

            nl.addPoints(localPoints);
        }

        return nl;
    }


    /**
     * Returns fill points around a sorted line, or null for fewer than five points. p1 is the last
     * point with a new sort coordinate, and p2 and pp2 are the two before it; all three start at
     * the first point. A point repeating p1's x (its y when sorting by y) only raises
     * consecutiveCount, so p1 stays the first point of that run.
     */
    private Set<Point> collectNeighbourPoints(List<Point> points,boolean alongX){


        if(points.size() < 5) return null;

        if (alongX){
            LineUtils.sortAlongX(points);
        }else {
            LineUtils.sortAlongY(points);
        }

        Point p1= points.get(0), p2 = p1, pp2;
        pp2 = points.get(0);
        int consecutiveCount = 0;
        Set<Point> finalPoints = new HashSet<>();

        for(int i =1;i<points.size();i++){

            Point p = points.get(i);
            if((p.x == p1.x && alongX) || (p.getY() == p1.getY() && !alongX) ){
                ++consecutiveCount;
                continue;
            }

            // A run with fewer than six repeats gets points one step either side of p1 across the
            // line and the p1-p midpoint, plus midpoints of p1 and p with p2 once i > 1, and of p1
            // and p2 with pp2 once i > 2. Six to nine repeats get only the p1-p midpoint, and
            // longer runs get nothing. E.g. seven points sharing an x give a count of six.
            if(consecutiveCount < 6){
                int x = p1.x;
                if(!alongX) x = p1.x+1;
                int y = p1.getY();
                if(alongX) y = p1.getY() + 1;
                finalPoints.add(new Point(x,y,pixelValues[x][y]));

                x = p1.x;
                if(!alongX) x = p1.x - 1;
                y = p1.getY();
                if(alongX) y = p1.getY() - 1;
                finalPoints.add(new Point(x,y,pixelValues[x][y]));

                int mx = (p1.x + p.x)/2;
                int my = (p1.getY() + p.getY())/2;
                finalPoints.add(new Point(mx,my,pixelValues[mx][my]));

                if(i > 1) {
                    mx = (p1.x + p2.x)/2;
                    my = (p1.getY() + p2.getY())/2;
                    finalPoints.add(new Point(mx,my,pixelValues[mx][my]));
                    mx = (p.x + p2.x)/2;
                    my = (p.getY() + p2.getY())/2;
                    finalPoints.add(new Point(mx,my,pixelValues[mx][my]));
                }

                if(i > 2){
                    mx = (p1.x + pp2.x)/2;
                    my = (p1.getY() + pp2.getY())/2;
                    finalPoints.add(new Point(mx,my,pixelValues[mx][my]));
                    mx = (p2.x + pp2.x)/2;
                    my = (p2.getY() + pp2.getY())/2;
                    finalPoints.add(new Point(mx,my,pixelValues[mx][my]));
                }

            }
            else if(consecutiveCount < 10){
                int mx = (p1.x + p.x)/2;
                int my = (p1.getY() + p.getY())/2;
                finalPoints.add(new Point(mx,my,pixelValues[mx][my]));
            }

            // The history shifts only here, so the final run is never taken as p1 and gets no fill
            // after it.
            pp2 = p2;
            p2 = p1;
            p1 = p;
            consecutiveCount = 0;

        }

        return finalPoints;
    }

}
