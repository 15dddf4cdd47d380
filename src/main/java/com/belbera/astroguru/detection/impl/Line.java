package com.belbera.astroguru.detection.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A structure representing a set of points
 */
public class Line {

    /**
     * Points are held in a HashSet, so duplicates collapse and the iteration order is not the
     * order in which points were added.
     */
    private Set<Point> points;
    private double gradient;

    public Line() {
        points = new HashSet<>();
    }

    /**
     * Add the points of another line to this line
     * @param line line
     * @return this
     */
    public Line addLine(Line line) {
        // A null or empty line leaves this line unchanged, and this is returned so that calls can
        // be chained.
        if (line == null || line.getPoints().size() == 0)
            return this;

        for (Point p : line.getPoints())
            addPoint(p);
        return this;
    }

    /**
     * Add a new point to the line
     * @param point point
     */
    public void addPoint(Point point) {
        points.add(point);
    }

    /**
     * Add a list of points
     * @param points points
     */
    public void addPoints(List<Point> points) {
        this.points.addAll(points);
    }

    public void empty() {
        this.points.clear();
    }

    /**
     * The copy gets its own set but shares the Point objects, and the gradient is not carried
     * over.
     */
    public Line getCopy() {
        Line line = new Line();
        line.addLine(this);
        return line;
    }

    public double getGradient() {
        return gradient;
    }

    public Set<Point> getPoints() {
        return points;
    }

    public void removePoint(Point point) {
        points.remove(point);
    }

    public void setGradient(double gradient) {
        this.gradient = gradient;
    }

    public void addPoints(Set<Point> points) {
        this.points.addAll(points);
    }
}
