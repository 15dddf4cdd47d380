package com.belbera.astroguru.detection.utils;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VerticalLineUtils {

    /**
     * The caches are static and shared by all callers until resetMaps runs, so results from one
     * frame are reused for the next unless they are cleared in between.
     */
    private static Map<Point, Line> pointLineCache = new ConcurrentHashMap<>();
    private static Map<String, Line> ascendingLineCache = new ConcurrentHashMap<>();
    private static Map<String, Line> descendingLineCache = new ConcurrentHashMap<>();
    private final static Object cacheLock = new Object();
    /**
     * checkIfValidPixel accepts a pixel only if it is less than this much darker than the running
     * average brightness.
     */
    private static double brightnessTolerance = 0.7;

    /**
     * Extracts the existing line in the start point
     *
     * @param points List of points of the cluster
     * @param pixelMap Pixel matrix of the entire frame
     * @param bmp Current Bitmap
     * @param startPoint Point to start looking for the line from
     * @param w cluster max x
     * @param h cluster max y
     * @param frameH frame height
     * @param frameW frame width
     * @param ascending The way to search the line
     * @param lineType Type of line to be searched
     * @return extracted line
     */
    private static Line extractLine(Set<Point> points, int[][] pixelMap, Bitmap bmp, Point startPoint, int w, int h, int frameH, int frameW, boolean ascending, LineUtils.LineType lineType){
        // An empty line is returned when the input is empty or any step throws, because the catch
        // below swallows the error.
        Line result = new Line();
        try {
            List<Point> pointList = new ArrayList<>();
            pointList.addAll(points);
            // After sorting, the first point is the one with the smallest y; it anchors the trace
            // and keys the cache.
            LineUtils.sortAlongY(pointList);
            Point minPoint = pointList.get(0);
            // A cached result is returned for the same lowest point no matter which startPoint or
            // lineType is passed.
            if (pointLineCache.containsKey(minPoint))
                return pointLineCache.get(minPoint);
            double brightness = 0;
            for (Point point: points){
                brightness += BitmapUtils.getBrightness(point.pixel);
            }
            // The starting threshold is 60% of the mean brightness, so a mean of 100 gives 60.
            double brightnessThreshold = (brightness/points.size())*6/10;
            Point lastPoint = new Point(-1,-1);
            Point newFalseStartPoint = new Point(minPoint.x,minPoint.y+1);
            Line tempFinalLine = new Line();
            double tempGradient = Integer.MIN_VALUE;
            // Tracing advances in 4-row steps and stops at 11/12 of the frame height. With frameH
            // 1200 it stops before y 1100.
            for (int currentY = newFalseStartPoint.y;currentY < frameH*11/12; currentY+=4){
                // maxDepth is 0, so each call runs only one level and does not recurse further.
                Line curLine = searchLine(points, pixelMap, frameW, bmp, brightnessThreshold,brightness,lastPoint, newFalseStartPoint,0,0,0, true,tempGradient,ascending,startPoint,frameH, lineType);
                if (curLine.getPoints().size() > 0){
                    List<Point> sortedPoints = LineUtils.sortAlongY(curLine);
                    tempFinalLine.addLine(curLine);
                    brightness+= LineUtils.getBrightness(curLine) * curLine.getPoints().size();
                    // The threshold moves halfway towards the current mean each step. With a
                    // threshold of 60 and a mean of 80 it becomes 70.
                    brightnessThreshold = (brightnessThreshold + (brightness/ (points.size() + tempFinalLine.getPoints().size()))) /2;
                    newFalseStartPoint = new Point(sortedPoints.get(sortedPoints.size()-1).x, currentY + 4);
                    lastPoint = sortedPoints.get(sortedPoints.size()-1);
                    if (tempGradient != Integer.MIN_VALUE)
                        tempGradient = (tempGradient*(1) + curLine.getGradient()*3)/4;
                    else
                        tempGradient = curLine.getGradient();
                }
                else {
                    break;
                }
            }
            // A trace of a single point is dropped, and the result stays empty.
            if (tempFinalLine.getPoints().size() > 1){
                for (Point point: tempFinalLine.getPoints()){
                    LineUtils.addNearbyPoints(point,pixelMap,result,null,2);
                }
            }
            // The result is cached even when it is empty, so a failed trace is not retried until
            // resetMaps runs.
            pointLineCache.put(minPoint,result);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Check if pixel is valid and can be on the line
     *
     * @param pixelBrightness brightness of the pixel
     * @param averageBrightness average brightness of line
     * @param tolerance maximum distance from the last point
     * @param bmp Current Bitmap
     * @param lastPoint Last Point searched or added to the line
     * @param x x of current point to be checked
     * @param y y of current point to be checked
     * @param gradient angle of the line
     * @param borderExpanded if border of line can be expanded to nearby pixels
     * @return true if point is valid to add in the line
     */
    public static boolean checkIfValidPixel(double pixelBrightness, double averageBrightness, int tolerance, Bitmap bmp, Point lastPoint, int x, int y, double gradient, boolean borderExpanded){
        double threshold = brightnessTolerance;
        // A lastPoint of (-1,-1) means no previous point, which turns off the distance check on
        // each axis on its own.
        if (pixelBrightness > ImageFrame.BLACK_THRESHOLD && (lastPoint.x == -1 || Math.abs(lastPoint.x - x) < tolerance) && (lastPoint.y == -1 || Math.abs(lastPoint.y - y) < tolerance) && averageBrightness-pixelBrightness <  threshold) {
            return true;
        }
        return false;
    }

    /**
     * Get Points with highest brightness in a list of points
     *
     * @param points points to search in
     * @return point with max brightness
     */
    public static Point getBrightPoint(Collection<Point> points){
        // Returns null for an empty collection. When brightness ties, the earlier point is kept.
        Point maxPoint = null;
        for (Point point:points) {
            if (maxPoint == null || BitmapUtils.getBrightness(point.pixel) > BitmapUtils.getBrightness(maxPoint.getPixel()))
                maxPoint = point;
        }
        return maxPoint;
    }

    /**
     * Search for line near a point in cluster
     *
     * @param cluster Current Cluster
     * @param pixelMap Pixel matrix of the entire frame
     * @param bmp Current Bitmap
     * @param searchPoint point to search the line from
     * @param w cluster max x
     * @param h cluster max y
     * @param frameH frame height
     * @param frameW frame width
     * @param ascending The way to search the line
     * @param lineType Type of line to be searched
     * @return line at search point
     */
    public static Line getVerticalLine(Cluster cluster, int[][] pixelMap, Bitmap bmp, Point searchPoint, int w,int h,int frameH, int frameW, boolean ascending, LineUtils.LineType lineType){
        Line result = new Line();
        try {
            List<ImageFrame> frames = cluster.getFrames();
            List<Point> points = new ArrayList<>();
            for (ImageFrame frame : frames) {

                points.addAll(frame.getColorPixels());
            }
            // Returns null with fewer than two points, while a failure later on returns an empty
            // Line; callers must handle both.
            if (points.size() < 2)
                return null;

            // The leftmost x, xS, is the origin for the 2-pixel-wide column buckets below.
            LineUtils.sortAlongX(points);
            int xS = points.get(0).x;

            Set<Point> fateLine = null;
            Set<Point> secondFateLine = null;
            SparseArray<Set<Point>> map = new SparseArray<>();
            for (int i = 0; i < points.size(); i++) {
                int curX = points.get((i)).x;

                // The window runs from searchPoint.x - 3w/4 to searchPoint.x + w. With x 100 and w
                // 40 that is 71 to 139.
                if(curX < searchPoint.x + w && curX > searchPoint.x - w * 3 / 4) {
                    // The bucket index is (curX - xS) / 2, so x values xS+2 and xS+3 both fall in
                    // bucket 1.
                    if (map.get((curX-xS)/2) != null){
                        Set<Point> set = map.get((curX-xS)/2);
                        set.add(points.get((i)));
                        // fateLine and secondFateLine always exist here, because the first new
                        // bucket sets both before any bucket is reused.
                        if (set.size() > fateLine.size())
                            fateLine = set;
                        else if (set != fateLine && set.size() > secondFateLine.size())
                            secondFateLine = set;
                    }
                    else {
                        Set<Point> set = new HashSet<>();
                        set.add(points.get((i)));
                        map.put((curX - xS) / 2, set);
                        if (fateLine == null)
                            fateLine = secondFateLine = set;
                    }

                }
            }
            if (fateLine ==null || fateLine.size() <1){
                return null;
            }
            result = extractLine(fateLine,pixelMap,bmp,searchPoint,w,h,frameH,frameW,ascending, lineType);
            // The second column is traced only if it is a different set with at least two points,
            // and it replaces the first only when it spans more of y.
            if (secondFateLine != fateLine && secondFateLine.size() > 1){
                Line secondLine = extractLine(secondFateLine,pixelMap,bmp,searchPoint,w,h,frameH,frameW,ascending, lineType);
                if (LineUtils.getLengthAlongY(secondLine) > LineUtils.getLengthAlongY(result))
                    result = secondLine;
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Clears the line caches
     */
    public static void resetMaps()
    {
        pointLineCache.clear();
        ascendingLineCache.clear();
        descendingLineCache.clear();
    }

    /**
     * Search for line from a point
     *
     * @param points points of the starting cluster column
     * @param pixelMap Pixel matrix of the entire frame
     * @param frameW frame width
     * @param bmp Current Bitmap
     * @param averageBrightness average brightness of the line so far
     * @param brightness total brightness of the line so far
     * @param lastPoint last point added to the line
     * @param currentPoint point to continue the search from
     * @param dist number of points already found on the line
     * @param depth current recursion depth
     * @param maxDepth maximum recursion depth
     * @param ascending whether the search goes towards increasing y
     * @param mainGradient gradient of the parent segment
     * @param borderExpanded if border of line can be expanded to nearby pixels
     * @param startPoint point the whole search started from
     * @param frameH frame height
     * @param lineType Type of line to be searched
     * @return best line found from the current point, or null if the depth is exceeded
     */

    private static Line searchLine(Set<Point> points, int[][] pixelMap, int frameW, Bitmap bmp, double averageBrightness, double brightness, Point lastPoint, Point currentPoint,int dist,int depth,int maxDepth, boolean ascending, double mainGradient, boolean borderExpanded, Point startPoint, int frameH,LineUtils.LineType lineType){
        // Calls past maxDepth return null to the caller.
        if (depth>maxDepth)
            return null;
        // The cache key is x:y:depth and holds no direction, so there is one map for each
        // direction.
        String key = currentPoint.x+":"+currentPoint.y+":"+depth;
        if (ascending){
            if (ascendingLineCache.get(key) != null)
                return ascendingLineCache.get(key).getCopy();
            else if (depth > 0){
                String previousKey = currentPoint.x+":"+currentPoint.y+":"+(depth-1);
                if (ascendingLineCache.get(previousKey) != null)
                    return ascendingLineCache.get(previousKey).getCopy();
            }
        }
        else {
            if (descendingLineCache.containsKey(key))
                return descendingLineCache.get(key).getCopy();
            else if (depth >0){
                String previousKey = currentPoint.x+":"+currentPoint.y+":"+(depth-1);
                if (descendingLineCache.containsKey(previousKey))
                    return descendingLineCache.get(previousKey).getCopy();
            }
        }
        Line curLine = new Line();
        Line finalLine = new Line();
        Line path = new Line();
        Line tempLine = new Line();
        int x = currentPoint.x;
        int yS = currentPoint.y;
        double gradientThreshold = -0.8;
        double gradientInit = -1.4;
        double depthGradient = -3;
        // The gradient sweep ranges from gradientInit up to gradientThreshold. FATE_LINE sweeps
        // -1.4 to 0, and below a third of the way down the other types sweep -1.8 to -0.2.
        // Otherwise the sweep is -3 to -0.8.
        if (lineType == LineUtils.LineType.FATE_LINE){
            gradientThreshold = 0;
        }
        else if (yS-startPoint.getY() > (frameH-startPoint.getY())/3){
            depthGradient = -1.8;
            gradientThreshold = -0.2;
            gradientInit = depthGradient;
        }
        else if (yS-startPoint.getY() > (frameH-startPoint.getY())*3/4){
            gradientThreshold = 0.3;
        }
        else {
            gradientInit = depthGradient;
        }
        double score = Integer.MIN_VALUE;
        double baseAverageBrightness = averageBrightness;
        Point baseLastPoint = lastPoint;
        // The step is 0.1 and added in floating point, so the last step may stop just short of the
        // threshold.
        for (double gradient = gradientInit; gradient <= gradientThreshold; gradient+=0.1) {
            try {
                tempLine.getPoints().clear();
                tempLine.setGradient(gradient);
                averageBrightness = baseAverageBrightness;
                lastPoint = baseLastPoint;
                int tempY;
                double totalBrightness = 0;
                for (int i = 0; i < 4; i++) {
                    double land = gradient * (i + 1);
                    // The cast truncates toward zero. At gradient -1.4, step 3 gives -4.2, which
                    // becomes -4.
                    int curX = Double.valueOf(land).intValue();
                    // keep the horizontal offset within [-8, 3]
                    if (curX < 4) {
                        if (curX < -8)
                            curX = -8;
                    }
                    else
                        curX = 3;
                    if (ascending)
                        tempY = i + yS;
                    else
                        tempY = yS - i;
                    // Rows within 25 of the pixel map's second dimension are never sampled.
                    if (curX + x >= frameW || tempY >= pixelMap[0].length - 25 || curX + x < 0 || tempY < 0)
                        break;
                    // pixelMap is indexed [x][y].
                    int pixel = pixelMap[x + curX][tempY];
                    double pixelBrightness = BitmapUtils.getBrightness(pixel);
                    if (checkIfValidPixel(pixelBrightness, averageBrightness, 6, bmp, lastPoint, x + curX, tempY, gradient, false)) {
                        totalBrightness += pixelBrightness;
                        tempLine.addPoint(new Point(x + curX, tempY, pixel));
                        lastPoint = new Point(x + curX, tempY, pixel);
                    }
                }
                if (tempLine.getPoints().size() < 1)
                    continue;
                Line retTempLine = new Line();
                retTempLine.addLine(tempLine);
                // The mean covers the cluster points, the points found so far and this segment,
                // and it is passed on to deeper levels.
                averageBrightness = (brightness + totalBrightness) / (points.size() + dist + tempLine.getPoints().size());
                List<Point> sortedPoints = LineUtils.sortAlongY(tempLine);
                Point searchPoint = sortedPoints.get(sortedPoints.size()-1);
                Point nextPoint = new Point(searchPoint.x,ascending?yS+4:yS-4);
                Line line = searchLine(points, pixelMap, frameW, bmp, averageBrightness,brightness+totalBrightness,lastPoint, nextPoint,dist+tempLine.getPoints().size(),depth+1,maxDepth, ascending, gradient, borderExpanded,startPoint,frameH,lineType);
                totalBrightness = totalBrightness + LineUtils.getBrightness(line);
                tempLine.addLine(line);
                // tScore adds the brightness of every sampled pixel, including pixels that failed
                // the check.
                double tScore = scoreLine(totalBrightness,gradient,mainGradient);
                if (tScore > score) {
                    curLine.getPoints().clear();
                    curLine.addLine(tempLine);
                    retTempLine.setGradient(gradient);
                    path.getPoints().clear();
                    path.addLine(retTempLine);
                    score = tScore;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // The top level returns only its own best segment (path); deeper levels return the full
        // chain (curLine).
        if (depth != 0)
            finalLine.addLine(curLine);
        else
            finalLine.addLine(path);
        // The caches are ConcurrentHashMaps already; the lock only keeps one thread writing at a
        // time.
        synchronized (cacheLock){
            if (ascending)
                ascendingLineCache.put(key,finalLine.getCopy());
            else
                descendingLineCache.put(key,finalLine.getCopy());
        }
        return finalLine;
    }

    /**
     * Scores a line by its brightness, penalising deviation from the parent gradient
     *
     * @param brightness brightness of the line
     * @param lineGradient angle of the line
     * @param mainGradient angle of the parent line
     * @return score of the line
     */
    private static double scoreLine(double brightness, double lineGradient, double mainGradient) {
        // Integer.MIN_VALUE means no gradient yet, so no gradient penalty applies.
        if (lineGradient == Integer.MIN_VALUE)
            return brightness;
        double diff = Math.abs(lineGradient-mainGradient);
        double score = 0;
        // A gradient change above 1 costs the arctangent difference / 3, and one between 0.1 and 1
        // costs it / 8. With gradients -1.4 and -0.2 the penalty is about 0.76/3, or 0.25.
        if (mainGradient != Integer.MIN_VALUE && diff>1)
                score = Math.abs(Math.atan(lineGradient) - (Math.atan(mainGradient))) / 3;
        else if (mainGradient != Integer.MIN_VALUE && diff > 0.1)
            score = Math.abs(Math.atan(lineGradient) - (Math.atan(mainGradient))) / 8;
        // A slight bias favours gradients near -0.4; at -1.4 it costs 1/120.
        return brightness-Math.abs(lineGradient+0.4)/120-score;
    }
}
