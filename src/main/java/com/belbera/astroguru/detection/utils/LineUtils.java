/*
 * Static helpers that find, measure and move thin bright paths of pixels running left to right in
 * a pixel array indexed as [x][y]. getHorizontalLine groups a cluster's color pixels into rows.
 * findLinePoints splits each row into short runs and grows each run rightwards through
 * getExtendedLineX1, which keeps calling the recursive slope search extendLine; the run that
 * scores highest in getScoreAlongX wins. extendLine stores its results in the static lineCache,
 * which all callers share until resetMaps clears it. The remaining methods sort, measure, average,
 * reflect and pass point collections; some List overloads sort the caller's list in place.
 */
package com.belbera.astroguru.detection.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LineUtils {

	/**
	 * Memo of extendLine results keyed as "x:y:depth:roundedGradient". The keys carry only
	 * coordinates, depth and gradient, so an entry made for one pixel array is returned for any
	 * later array until resetMaps runs.
	 */
	private static Map<String,Line> lineCache = new ConcurrentHashMap<String,Line>();
	/**
	 * Vertical margin used by checkIfValidPixel: a pixel is accepted only if its y is greater than
	 * skipAboveY + 25.
	 */
	private static int minGap = 25;
	/**
	 * isColorStable accepts a point only when the averaged colors on both sides differ from the
	 * reference color dr by less than this amount.
	 */
	private static double maxColorDiff = 65D;
	/**
	 * extendLine gives HEART_LINE its own slope ranges, and getExtendedLineX1 tracks a running
	 * gradient only for HEAD_LINE; the other kinds share the default behavior.
	 */
	public enum LineType {ALL(0), HEAD_LINE(1), HEART_LINE(2), LIFE_LINE(3), FATE_LINE(4);
		private final int code;
		private LineType(int code) {
			this.code = code;
		}
		public int getValue() {
			return code;
		}
}

	private LineUtils(){
		//no instances
	}
	
	/**
	 * Chooses the best run of points in any single row. Each row is cut into runs, each run is
	 * grown along x, and the run with the highest getScoreAlongX against maxValue is returned.
	 * Returns null when no row is at least 5 pixels wide or no run was scored.
	 */
	private static Set<Point> findLinePoints(Map<Integer,List<Point>> pixelMapOrigY,int[][] pixels, Bitmap frame, List<Point> linePixelsAbove, int minX, int maxX, int minY, Point maxValue, int dr, LineType lineType) {
		Map<Integer, List<Point>> pixelMapY;
		// With more than 400 rows, each pair of consecutive rows is merged under the lower key,
		// which halves the number of rows to scan.
		if (pixelMapOrigY.size() > 400) { 
			pixelMapY = reducePixelMapY (pixelMapOrigY,2);
		}
		else {
			pixelMapY = pixelMapOrigY;
		}
		// The widest row's x extent sets the scale: rows narrower than a fifth of it are skipped
		// below. getLengthAlongX also sorts each row in place.
		int maxWidth = 0;
		for (Integer key : pixelMapY.keySet()) {
			List<Point> yPoints = pixelMapY.get(key);
			int dx = Math.abs(getLengthAlongX(yPoints));
			if (dx > maxWidth) {
				maxWidth = dx;
			}
		}
		if (maxWidth < 5) return null;
		//for each row y, split the points into segments, extend each segment along x and keep the best scoring one
		Set<Point> linePoints = null;
		int score = Integer.MIN_VALUE;
		try {
			Iterator iterator = pixelMapY.keySet().iterator();
			while (iterator.hasNext()) {
				int key = (int)iterator.next();
				List<Point> yPoints = pixelMapY.get(key);
				Collections.sort(yPoints,new Comparator<Point>() {
										
					@Override
					public int compare(Point lhs, Point rhs) {
						if (lhs.getX() == rhs.getX()) return 0;
						return lhs.getX() < rhs.getX() ?  -1 : 1;
					}
				});
				// Example: when maxWidth is 100, any row spanning less than 20 pixels is ignored.
				if (Math.abs(yPoints.get(0).x - yPoints.get(yPoints.size() - 1).x) < (int)maxWidth/5) {
					continue;
				}
				int startX = yPoints.get(0).getX();
				int prevX = startX;
				Point prevKey = yPoints.get(0);
				Set<Point> linePts = new HashSet<Point>();
				// Only points up to the middle of minX..maxX start runs. For example, minX 100 and
				// maxX 300 give a midpoint of 200.
				int midPoint = minX + (int)(maxX - minX)/2;
				Set<Point> tempLinePts = null;
				int rowScore = Integer.MIN_VALUE;
				Point nextKey = null;
				for (int y = 0; y < yPoints.size(); y++) {
					nextKey = yPoints.get(y);
					if (nextKey.getX() > midPoint) break;//since we are only interested in near by values, dont iterate till the end
					// A run ends on a gap of more than 3 pixels, on reaching more than 15 points,
					// at the last point, or when the next point leaves the minX..midPoint range.
					// The check on the last index comes before the yPoints.get(y + 1) lookups, so
					// those lookups never go past the end of the list.
					if (nextKey.getX() - prevX > 3 || linePts.size() > 15 || y == yPoints.size() - 1 || yPoints.get(y + 1).getX() > midPoint ||  yPoints.get(y + 1).getX() < minX) {//possible occurrence of 2 lines
						if (prevKey != null) {
							Line tempLine = null;
							try {
								// Grows the current run rightwards no further than x = maxX.
								// Extension points are merged in only if the extension found more
								// than 2.
								tempLine = getExtendedLineX1(linePts, pixels, frame,2,new Point(maxX,1200), dr, lineType,  minY,maxValue, minX);
								if (tempLine.getPoints().size() > 2) {
									linePts.addAll(tempLine.getPoints());
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						else {
							System.out.println("prev point null!");
						}
						// Each run, whether extended or not, is scored against maxValue. The best
						// run in the row is kept, and a tie keeps the earlier run.
						int score1 = getScoreAlongX(maxValue, linePts);
						if (score1 > rowScore) {
							rowScore = score1;
							tempLinePts = linePts;
						}
						// The point that ended the run becomes the first point of the next run; it
						// is added to the new set just below.
						startX = nextKey.getX();
						prevX = startX;
						prevKey = nextKey;
						linePts = new HashSet<Point>();
					}
					else {
						prevKey = nextKey;
						prevX = nextKey.getX();
					}
					linePts.add(nextKey);
				}
				if (tempLinePts != null) {
					// Across rows, a later row replaces the current winner only with a strictly
					// higher score. Rows are visited in HashMap key order, not in y order.
					if (linePoints == null || rowScore > score) {
						score = rowScore;
						linePoints = tempLinePts;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return linePoints;
	}
	
	/**
	 * Adds to line every pixel in the (2*radius+1) square around point whose brightness is above
	 * ImageFrame.BLACK_THRESHOLD, for example 25 candidates for radius 2.
	 */
	public static void addNearbyPoints( Point point,int[][] pixels,Line line, List<Point> pointPool, int radius){
		for (int i=radius*-1;i<=radius;i++){
			for (int j=radius*-1;j<=radius;j++){
				try {
					// A coordinate out of bounds ends the inner j loop for this column offset i;
					// the outer loop then moves on to the next i.
					if (point.getX() > pixels.length -1 - i || point.getY() > pixels[0].length -1 - j || point.getX() + i < 0 || point.getY() + j < 0) break;
					Point newPoint = new Point(point.getX() + i,point.getY() + j,pixels[point.getX() + i][point.getY() + j]);
					if (BitmapUtils.getBrightness(newPoint.pixel) > ImageFrame.BLACK_THRESHOLD) {
						line.addPoint(newPoint);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	
	/**
	 * True only when the line exists and has strictly more than validLength points.
	 */
	public static boolean checkIfValidLine(Line line, int validLength) {
		return (line != null && line.getPoints() != null && line.getPoints().size() > validLength);
	}
	
	public static boolean checkIfValidPixel(double brightness, double avgBrightness, int maxPixelDistance, Bitmap frame, Point prevKey, int nextX, int nextY, int skipAboveY, double gradient, boolean validateColor) {
		// A pixel is rejected if it is dark, if it jumps maxPixelDistance or more in x or y from
		// prevKey (a coordinate of -1 turns that check off), if it lies within minGap rows below
		// skipAboveY, or if it is at least 0.65 dimmer than avgBrightness. Example: with
		// skipAboveY 100, y must be above 125.
		if (brightness <=  ImageFrame.BLACK_THRESHOLD ||
				(prevKey.getX() != -1 && Math.abs(prevKey.getX() - nextX) >= maxPixelDistance) ||
						(prevKey.getY() != -1 && Math.abs(prevKey.getY() - nextY) >= maxPixelDistance)||
							nextY <= skipAboveY + minGap ||
								avgBrightness - brightness >= 0.65
								) {
			return false;
		}
		//otherwise its a valid pixel
		return true;
	}
	
	/**
	 * Sorts the caller's list in place by x and returns that same list.
	 */
	public static List<Point> extendLineAlongX (List<Point> linePixels) {
		sortAlongX(linePixels);
		int startX = linePixels.get(0).getX();
		List<Point> startPoints = new ArrayList<Point>();
		int endX = -1;
		for (int i=0;i< 10 && i<linePixels.size();i++) {
			startPoints.add(linePixels.get(i));
			endX = linePixels.get(i).getY();
		}
		Point endPoint = linePixels.get(linePixels.size() - 1);
		return linePixels;
	}
	
	/**
	 * Forwards with takeFirstPoint false.
	 */
	public static Point getAveragePoint(List<Point> yPoints, int index, int addEntries) {
		return getAveragePoint(yPoints,index,addEntries,false); 
	}	

	//average of the points within addEntries positions of index
	public static Point getAveragePoint(List<Point> yPoints, int index, int addEntries, boolean takeFirstPoint) {
		// Returns null for a null or empty list.
		if (yPoints == null || yPoints.size() == 0) return null;
		int avgX = 0,avgY = 0;
		double count = 0;
		try {
			// The window runs from index-addEntries to index+addEntries, and positions outside the
			// list are skipped. Example: index 0 with addEntries 1 averages only positions 0 and
			// 1.
			for (int j= (addEntries*-1);j <= addEntries; j++) {
				if (yPoints.size() <= index + j || index + j < 0) continue;
				Point yPoint = yPoints.get(index + j);
				if (takeFirstPoint && j < 0) {
					avgX = avgX + yPoint.getX()*1;
					avgY = avgY + yPoint.getY()*1;
					count += 0;
				}
				else {
					avgX = avgX + yPoint.getX();
					avgY = avgY + yPoint.getY();
				}
				count += 1;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		try {
			// If no position in the window exists, the first point is returned as it is.
			if (count == 0) return yPoints.get(0);
		}catch(Exception e) {
			e.printStackTrace();
			return new Point(0,0);
		}
		// Integer sums are divided and then truncated. For example, x values 3 and 4 average to 3.
		avgX = (int)(avgX/(double)count);
		avgY = (int)(avgY/(double)count);
		return new Point(avgX,avgY);
	}
	
	/**
	 * Mean BitmapUtils brightness over the line's points; 0 for a null or empty line.
	 */
	public static double getBrightness(Line line) {
		if (line == null || line.getPoints().size() == 0) return 0;
		double brightness = 0;
		for (Point point : line.getPoints()) {
			double pointBrightness = BitmapUtils.getBrightness(point.pixel);
			brightness = brightness + pointBrightness;
		}
		return brightness/(double)(line.getPoints().size());
	}

	/**
	 * get delta between line center and the midpoint of the given point's x and the given x
	 */
	public static int getDeltaXFromCenter(Line line, Point point, int directionalMultiplier) {
		// Returns -1 for an empty line. Example: a line spanning x 100..200 has centre 150, and a
		// point at x 80 with directionalMultiplier 220 also gives 150, so the result is 0.
		if (line == null || line.getPoints().size() == 0) return -1;
		List<Point> pixels = sortAlongX(line);
		Point start = pixels.get(0);
		Point end = pixels.get(pixels.size() - 1);
		int fingerCenter = (point.getX() + directionalMultiplier)/2;
		int lineCenter = (end.getX() + start.getX())/2;
		int delta = lineCenter - fingerCenter;
		return Math.abs(delta);
	}
	
	public static int getDeltaYFromCenter(Line line,Point point) {
		// Takes the average of three y-sorted points around the 40% position and returns how far
		// the given point lies below it. For 10 points that is positions 3..5. An empty line uses
		// 0 as the reference y.
		List<Point> yPoints = sortAlongY(line);
		Point avgPoint = getAveragePoint(yPoints,yPoints.size()*4/10,1);
		int deltaY = point.getY() - (avgPoint != null ? avgPoint.getY() : 0);
		return deltaY ;
	}

	public static double getDensity(Line line, double area) {
		// Point count per unit of the given area; 0 for a null or empty line.
		if (line == null || line.getPoints().size() == 0) return 0;
		return line.getPoints().size()/(double)area;
	}
	
	public static int getDistance(Point one, Point two) {
		// Euclidean distance truncated to int; Integer.MAX_VALUE if either point is null.
		if (one == null || two == null) return Integer.MAX_VALUE;
		return (int)Math.sqrt( Math.pow((one.x - two.x),2)  +  Math.pow((one.y - two.y),2));
	}

	//extend the line along x, starting from the point at 4/5 of its points sorted along x
	public static Line getExtendedLineX1(Set<Point> linePixels, int[][] pixels, Bitmap frame,int maxDistance, Point stopPoint, int dr, LineType lineType, int minY, Point maxValue, int minX) {
		// Fewer than two seed points give an empty Line.
		if (linePixels.size() < 2) return new Line();
		List<Point> xPoints = new ArrayList<Point>();
		xPoints.addAll(linePixels);
		sortAlongX(xPoints);
		// Growth starts at the point four-fifths along the x-sorted seeds, for example position 8
		// of 10.
		Point startPoint = xPoints.get(4*xPoints.size()/5);
		double brightnessSum = 0;
		double gradient = 0;
		for (Point point : linePixels) {
			brightnessSum = brightnessSum + BitmapUtils.getBrightness(point.pixel);
		}
		//get brightness average
		double avgBrightness = brightnessSum / (double)xPoints.size();
		// The brightness bar starts at 90% of the seeds' mean brightness, so slightly dimmer
		// pixels can still pass checkIfValidPixel.
		avgBrightness = avgBrightness*9/10;
		Point prevPoint = new Point(-1,-1);
		Line line = new Line();
		int nextX = startPoint.getX() + 1; 
		Point tryStartPoint = new Point(nextX, startPoint.getY());
		// Only HEAD_LINE starts from a real gradient of 0. Other kinds use Integer.MIN_VALUE as a
		// marker, which keeps the update below from running and makes adjustScore compare slopes
		// against a nearly vertical angle.
		if (lineType != LineType.HEAD_LINE ) gradient = Integer.MIN_VALUE;
		int  myStartY = 0;
		// On API levels above 19 this value is 1, otherwise 0. It is passed into extendLine's
		// maxIterations slot and so limits how deep that recursion goes.
		if (Build.VERSION.SDK_INT > 19) myStartY = 1;
		boolean retried = false;
		// A null stopPoint means no right-hand limit; otherwise growth stops once the next start
		// reaches stopPoint's x.
		while (stopPoint == null || tryStartPoint.getX() < stopPoint.getX()) { //while x is less than max x (to the right), or w/o limits
			// The arguments fill iteration 0, maxPixelDistance 6, depth 0 and maxIterations
			// myStartY. prevPoint begins at (-1,-1), which turns off the jump checks for the first
			// pixels.
			Line vline = extendLine(linePixels,pixels,frame,avgBrightness,brightnessSum,prevPoint,tryStartPoint,0,6,0,myStartY, gradient, lineType, minY, maxValue, minX);
			// Stops as soon as a step finds no pixels.
			if (vline.getPoints().size() < 1) break;
			List<Point> pixelsOfVLine = sortAlongX(vline);
			line.addLine(vline);
			double vLineBrightness = getBrightness(vline);
			brightnessSum = brightnessSum + vLineBrightness*vline.getPoints().size();
			// Blends 3/5 of the old bar with 2/5 of the overall mean. Example: old 90, sum 2000
			// over 20 points gives (270 + 200)/5 = 94.
			avgBrightness = (avgBrightness*3 + 2*brightnessSum/(double)(xPoints.size() + line.getPoints().size()))/5;
			int nextY = pixelsOfVLine.get(pixelsOfVLine.size() - 1).getY();
			// Moves x on by 4, matching the four-pixel steps that extendLine traces. The new y
			// follows the rightmost pixel just found.
			nextX = nextX + 4;
			tryStartPoint = new Point(nextX,nextY);
			prevPoint = pixelsOfVLine.get(pixelsOfVLine.size() - 1);
			//keep checking gradient. Only valid for head line at this point
			if (gradient != Integer.MIN_VALUE ) {
				// The running gradient weights the newest step 3 to 1 over the old value.
				gradient = (gradient + vline.getGradient()*3)/4;
			}
			// Checks the colors 5 pixels above and below the newest point against dr. The first
			// unstable point is tolerated; any second one, even much later, ends growth because
			// retried is never reset.
			boolean consistent = isColorStable(frame, dr, prevPoint.getX(), prevPoint.getY(), 5, true);
			if (!consistent) {
				if (!retried) {//retry once
					retried = true;
				}
				else  return line;
			}
		}
		return line;
	}

	//gradient along x = dy/dx
	public static double getGradient (Line line) {
		// Slope between the leftmost and rightmost points. It is Integer.MIN_VALUE for an empty
		// line, and |dy| when both points share an x.
		List<Point> xPoints = sortAlongX(line);
		if (xPoints == null || xPoints.size() == 0) return -2147483648;
		Point firstPoint = xPoints.get(0);
		Point lastPoint = xPoints.get(xPoints.size() - 1);
		int deltaY = (lastPoint.getY() - firstPoint.getY());
		double gradient = 0;
		if (lastPoint.x - firstPoint.x != 0) gradient = deltaY / (double)(lastPoint.x - firstPoint.x);
		else gradient = Math.abs(deltaY);
		return gradient;
	}
	
	/**
	 * Gathers the color pixels of every frame in the cluster and keeps the rows strictly between
	 * skipY and maxSearchY that are also more than 20 below minY. It picks the best run with
	 * findLinePoints and then thickens that run with nearby bright pixels.
	 */
	public static Line getHorizontalLine(Cluster cluster,int[][] pixels, Bitmap frame, int minX, int maxX, int minY, Point colorPoint, int skipY, int maxSearchY, int dr, LineType lineType, boolean occursAlongX ) {
		Line line = new Line();
		List<ImageFrame> frames = cluster.getFrames();
		List<Point> allPoints = new ArrayList<Point>();
		for (ImageFrame imageFrame: frames) {
			allPoints.addAll(imageFrame.getColorPixels()) ;
		}
		// Sorting by y first means each row list is built in y-sorted order; findLinePoints later
		// sorts each row by x.
		Collections.sort(allPoints, new Comparator<Point>(){
				public int compare(Point lhs, Point rhs) {
					if (lhs.getY() == rhs.getY()) return 0;
					return lhs.getY() < rhs.getY() ? -1 : 1;
				}
		});
		Map<Integer, List<Point>> pixelMapY = new HashMap<Integer, List<Point>>();
		int skipAboveY = minY + 20;
		for (Point pt : allPoints) {
			int y = pt.getY();
			if (y < maxSearchY &&  y> skipY  && y > skipAboveY ) {
				List<Point> xPoints = pixelMapY.get(y);
				if (xPoints == null) {
					xPoints = new ArrayList<Point>();
					xPoints.add(pt);
					pixelMapY.put(y, xPoints);
				}
				else{
					xPoints.add(pt);
				}
			}
		}
		
		Set<Point> linePoints =  findLinePoints(pixelMapY,pixels, frame, allPoints,minX,maxX, minY, colorPoint,dr, lineType);
		List<Point> nearbyPixelsY = new ArrayList<Point>();
		
		if (linePoints != null) nearbyPixelsY.addAll(linePoints);
		// Thickening runs only when the chosen run has at least 3 points. Each point adds the
		// bright pixels within a 5x5 square around it.
		if (nearbyPixelsY.size() > 2) {
			for (int i=0;i<nearbyPixelsY.size();i++) {
				addNearbyPoints(nearbyPixelsY.get(i),pixels,line,  allPoints,2);
			}
		}
		return line;
	}
	
	public static double getLength(Line line) {
		// An empty line gives 0.01 rather than 0. Otherwise it is the straight distance between
		// the leftmost and rightmost points.
		if (line == null || line.getPoints().size() == 0) return 0.01;
		List<Point> pixels = sortAlongX(line);
		Point p1 = pixels.get(pixels.size()- 1);
		Point p2 = pixels.get(0);
		return Math.sqrt(Math.pow(p1.getX() - p2.getX(),2) + Math.pow(p1.getY() - p2.getY(),2) );		
	}
	
	/**
	 * Works on a copy, so the line's own point order is not changed.
	 */
	public static int getLengthAlongX(Line line ) {
		if (line == null ||line.getPoints() == null || line.getPoints().size() == 0) return 0;
		List<Point> points = new ArrayList<Point>();
		points.addAll(line.getPoints());
		return getLengthAlongX(points);
	}
	
	public static int getLengthAlongY(Line line ) {
		List<Point> points = new ArrayList<Point>();
		if (line == null ||line.getPoints() == null || line.getPoints().size() == 0) return 0;
		points.addAll(line.getPoints());
		sortAlongY(points);
		return points.get(points.size() - 1).getY() - points.get(0).getY();
	}
	
	/**
	 * Smallest distance from p1 to any of the points; Integer.MAX_VALUE for an empty list.
	 */
	public static int getMinDistFromCenter(Point p1, List<Point> points) {
		int minDist = Integer.MAX_VALUE;
		for (int i=0;i<points.size(); i++) {
			Point p2 = points.get(i);
			int distance = getDistance(p1,p2);
			if (distance < minDist) minDist = distance;
		}
		return minDist;		
	}

	
	//get nearby points i.e. points under this point with +- radius
	public static List<Point> getNearbyPoints(Point point, int[][] pixels, List<Point> pointPool, int radius) {
		List<Point> pixelsFound = new ArrayList<Point>();
		for (int i=radius*-1;i<=radius;i++){
			for (int j=radius*-1;j<=radius;j++){
				try {
					// Skips the whole row and column through the centre, leaving 4*radius*radius
					// candidates, for example 16 for radius 2.
					if (i== 0 || j == 0) continue;
					// Only the upper bounds are tested here. A negative index throws, and the
					// catch block prints it and moves on to the next offset.
					if (point.getX() >pixels.length -1 - i || point.getY() > pixels[0].length -1 - j) continue;
					Point newPoint = new Point(point.getX() + i,point.getY() + j,pixels[point.getX() + i][point.getY() + j]);
					// A candidate is kept only if pointPool.contains reports it, so this relies on
					// Point's equals.
					if (!pointPool.contains(newPoint)) continue;
					pixelsFound.add(newPoint);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return pixelsFound;
	}

	//get nearby pixels in increasing +- circles
	public static List<Point> getNearbyPointsSingleDirectionNegX(Point point, int[][] pixels, List<Point> pointPool, int radius) {
		List<Point> pixelsFound = new ArrayList<Point>();
		// Looks only left of the point, one column at a time from x-1 out to x-radius, and skips
		// offset j = 0.
		for (int i=-1;i>=radius*-1;i--){
			for (int j=radius*-1;j<=radius;j++){
				try {
					if (i== 0 || j == 0) continue;
					// Any out-of-range coordinate, including x or y at 0 or below, ends the inner
					// loop for that column.
					if (point.getX() > pixels.length -1 - i || point.getY() > pixels[0].length -1 - j || point.getX() + i<= 0 || point.getY() + j <= 0) break;
					Point newPoint = new Point(point.getX() + i,point.getY() + j,pixels[point.getX() + i][point.getY() + j]);
					if (pointPool.contains(newPoint)) pixelsFound.add(newPoint);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return pixelsFound;
	}
	
	/**
	 * Right-hand counterpart that looks at columns x+1 to x+radius. A HashSet removes duplicates
	 * before the result is copied into a list.
	 */
	public static List<Point> getNearbyPointsSingleDirectionPosX(Point point, int[][] pixels, List<Point> pointPool, int radius) {
		Set<Point> pixelsFound = new HashSet<Point>();
		
		for (int i=1;i<=radius;i++){
			for (int j=radius*-1;j<=radius;j++){
				try {
					// Keeps roughly an outer band. With radius 4, points where |j| + i is under 3,
					// such as (1, ±1), are skipped.
					if (Math.abs(j) + i < radius - 1) continue; //skip points too close to the center
					if (j == 0) continue;
					if (point.getX() > pixels.length - 1 - i
							|| point.getY() > pixels[0].length -1 - j
							|| point.getX() + i <= 0 || point.getY() + j <= 0) break;
					Point newPoint = new Point(point.getX() + i,point.getY() + j,pixels[point.getX() + i][point.getY() + j]);
					// With a pool, candidates must be in it. Without one, they must be brighter
					// than BLACK_THRESHOLD.
					if (pointPool != null) {
					if (pointPool.contains(newPoint)) pixelsFound.add(newPoint);
					}
					else {
						if (BitmapUtils.getBrightness(newPoint.pixel) > ImageFrame.BLACK_THRESHOLD) pixelsFound.add(newPoint);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		List<Point>allPoints = new ArrayList<Point>();
		allPoints.addAll(pixelsFound);
		return allPoints;
	}
	
	/**
	 * Reads back a point list stored with putParcelable under the same key.
	 */
	public static List<Point> getParcelable(Intent intent, String key) {
		return intent.getParcelableArrayListExtra(key);
	}
	
	/**
	 * Scores a run by brightness, weighted by closeness in y to start, plus its x extent, minus
	 * the run's average signed y offset from start.
	 */
	public static int getScoreAlongX( Point start, Set<Point> linePoints) {
		if (linePoints== null || linePoints.size() == 0) return 0;
		List<Point> pixelsSorted = new ArrayList<Point>();
		pixelsSorted.addAll(linePoints);
		sortAlongX(pixelsSorted);
		long lineLengthAvg = 0 ; 
		double totalBrightness = 0;
		for (Point point : linePoints) { 
			double riser = Math.abs(start.getY() - point.getY());
			double climb = 0;
			// Points within 10 rows of start get a fixed divisor of 2. Further out the divisor
			// grows as (riser-6)/6, for example 4 at 30 rows, so brightness 120 counts 450 there
			// but 900 when close.
			if (riser < 10) climb = 2;
			else climb = (riser - 6)/(double)6;
			totalBrightness = totalBrightness + 15*BitmapUtils.getBrightness(point.pixel)/climb;
			lineLengthAvg = lineLengthAvg + (start.getY() - point.getY()) ;
		}
		int lineLength = LineUtils.getLengthAlongX(pixelsSorted) ;
		// Integer division truncates the average offset.
		lineLengthAvg = lineLengthAvg / linePoints.size();
		// Example: total 1350, x span 40 giving 22, and average offset 30 giving 5, result 1367.
		return Long.valueOf(Math.round(totalBrightness)).intValue() + (int)(lineLength*0.55) - Math.abs(Double.valueOf(lineLengthAvg).intValue()*1/6);
	}
	
	/**
	 * Copies points at positions startIndex to startIndex+num-1, stopping at the end of the list.
	 */
	public static Line getSubLine(List<Point> xPoints, int startIndex, int num) {
		Line lifeLine = new Line();
		for (int i=startIndex;i<startIndex + num && i < xPoints.size() ;i++) {
			lifeLine.addPoint(xPoints.get(i));
		}
		return lifeLine;
	}
	
	/**
	 * Copies the points into an ArrayList, as putParcelableArrayListExtra requires.
	 */
	public static void putParcelable(Line line, Intent intent, String key) { 
		ArrayList<Point> arrayList = new ArrayList<Point>();
		arrayList.addAll(line.getPoints());
		intent.putParcelableArrayListExtra(key, arrayList);
	}
	
	/**
	 * Merges each group of numRows consecutive present rows under the group's lowest key. Example:
	 * keys 10, 11, 13, 20 with numRows 2 give {10: rows 10+11, 13: rows 13+20}.
	 */
	public static Map<Integer,List<Point>> reducePixelMapY(Map<Integer,List<Point>> pixelMapY,int numRows) {
		Map<Integer,List<Point>> newPixelMap = new HashMap<Integer,List<Point>>();
		Set<Integer> yVals = pixelMapY.keySet();
		List<Integer> ints = new ArrayList<Integer>();
		ints.addAll(yVals);
		Collections.sort(ints,new Comparator<Integer>() {

			@Override
			public int compare(Integer lhs, Integer rhs) {
				if (lhs == rhs) return 0;
				return lhs < rhs ? -1 : 1;
			}
		});
		for (int i=0;i<ints.size(); i= i+numRows) {
			List<Point> mergedLine = new ArrayList<Point>();
			int key = ints.get(i);
			for (int j=0;i + j < ints.size() && j < numRows; j++){
				mergedLine.addAll(pixelMapY.get(ints.get(i + j)));
			}
			newPixelMap.put(key, mergedLine);
		}
		return newPixelMap;
	}
	
	/**
	 * Mirrors every point across x = xBound/2 by mapping x to xBound - x, keeping y and color.
	 * Example: with xBound 720, x 100 becomes 620.
	 */
	public static void reflectLine(Line line, int xBound, Context context) {
		List<Point> pixelsReflected = new ArrayList<Point>();
		if (line == null || line.getPoints() == null || line.getPoints().size() == 0) return;
		try {
			for (Point point : line.getPoints()) {
				Point newPoint = new Point(xBound - point.getX(),point.getY(),point.getPixel());
				pixelsReflected.add(newPoint);
			}
			// The line's points are replaced in place. If an exception is thrown, it goes to
			// ExceptionHandler with the given context.
			line.empty();
			line.addPoints(pixelsReflected);
		}catch(Exception e) {
			e.printStackTrace();
			ExceptionHandler exceptionHandler = new ExceptionHandler();
			exceptionHandler.handleException(e,context);
		}		
	}
	
	/**
	 * Clears extendLine's cache.
	 */
	public static void resetMaps() {
		lineCache.clear();
	}
	
	/**
	 * Returns a sorted copy, so the line keeps its order. A null line or null point collection
	 * gives an empty list.
	 */
	public static List<Point> sortAlongX(Line line) {
		List<Point> lineCopy = new ArrayList<Point>();
		try {
		if (line == null || line.getPoints() == null) return lineCopy;
		lineCopy.addAll(line.getPoints());
		sortAlongX(lineCopy);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return lineCopy;
	}
	
	public static List<Point> sortAlongY(Line line) {
		List<Point> lineCopy = new ArrayList<Point>();
		try {
		if (line == null || line.getPoints() == null) return lineCopy;
		lineCopy.addAll(line.getPoints());
		sortAlongY(lineCopy);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return lineCopy;
	}
	
	/**
	 * Sorts the caller's list in place, then returns the rightmost x minus the leftmost x.
	 */
	public static int getLengthAlongX(List<Point> points ) {
		if (points == null || points.size() == 0) return 0;
		sortAlongX(points);
		return points.get(points.size() - 1).getX() - points.get(0).getX();
	}
	
	/**
	 * The list must not be empty. It is sorted in place by y.
	 */
	public static int getLengthAlongY(List<Point> points ) {
		sortAlongY(points);
		return points.get(points.size() - 1).getY() - points.get(0).getY();
	}

	/**
	 * Copies the set and sorts the copy by x; an empty or null set gives an empty list.
	 */
	public static List<Point> sortAlongX(Set<Point> linePoints) {
		List<Point> lineCopy = new ArrayList<Point>();
		if (linePoints == null || linePoints.size() == 0) return lineCopy;
		lineCopy.addAll(linePoints);
		sortAlongX(lineCopy);
		return lineCopy;
	}
	
	public static List<Point> sortAlongY(Set<Point> linePoints) {
		List<Point> lineCopy = new ArrayList<Point>();
		if (linePoints == null || linePoints.size() == 0) return lineCopy;
		lineCopy.addAll(linePoints);
		sortAlongY(lineCopy);
		return lineCopy;
	}


	/**
	 * Signed distance from the point's x to the middle of the line's x extent; -1 for an empty
	 * line.
	 */
	public static int getDeltaXFromCenter(Line line, Point point) {
			if (line == null || line.getPoints().size() == 0) return -1;
			List<Point> pixels = sortAlongX(line);
			Point start = pixels.get(0);
			Point end = pixels.get(pixels.size() - 1);
			int delta = (end.getX() + start.getX())/2 - point.getX();
			return delta;
		}

	/**
	 * The y part is the rise between the leftmost and rightmost points. The x part is xTolerance
	 * if the rightmost x is beyond it, yDeltaUpperLimit if the x span is no more than that, and
	 * otherwise the leftmost x. Example: with xTolerance 500, rightmost x 300 and span 50 against
	 * a limit of 80, the x part is 80.
	 */
	public static double getLength(Line line,int xTolerance, int yDeltaUpperLimit ) {
		if (line == null || line.getPoints().size() == 0) return 0.01;
		List<Point> pixels = sortAlongX(line);
		Point p1 = pixels.get(pixels.size()- 1);
		Point p2 = pixels.get(0);
		double dx = 0;
		if (p1.getX() > xTolerance) dx = xTolerance;
		else {
			if (p1.getX() - p2.getX() <= yDeltaUpperLimit) dx = yDeltaUpperLimit;
			else dx = p2.getX();
		}
		return Math.sqrt(Math.pow(dx,2) + Math.pow(p1.getY() - p2.getY(),2) );
	}
	
	/**
	 * Slope between two positions taken as fractions of the x-sorted points. Example: 10 points
	 * with ratios 0.2 and 0.8 use positions 2 and 7.
	 */
	public static double getGradient (Line line, float lowerRatio,float upperRatio) {
		List<Point> xPoints = sortAlongX(line);
		if (xPoints == null || xPoints.size() == 0) return -2147483648;
		Point firstPoint = xPoints.get((int)(lowerRatio*xPoints.size()));
		Point lastPoint = xPoints.get((int)(upperRatio*xPoints.size() - 1));
		int deltaY = (lastPoint.getY() - firstPoint.getY());
		double gradient = 0;
		if (lastPoint.x - firstPoint.x != 0) gradient = deltaY / (double)(lastPoint.x - firstPoint.x);
		else gradient = Math.abs(deltaY);
		return gradient;
	}

	/**
	 * Collections.sort is stable, so points sharing an x keep their earlier relative order.
	 */
	public static void sortAlongX(List<Point> lineCopy) {
		Collections.sort(lineCopy,new Comparator<Point>() {

								
								@Override
								public int compare(Point lhs, Point rhs) {
									if (lhs.getX() == rhs.getX()) return 0;
									return lhs.x < rhs.x ?  -1 : 1;
								}
							});
	}

	public static void sortAlongY(List<Point> lineCopy) {
		Collections.sort(lineCopy,new Comparator<Point>() {

			@Override
			public int compare(Point lhs, Point rhs) {
				if (lhs.getY() == rhs.getY()) return 0;
				return lhs.y < rhs.y ?  -1 : 1;
			}
		});
	}
	
	/**
	 * Sorts the caller's list in place, then measures from the leftmost to the rightmost point;
	 * 0.01 for an empty list.
	 */
	public static double getLength (List<Point> points) {
		if (points == null || points.size() == 0) return 0.01;
		sortAlongX(points);
		Point p1 = points.get(points.size() - 1);
		Point p2 = points.get(0);
		return Math.sqrt( Math.pow((p1.x - p2.x),2) + Math.pow((p1.y - p2.y),2) );
		
	}
	
	/**
	 * Copies the set, sorts the copy by x or by y, and averages the window around index.
	 */
	public static Point getAveragePoint(Set<Point> yPoints, int index, int addEntries, boolean sortAlongX) {
		List<Point> sortedYPoints = new ArrayList<Point>();
		sortedYPoints.addAll(yPoints);
		if (sortAlongX)
			Collections.sort(sortedYPoints,new Comparator<Point>() {
	
									
									@Override
									public int compare(Point lhs, Point rhs) {
										if (lhs.getX() == rhs.getX()) return 0;
										return lhs.x < rhs.x ?  -1 : 1;
									}
								});
		else  		Collections.sort(sortedYPoints,new Comparator<Point>() {
			
			
			@Override
			public int compare(Point lhs, Point rhs) {
				if (lhs.getY() == rhs.getY()) return 0;
				return lhs.y < rhs.y ?  -1 : 1;
			}
		});
		
		return getAveragePoint(sortedYPoints,index,addEntries, false);
	}
	
	/**
	 * Uses the list's current first and last points without sorting; 0 for an empty list.
	 */
	public static double getGradient(List<Point> points) {
		if (points == null || points.size() == 0) return 0 ;
		Point firstPoint = points.get(0);
		Point lastPoint = points.get(points.size() - 1);
		int deltaY = (lastPoint.y - firstPoint.y);
		double gradient = 0;
		if (lastPoint.x - firstPoint.x != 0) gradient = deltaY / (double)(lastPoint.x - firstPoint.x);
		else gradient = Math.abs(deltaY);
		return gradient;
	}

	//start from a point and extend along x over a range of slopes, recursively
		private static Line extendLine(Set<Point> linePixels, int[][] pixels, Bitmap frame,double avgBrightness,double maxBrightness, Point prevPoint,Point tryStartPoint,int iteration,int maxPixelDistance,int myStartY, int maxIterations, double gradient, LineType lineType, int minY, Point maxValue, int minX) {
			
			// The search starts from this slope range and goes toward down. The position checks
			// below narrow it.
			double up = -2.8; //upper limit for lines going up
			double down = 0;
			// Example key: start (120,300) at depth 0 with gradient -0.7 gives "120:300:0:-1".
			String key = tryStartPoint.getX()+":"+tryStartPoint.getY()+":"+myStartY+":"+Math.round(gradient);
			String key1x = tryStartPoint.getX() - 1 +":"+tryStartPoint.getY()+":"+myStartY+":"+Math.round(gradient);
			String key2x = tryStartPoint.getX() + 1 +":"+tryStartPoint.getY()+":"+myStartY+":"+Math.round(gradient);
			String key1y = tryStartPoint.getX()+":"+(tryStartPoint.getY() - 1)+":"+myStartY+":"+Math.round(gradient);
			String key2y = tryStartPoint.getX()+":"+(tryStartPoint.getY() + 1)+":"+myStartY+":"+Math.round(gradient);

			try {
				//get immediate up, down, next line if any
				if (lineCache.get(key) != null) {
					return lineCache.get(key).getCopy();
				}
				else if (myStartY > 0) {
					if (lineCache.get(tryStartPoint.getX()+":"+tryStartPoint.getY()+":"+(myStartY - 1)) != null ) {
						return  lineCache.get(tryStartPoint.getX()+":"+tryStartPoint.getY()+":"+(myStartY - 1)).getCopy();
					}
				}
				else if (lineCache.get(key1x) != null ) {
					Line line = lineCache.get(key1x).getCopy();
					line.addPoint(new Point(tryStartPoint.getX() - 1, tryStartPoint.getY(), pixels[tryStartPoint.getX() - 1][tryStartPoint.getY()]));
					return line;
				}
				else if (lineCache.get(key2x) != null ) {
					Line line = lineCache.get(key2x).getCopy();
					line.addPoint(new Point(tryStartPoint.getX() + 1, tryStartPoint.getY(), pixels[tryStartPoint.getX() + 1][tryStartPoint.getY()]));
					return line;
				}
				else if (lineCache.get(key1y) != null ) {
					Line line = lineCache.get(key1y).getCopy();
					line.addPoint(new Point(tryStartPoint.getX() , tryStartPoint.getY() - 1, pixels[tryStartPoint.getX()][tryStartPoint.getY() - 1]));
					return line;
				}
				else if (lineCache.get(key2y) != null ) {
					Line line = lineCache.get(key2y).getCopy();
					line.addPoint(new Point(tryStartPoint.getX() , tryStartPoint.getY() + 1, pixels[tryStartPoint.getX()][tryStartPoint.getY() + 1]));
					return line;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			// Beyond the depth limit, null is returned; getBrightness treats a null line as 0.
			if (myStartY > maxIterations) return null;
			Line line = new Line();
			int prevX = tryStartPoint.getX();
			int prevY = tryStartPoint.getY() ;

			// Slope ranges depend on where prevX lies between minX and maxValue.x. Example: with
			// minX 100 and maxValue.x 400, x under 200 uses -0.7..0, x under 300 uses -0.9..0, and
			// x under 400 with more than 20 seeds uses -1.4..-0.1.
			if (prevX < minX + (int)( maxValue.x - minX) /3) {
				 up = -0.7 ;
				 down = 0;								
			}
			else if (prevX < minX + (int)( maxValue.x - minX)* 2/3) {
				up = -0.9;
				down = 0;
			}
			else if (prevX < maxValue.x && linePixels.size() > 20) {
				up = -1.4;
				down = -0.1;
			}
			else if (linePixels.size() > 50){
				down = -0.3;
			}
			// HEART_LINE overrides the ranges based on prevX's distance from maxValue.x.
			if (lineType == LineType.HEART_LINE) {
				up = -1.6;
				if (prevX > maxValue.x + 20) {
					up = -0.9;
					down = -0.3;
				}
				else if (prevX < maxValue.x - 10) {
					down = -0.5;
				}
				else {
					down = -0.4;
				}
			}
			
			
			double delta = 0.1;
			Point prevKey  = prevPoint;
			String lastGradient = "";
			double maxBirghtness = 0;
			Line maxFurtherLine = null;
			Line maxLineIter = null;
			// Tries each slope in steps of 0.1. Near-flat slopes within ±0.1 are skipped.
			for (double slope = up; slope <= down; slope = slope + delta ) {
				if (Math.abs(slope) <= 0.1) continue;
				String gradientArrStr = formatGradientKey(slope,4);
				// A slope with the same integer pixel offsets as the last scored slope is skipped
				// together with the next step. lastGradient changes only after a slope reaches the
				// end of its try block, because both continue statements bypass that assignment.
				if (gradientArrStr.equals(lastGradient)) {
					//same pixel offsets as the previous slope, skip one more step
					slope = slope + delta;
					continue;
				}
				try {
					Line iterLine = new Line();
					iterLine.setGradient(slope);
					prevKey = prevPoint;
					double iterLineBrightness = 0;
					// Traces four columns from prevX. The y offset uses x + 1 and truncates toward
					// zero, so slope -0.7 from (120,300) visits (120,300), (121,299), (122,298)
					// and (123,298).
					for (int x=0;x<4;x++) {
						int nextX = x + prevX;
						double yDelta = slope*(x + 1) ;
						Double yDeltaInt = yDelta;
						int nextY = prevY + yDeltaInt.intValue();
						if (nextX >= pixels.length || nextY >= pixels[0].length || nextX < 0 || nextY < 0) break;
						int color = pixels[nextX][nextY];
						double brightness = BitmapUtils.getBrightness(color);
						// prevKey moves only on accepted pixels, so the jump limit is measured
						// from the last pixel accepted.
						if (checkIfValidPixel(brightness, avgBrightness, maxPixelDistance, frame, prevKey, nextX, nextY, minY, slope, true)) {
							iterLineBrightness = iterLineBrightness + brightness;
							iterLine.addPoint(new Point(nextX, nextY, color));
							prevKey = new Point(nextX, nextY, color);
						}
					}
					// A slope needs at least 2 accepted pixels to be scored.
					if (iterLine.getPoints().size() < 2) continue;
					else {
						Line myLine = new Line();
						myLine.addLine(iterLine);
						double newMaxBrightness = maxBrightness + iterLineBrightness;
						// The brightness bar is recomputed here and carries over to the slopes
						// tried after this one.
						avgBrightness = newMaxBrightness/(linePixels.size() + iteration + iterLine.getPoints().size());
						List<Point> iterXPoints = sortAlongX(iterLine);
						int iterPrevY = iterXPoints.get(iterXPoints.size() - 1).getY();
						// The next step always starts 4 columns on, at the y of the rightmost
						// accepted pixel, one level deeper, with this slope as its gradient.
						int iterPrevX = prevX + 4;
						Point nextStart = new Point(iterPrevX,iterPrevY);
						Line	iterNextLineMine = extendLine( linePixels, pixels, frame, avgBrightness, newMaxBrightness, prevKey, nextStart, iteration + iterLine.getPoints().size(),maxPixelDistance, myStartY + 1, maxIterations, slope, lineType, minY, maxValue, minX);
						iterLineBrightness = iterLineBrightness + getBrightness(iterNextLineMine);
						iterLine.addLine(iterNextLineMine);
						// The score covers this step plus the deeper continuation, so each slope
						// is judged by what follows it.
						double score = adjustScore(iterLineBrightness, slope, gradient);
						if (maxLineIter == null || score > maxBirghtness) {
							maxBirghtness = score;
							maxLineIter = iterLine;
							myLine.setGradient(slope);
							maxFurtherLine = myLine;
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				lastGradient = gradientArrStr;
			}
		
			// Deeper levels return their best step with its continuation. The top level (depth 0)
			// returns only the first four-pixel step of the winning slope, with that slope as its
			// gradient.
			if (myStartY != 0 ) {
				line.addLine(maxLineIter);
			}
			else {
				line.addLine(maxFurtherLine);
			}
			synchronized (linePixels) { 
				// Later calls with the same start, depth and rounded gradient return from the
				// cache without searching again.
				lineCache.put(key, line.getCopy());
			}
			return line;
		}
		
		/**
		 * Lowers a slope's score by its angle difference from gradient divided by 13 when that
		 * difference is over 0.15 radians, and by |slope + 0.3|/200. Example: slope -0.7 against
		 * gradient 0 loses about 0.047 + 0.002.
		 */
		private static double adjustScore(double score, double slope, double gradient) {
			if (slope == Integer.MIN_VALUE) return score;
			double penalty = 0;
			double penaltyFactor = 13;
			double threshold = 0.15;
			if (Math.abs(Math.atan(slope) - Math.atan(gradient)) > threshold) {
				penalty = Math.abs(Math.atan(slope) - Math.atan(gradient))/(double)penaltyFactor;
			}
			else {
				penalty = 0;
			}
			double upperPref = -0.3;
			return score - Math.abs(slope - upperPref)/200 - penalty;
		}
		
		/**
		 * Example: slope -0.7 with diff 4 gives "0,-1,-2,-2,", while -0.8 gives "0,-1,-2,-3,".
		 */
		private static String formatGradientKey(double slope, int diff) {
			
			StringBuilder builder = new StringBuilder("");
			Double yDeltaInt = 0.0;
			
			for (int x=1; x<=diff; x++) { //same gradient lines with diff points written several times
				double yDelta = slope*x;
				 yDeltaInt = yDelta;
				 builder.append(yDeltaInt.intValue()+",");
			}
			return builder.toString();
		}
		
		/**
		 * Averages the colors avgNum pixels above and below the point, or to the left and right
		 * when alongX is false. Both averages must be within maxColorDiff of dr.
		 */
		private static boolean isColorStable(Bitmap frame, int dr, int x, int y, int avgNum, boolean alongX) {//get average color on both side, if difference higher, line color is fickle
			Point nextPoint = alongX ? new Point(x, y + avgNum) : new Point(x + avgNum, y);
			Point prevPoint = alongX ? new Point(x, y - avgNum) : new Point(x - avgNum, y);
			int nextColor =  BitmapUtils.getAveragePixel(nextPoint,frame, avgNum);
			int prevColor = BitmapUtils.getAveragePixel(prevPoint,frame, avgNum);
			double colorDiff1 = BitmapUtils.getColorDiff(nextColor, dr);
			double colorDiff2 = BitmapUtils.getColorDiff(prevColor, dr);
			return colorDiff1 < maxColorDiff && colorDiff2 < maxColorDiff;
		}
}
