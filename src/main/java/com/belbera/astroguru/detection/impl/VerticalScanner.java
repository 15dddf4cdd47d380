package com.belbera.astroguru.detection.impl;

import com.belbera.astroguru.detection.impl.cluster.Cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the grid of frames and groups mergeable neighbouring frames into clusters
 */
public class VerticalScanner implements IScanner {

    // Map Containing cluster details
    private final Map<Integer, Cluster> clusters = new HashMap<>();

    private final int rowSearchRange;
    private final int colSearchRange;
    private final ImageFrame[][] frames;
    private final int width;
    private final int height;
    private final int[][] clusterMapping;

    public VerticalScanner(int BRIGHTNESS_THRESHOLD, int rowSearchRange, int colSearchRange, ImageFrame[][] frames, int width, int height) {
        // Frames grid is indexed [row][column]. Here width counts columns and height counts rows,
        // matching clusterMapping[height][width].
        clusters.clear();
        this.rowSearchRange = rowSearchRange;
        this.colSearchRange = colSearchRange;
        this.frames = frames;
        this.width = width;
        this.height = height;
        clusterMapping = new int[height][];
        initMapping();
    }

    /**
     * Advances through the central part of the frame matrix
     * Scans for eligible grids, then scans through their neighbourhood to check if they can be merged
     * If they can be merged, the frames are added to their neighbour's cluster. Else, they belong to
     * their own cluster.
     */
    @Override
    public void scanFrames() {

        // Only the column band 40%..90% and the row band 15%..73% are scanned. Frames outside stay
        // mapped to -1.
        int lowerRange = (int)(0.4*width);
        int eligible = 0;
        for (int i = lowerRange; i < 0.9 * width; i++) {

            for (int j = (int)(0.15*height); j < (int)(0.73*height); j++) {
                try {
                    if (frames[j][i].checkIfFrameEligible()) {
                        eligible++;

                        // Check if the frame can be merged with the frame just above
                        if (j > 0 && clusterMapping[j-1][i] != -1 && checkIfFramesMergeable(frames[j][i], frames[j-1][i])) {
                            Cluster cluster = clusters.get(clusterMapping[j-1][i]);
                            cluster.addFrame(frames[j][i]);
                            clusterMapping[j][i] = cluster.getClusterId();
                            continue;
                        }

                        // Check if the frame can be merged with the frame just on the left
                        if (i > 0 && clusterMapping[j][i-1] != -1 && checkIfFramesMergeable(frames[j][i], frames[j][i-1])) {
                            Cluster cluster = clusters.get(clusterMapping[j][i-1]);
                            cluster.addFrame(frames[j][i]);
                            clusterMapping[j][i] = cluster.getClusterId();
                            continue;
                        }

                        // Check if the frame can be sorted into any neighbouring frames
                        if (tryMergeIntoNeighbour(j, i))
                            continue;

                        // Else, create a new entry in the map
                        Cluster cluster = new Cluster();
                        cluster.addFrame(frames[j][i]);
                        clusterMapping[j][i] = cluster.getClusterId();
                        // New clusters are keyed by their own id, so clusterMapping values index
                        // this map directly.
                        clusters.put(cluster.getClusterId(), cluster);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        System.out.println("Vertical scan eligible frames: " + eligible + " ; " + (int)(0.15*height) + " : " + (int)(0.4*width));
    }

    /**
     * Checks in the neighbourhood (top left, top right) for eligible merge
     * @param j row
     * @param i column
     * @return if merged
     */
    private boolean tryMergeIntoNeighbour(int j, int i) {
        // With the ranges of 1 used by LineDetector, only side=1 and top=1 run, so the two checks
        // compare the frame with its top-left and top-right diagonal neighbours.
        for (int side = 1; side <= rowSearchRange; side++) {
            for (int top = 1; top <= colSearchRange; top++) {
                try {
                    // Top left
                    if (j >= side && i > top-1 && clusterMapping[j-side][i-top] != -1 && checkIfFramesMergeable(frames[j][i], frames[j-side][i-top])) {
                        Cluster cluster = clusters.get(clusterMapping[j-side][i-top]);
                        cluster.addFrame(frames[j][i]);
                        clusterMapping[j][i] = cluster.getClusterId();
                        return true;
                    }

                    // Top right
                    if (j >= side && i < clusterMapping[0].length-top && clusterMapping[j-side][i+top] != -1 && checkIfFramesMergeable(frames[j][i], frames[j-side][i+top])) {
                        Cluster cluster = clusters.get(clusterMapping[j-side][i+top]);
                        cluster.addFrame(frames[j][i]);
                        clusterMapping[j][i] = cluster.getClusterId();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Measures the average brightness of both the frames and then decides if there is any
     * pixel disruption in the two frames and if they can be merged
     * @param first frame one
     * @param second frame two
     * @return Whether the two frames are mergeable
     */
    public boolean checkIfFramesMergeable(ImageFrame first, ImageFrame second) {
        // Both frames must be above the threshold. They merge if their average brightness is close
        // (difference under 0.25), or if they are bright together (sum over 0.8) with a difference
        // under 0.6.
        return first.getAverageBrightness() > ImageFrame.BLACK_THRESHOLD && second.getAverageBrightness() > ImageFrame.BLACK_THRESHOLD &&
                (((first.getAverageBrightness() + second.getAverageBrightness()) > 0.8 && Math.abs(first.getAverageBrightness() - second.getAverageBrightness()) < 0.6)
                        || Math.abs(first.getAverageBrightness() - second.getAverageBrightness()) < 0.25);
    }

    /**
     * Returns the cluster position matrix
     * @return matrix
     */
    public int[][] getClusterMapping() {
        return clusterMapping;
    }

    /**
     * Returns the clusters detected so far
     * @return clusters
     */
    public Map<Integer, Cluster> getClusters() {
        return clusters;
    }

    public ImageFrame[][] getFrames() {
        return frames;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Method to alter the frame creating a map like overview of the scan
     * @param pixels pixels to colour
     */
    public void transformFrames(int[][] pixels) {

        for (int i : clusters.keySet()) {
            List<ImageFrame> list = clusters.get(i).getFrames();
            if (list.size() > 1)
                for (ImageFrame f : list) {
                    for (Point point : f.getColorPixels()) {
                        // Only clusters with more than one frame are painted, and their bright
                        // pixels are overwritten with a fixed opaque colour.
                        pixels[point.getX()][point.getY()] = 0xFF0000FF;
                    }
                }
        }
    }

    /**
     * Set up the clusterMapping to all -1
     */
    private void initMapping() {
        // -1 marks a frame with no cluster. Neighbour merge checks rely on this.
        for (int i = 0; i < height; i++) {
            clusterMapping[i] = new int[width];
            for (int j = 0; j < width; j++)
                clusterMapping[i][j] = -1;
        }
    }
}
