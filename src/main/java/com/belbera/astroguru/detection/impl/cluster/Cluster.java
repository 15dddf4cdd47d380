/*
 * Groups image frames into one cluster and keeps the bounding box around all of them, with -1 in
 * each bound until the first frame or merge sets it. Frames arrive through addFrame or, in
 * mergeCluster, by taking over every frame of another cluster; both paths widen the box. Each new
 * instance takes the next id from a static counter, so ids start at 1 and rise in creation order.
 */
package com.belbera.astroguru.detection.impl.cluster;

import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Cluster {

    private static int clusterCounter;
    /**
     * Bounds use -1 for unset; the max bounds are exclusive ends, point plus width or height.
     */
    protected int xMin = -1;
    protected int xMax = -1;
    protected int yMin = -1;
    protected int yMax = -1;
    protected int noOfFrames;
    protected int clusterId;
    protected ClusterType clusterType;
    protected List<ImageFrame> frames = new ArrayList<>();

    protected final int color;

    private List<Point> colorPixels;

    private double averagePixel;

    public enum ClusterType {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Example: a frame at (10, 20) with width 5 and height 8 on an empty cluster gives xMin 10,
     * xMax 15, yMin 20 and yMax 28.
     */
    private void updateValuesBasedOnFrame(ImageFrame frame) {

        if (xMin == -1 || frame.getPoint().getX() < xMin) {
            xMin = frame.getPoint().getX();
        }
        if (xMax == -1 || frame.getPoint().getX() + frame.getWidth() > xMax) {
            xMax = frame.getPoint().getX() + frame.getWidth();
        }
        if (yMin == -1 || frame.getPoint().getY() < yMin) {
            yMin = frame.getPoint().getY();
        }
        if (yMax == -1 || frame.getPoint().getY() + frame.getHeight() > yMax) {
            yMax = frame.getPoint().getY() + frame.getHeight();
        }
    }



    public void addFrame(ImageFrame frame) {
        frames.add(frame);
        updateValuesBasedOnFrame(frame);
    }


    public int getClusterId() {
        return clusterId;
    }

    public ClusterType getClusterType() {
        return clusterType;
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns the live list, so callers see later additions and sorting.
     */
    public List<ImageFrame> getFrames() {
        return frames;
    }

    /**
     * Sorts the cluster's own list in place by x and returns that same list, so the order seen
     * through getFrames changes too; frames with equal x keep their relative order because
     * Collections.sort is stable.
     */
    public List<ImageFrame> getHorizontallySortedFrames() {
        Collections.sort(frames, new Comparator<ImageFrame>() {
            @Override
            public int compare(ImageFrame frame1, ImageFrame frame2) {
                if (frame1.getPoint().getX() == frame2.getPoint().getX()) {
                    return 0;
                }
                return frame1.getPoint().getX() < frame2.getPoint().getX() ? -1 : 1;
            }
        });
        return frames;
    }

    /**
     * The absorbed cluster is left unchanged, so afterwards both clusters hold the same frame
     * objects.
     */
    public void mergeCluster(Cluster cluster) {
        for (ImageFrame frame : cluster.getFrames()) {
            this.frames.add(frame);
        }
        updateValuesBasedOnCluster(cluster);
    }

    /**
     * Takes the outer edges of both boxes. A cluster with no frames reports -1, which passes the
     * min tests and sets xMin and yMin to -1.
     */
    private void updateValuesBasedOnCluster(Cluster cluster) {

        if (xMin == -1 || cluster.xMin() < xMin) {
            xMin = cluster.xMin();
        }
        if (xMax == -1 || cluster.xMax() > xMax) {
            xMax = cluster.xMax();
        }
        if (yMin == -1 || cluster.yMin() < yMin) {
            yMin = cluster.yMin();
        }
        if (yMax == -1 || cluster.yMax() > yMax) {
            yMax = cluster.yMax();
        }
    }

    @Override
    public String toString() {
        return "Cluster{" +
                "xMin=" + xMin +
                ", xMax=" + xMax +
                ", yMin=" + yMin +
                ", yMax=" + yMax +
                ", noOfFrames=" + noOfFrames +
                ", clusterId=" + clusterId +
                ", clusterType=" + clusterType +
                ", frames=" + frames +
                ", color=" + color +
                ", colorPixels=" + colorPixels +
                ", averagePixel=" + averagePixel +
                '}';
    }


    public Cluster() {
        frames.clear();
        clusterCounter++;

        clusterId = clusterCounter;
        // 0xff000000 is the int -16777216, so the color is negative; id 1 gives -16777216 / 300 =
        // -55924 after integer division.
        color = 0xff000000 / (clusterId * 300);
    }

    public int xMax() {
        return this.xMax;
    }

    public int xMin() {
        return this.xMin;
    }

    public int yMax() {
        return this.yMax;
    }

    public int yMin() {
        return this.yMin;
    }

}
