/*
 * Joins clusters whose cells touch in a grid of cluster ids and whose boxes lie in a short
 * vertical band. mergeClusters walks the grid row by row. For each labelled cell it tries to join
 * that cell's cluster into a neighbour's cluster, then rewrites every cell of the absorbed id so
 * that later cells see the joined id. The same grid, map and bounds go to HeadLineUtils and
 * HeartLineUtils, so merges made earlier are visible to getHeadLine and getHeartLine.
 */
package com.belbera.astroguru.detection.impl.cluster;

import android.graphics.Bitmap;

import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.HeadLineUtils;
import com.belbera.astroguru.detection.utils.HeartLineUtils;

import java.util.List;
import java.util.Map;

public class HorizontalLineMerge {

    private final int minX;
    private final int[][] pixels;
    private final int maxX;
    private int minY;
    private final int frameWidth;
    private final int frameHeight;
    private final boolean rotationNeeded;
    private final int outlineEnd;
    private final int outlineStart;

    private Map<Integer, Cluster> clusters;
    private int[][] clusterIds;

    /**
     * The grid and the map are kept by reference, so merging changes the caller's arrays and map.
     */
    public HorizontalLineMerge(Map<Integer, Cluster> clusters, int[][] clusterIds, int[][] pixels,
                               int minX, int maxX, int minY, int maxY, int frameWidth,
                               int frameHeight, boolean rotationNeeded, int outlineStart, int outlineEnd) {

        this.minX = minX;
        this.clusters = clusters;
        this.clusterIds = clusterIds;
        this.pixels = pixels;

        this.maxX = maxX;
        this.minY = minY;

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        this.rotationNeeded = rotationNeeded;
        this.outlineEnd = outlineEnd;
        this.outlineStart = outlineStart;
    }

    public List<Line> getHeadLine(Point point, int yAdjust, Bitmap bitmap, int averagePixel) {
        return HeadLineUtils.getHeadLine(point, yAdjust, pixels, bitmap, clusterIds, frameWidth, frameHeight, clusters, minX, maxX, minY, averagePixel, rotationNeeded, outlineStart, outlineEnd);
    }

    public List<Line> getHeartLine(Point point, int yAdjust, Bitmap bitmap, int averagePixel) {
        return HeartLineUtils.getHeartLine(point, yAdjust, pixels, bitmap, clusterIds, frameWidth, frameHeight, clusters, minX, maxX, minY, averagePixel, rotationNeeded, outlineStart, outlineEnd);
    }

    /**
     * Cluster does not override equals, so two cells of the same cluster never merge. Both boxes
     * must be under 35 rows tall, and the larger cross distance must be under 35. Example: y
     * 10..30 with y 25..40 gives |10-40| = 30 and |25-30| = 5, so they merge; y 10..30 with y
     * 40..50 gives 40, so they do not.
     */
    private boolean canMerge(Cluster cluster1, Cluster cluster2) {
        return !cluster1.equals(cluster2) &&
                cluster1.yMax() - cluster1.yMin() < 35 &&
                cluster2.yMax() - cluster2.yMin() < 35 &&
                (Math.max(Math.abs(cluster1.yMin() - cluster2.yMax()), Math.abs(cluster2.yMin() - cluster1.yMax()))) < 35;
    }

    public void mergeClusters() {
        mergeAdjacentClusters();
    }

    /**
     * Scans the whole grid, so each merge costs one pass over every cell.
     */
    private void relabel(int oldId, int newId) {
        for (int[] rowIds : clusterIds) {
            for (int i = 0; i < rowIds.length; i++) {
                if (rowIds[i] == oldId) {
                    rowIds[i] = newId;
                }
            }
        }
    }

    private void mergeAdjacentClusters() {
        // Only the column band between 30% and 100% of 70% of the width is scanned
        double width = clusterIds[0].length;
        // Example: a grid 100 cells wide gives maxCol 70 and minCol round(21.0) = 21, so columns
        // 21 to 69 are visited in every row.
        int maxCol = (int) (width * 0.70);

        int minCol = Integer.parseInt("" + Math.round(maxCol * 0.30));

        for (int row = 0; row < clusterIds.length; row++) {
            for (int col = minCol; col < maxCol; col++) {
                try {
                    if (clusterIds[row][col] != -1) {
                        // Only the first labelled neighbour is tried. A labelled cell above rules
                        // out the left and diagonal checks even when its cluster cannot merge.
                        if (row > 0 && clusterIds[row - 1][col] != -1) {
                            Cluster cluster1 = clusters.get(clusterIds[row - 1][col]);
                            Cluster cluster2 = clusters.get(clusterIds[row][col]);

                            if (canMerge(cluster1, cluster2)) {
                                cluster1.mergeCluster(cluster2);
                                // Every cell of the absorbed cluster is relabelled, and its map
                                // entry stays.
                                relabel(clusterIds[row][col], cluster1.getClusterId());
                            }
                        } else if (col > 0 && clusterIds[row][col - 1] != -1) {
                            Cluster cluster1 = clusters.get(clusterIds[row][col - 1]);
                            Cluster cluster2 = clusters.get(clusterIds[row][col]);

                            if (canMerge(cluster1, cluster2)) {
                                cluster1.mergeCluster(cluster2);
                                relabel(clusterIds[row][col], cluster1.getClusterId());
                            }
                        } else {
                            tryMergeAt(row, col);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a null from the map for an id with no entry, is printed
                    // and skips only this cell; the scan goes on.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only when neither the cell above nor the cell to the left is labelled. For each (r, c)
     * with r and c in {0, 1}, it checks (row - r, col - c) first, and (row - r, col + c) only when
     * that first cell is out of range or -1. The cell itself never merges, since it holds the same
     * cluster. Because row > r is required, row 0 tries nothing, and the upper cells need row of
     * at least 2. Returns the absorbing cluster on the first merge, otherwise null.
     */
    private Cluster tryMergeAt(int row, int col) {
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                try {
                    if (row > r && col > c - 1 && clusterIds[row - r][col - c] != -1) {
                        Cluster cluster1 = clusters.get(clusterIds[row - r][col - c]);
                        Cluster cluster2 = clusters.get(clusterIds[row][col]);

                        if (canMerge(cluster1, cluster2)) {
                            cluster1.mergeCluster(cluster2);
                            relabel(clusterIds[row][col], cluster1.getClusterId());

                            return cluster1;
                        }
                    } else if (row > r && col < clusterIds[0].length - c && clusterIds[row - r][col + c] != -1) {
                        Cluster cluster1 = clusters.get(clusterIds[row - r][col + c]);
                        Cluster cluster2 = clusters.get(clusterIds[row][col]);

                        if (canMerge(cluster1, cluster2)) {
                            cluster1.mergeCluster(cluster2);
                            relabel(clusterIds[row][col], cluster1.getClusterId());

                            return cluster1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
