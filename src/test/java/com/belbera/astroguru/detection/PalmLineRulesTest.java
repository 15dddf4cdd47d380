package com.belbera.astroguru.detection;

import android.content.Context;
import android.util.Pair;

import com.belbera.astroguru.FileUtils;
import com.belbera.astroguru.detection.impl.ImageFrame;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.impl.cluster.Cluster;
import com.belbera.astroguru.detection.utils.FateLineUtils;
import com.belbera.astroguru.detection.utils.HeadLineUtils;
import com.belbera.astroguru.detection.utils.HeartLineUtils;
import com.belbera.astroguru.detection.utils.LifeLineUtils;
import com.belbera.astroguru.detection.utils.LineSelector;
import com.belbera.astroguru.detection.utils.LineUtils.LineType;
import com.belbera.astroguru.detection.utils.NonSerializedPointUtil;
import com.belbera.astroguru.detection.utils.VerticalLineUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The palm-line rules on small synthetic grids. Pixel maps are indexed [x][y]; the bitmap
 * arguments are not read and get null.
 */
@RunWith(RobolectricTestRunner.class)
public class PalmLineRulesTest {

    private static final int WHITE = 0xffffff;
    private static final List<Pair<Integer, Integer>> NONE = new ArrayList<>();

    /** n points spread evenly from (x0, y0) to (x1, y1). */
    private static Line seg(int x0, int y0, int x1, int y1, int n) {
        Line line = new Line();
        for (int i = 0; i < n; i++)
            line.addPoint(new Point(x0 + i * (x1 - x0) / (n - 1), y0 + i * (y1 - y0) / (n - 1), WHITE));
        return line;
    }

    private static Line tone(Line line, int pixel) {
        for (Point p : line.getPoints())
            p.pixel = pixel;
        return line;
    }

    /** 16 points over 24 rows at x: long enough for the life and fate filters. */
    private static Line vline(int x) {
        return seg(x, 0, x, 24, 16);
    }

    /** 20 points along y from x 110 to 129, then one point at (xEnd, yEnd). */
    private static Line bent(int y, int xEnd, int yEnd) {
        Line line = seg(110, y, 129, y, 20);
        line.addPoint(new Point(xEnd, yEnd, WHITE));
        return line;
    }

    private static Set<Point> block(int x0, int x1, int y0, int y1) {
        Set<Point> points = new HashSet<>();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                points.add(new Point(x, y));
        return points;
    }

    @Test
    public void verticalLineKeepsTheLongerOfTheTwoFullestColumnsInTheWindow() {
        ImageFrame.BLACK_THRESHOLD = 0.012;
        VerticalLineUtils.resetMaps();
        int[][] px = new int[40][120];
        for (int y = 8; y <= 100; y++) {
            if (y <= 40) px[21][y] = px[22][y] = WHITE;
            if (y >= 10) px[9][y] = px[31][y] = px[32][y] = WHITE;
        }
        // the cluster holds rows up to 11: 2 points of x 9, 8 of x 21-22, 4 of x 31-32
        Cluster cluster = new Cluster();
        cluster.addFrame(new ImageFrame(new Point(0, 0), px, 40, 12));
        // window (20 - 12, 20 + 16) holds all: the fullest column (x 21-22) and the runner-up
        // (x 31-32) are each followed in 4-row steps and grown by 2 px over white pixels, and the
        // runner-up, spanning more of y, is kept; its last step starts at 87, as 91 is not below
        // 100 * 11 / 12
        Line line = VerticalLineUtils.getVerticalLine(cluster, px, null, new Point(20, 0), 16, 0, 100, 40, true, LineType.FATE_LINE);
        assertEquals(block(31, 32, 10, 92), line.getPoints());
        // window (34 - 12, 34 + 16) leaves out x 22
        line = VerticalLineUtils.getVerticalLine(cluster, px, null, new Point(34, 0), 16, 0, 100, 40, true, LineType.FATE_LINE);
        assertEquals(block(31, 32, 10, 92), line.getPoints());
        // window (27 - 3, 27 + 4) leaves out x 31
        assertNull(VerticalLineUtils.getVerticalLine(cluster, px, null, new Point(27, 0), 4, 0, 100, 40, true, LineType.FATE_LINE));
    }

    @Test
    public void lifeAndFateFiltersKeepLongLinesNearTheCentre() {
        Point c = new Point(100, 0);
        Line line = vline(120), fewPoints = seg(120, 0, 120, 24, 15), shortY = seg(120, 0, 120, 23, 16);
        // life, width 300: quarter point x < 100 + 200 * 7 / 10, 5/6 point x > 100 - 40
        Line l239 = vline(239), l61 = vline(61);
        assertEquals(Arrays.asList(line, l239, l61), LifeLineUtils.lifeLineFilter(
                Arrays.asList(line, fewPoints, shortY, l239, vline(240), l61, vline(60)), c, 300, null));
        // fate: quarter point x < 100 + 200 * 4 / 10, 5/6 point x > 100 - 10
        Line f179 = vline(179), f91 = vline(91);
        assertEquals(Arrays.asList(line, f179, f91), FateLineUtils.FateLineFilter(
                Arrays.asList(line, fewPoints, shortY, f179, vline(180), f91, vline(90)), c, 300, null));
    }

    @Test
    public void lifeAndFateSelectionPickTheBrightestLineThatPassesTheFilter() {
        Point c = new Point(100, 0);
        Line dim = tone(vline(150), 0x808080), light = tone(vline(150), 0xc0c0c0);
        // the white line scores higher but has 15 points: filtered out
        List<Line> lines = Arrays.asList(dim, light, seg(150, 0, 150, 24, 15));
        assertSame(light, LifeLineUtils.getLifeLine(lines, null, c, 0, 0, 300, NONE));
        assertSame(light, FateLineUtils.getFateLine(lines, null, c, 0, 0, 300, NONE));
        // lines ending above the centre still compare by their scores
        assertSame(light, LifeLineUtils.getLifeLine(Arrays.asList(dim, light), null, new Point(100, 30), 0, 0, 300, NONE));
        // the fate filter's width is probableHall: x 200 would pass with 1000 but not with 300
        assertTrue(FateLineUtils.getFateLine(Arrays.asList(vline(200)), null, c, 0, 1000, 300, NONE).getPoints().isEmpty());
    }

    @Test
    public void headAndHeartFiltersKeepLinesWithEnoughPointsAndSpanNearTheThumb() {
        Point thumb = new Point(100, 100);
        int[][] grid = new int[1][100];
        // each rejected variant is one step past one bound: points, x span, top, bottom (50 from the thumb)
        Line head = seg(110, 51, 126, 149, 15);
        assertEquals(Arrays.asList(head), HeadLineUtils.headLineFilter(Arrays.asList(head,
                seg(110, 51, 126, 149, 14), seg(110, 51, 125, 149, 15), seg(110, 50, 126, 149, 15),
                seg(110, 51, 126, 150, 15), new Line()), thumb, grid));
        // heart also needs the 3/4 point past thumb x + 5 and the 4th from last past thumb x + 8
        Line heart = seg(120, 51, 141, 149, 14), edge = seg(61, 80, 118, 80, 20);
        assertEquals(Arrays.asList(heart, edge), HeartLineUtils.heartLineFilter(Arrays.asList(heart,
                seg(120, 51, 141, 149, 13), seg(120, 51, 140, 149, 14), seg(120, 50, 141, 149, 14),
                seg(120, 51, 141, 150, 14), edge, seg(45, 80, 121, 80, 20), seg(76, 80, 114, 80, 20)), thumb, grid));
    }

    private static boolean head(Line line) {
        return HeadLineUtils.getHeadLine(Arrays.asList(line), new Point(100, 100), new int[1][400], 0, 0, NONE) == line;
    }

    private static boolean heart(Line line) {
        return HeartLineUtils.getHeartLine(Arrays.asList(line), new Point(100, 115), null, 0, 0, NONE) == line;
    }

    @Test
    public void headAndHeartCandidatesNeedGradientAndLengthInsideTheirBounds() {
        // head: gradient from the 2/5 point (x 118) to the end in (-3.5, 0.2)
        assertFalse(head(bent(100, 138, 104)));
        assertTrue(head(bent(100, 138, 103)));
        assertFalse(head(bent(100, 138, 30)));
        assertTrue(head(bent(100, 138, 31)));
        // heart: gradient first to last in (-1.8, 0.5), length over 35, end above thumb y + 10
        assertFalse(heart(bent(100, 150, 120)));
        assertTrue(heart(bent(100, 150, 119)));
        assertFalse(heart(bent(100, 150, 28)));
        assertTrue(heart(bent(100, 150, 29)));
        assertFalse(heart(bent(100, 145, 100)));
        assertTrue(heart(bent(100, 146, 100)));
        assertFalse(heart(bent(120, 150, 125)));
        assertTrue(heart(bent(120, 150, 124)));
    }

    /** Head line y 101, x 100..169; trims stop before x 100 + (400 - 0) / 8. */
    private static LineSelector selectorWithHead() {
        LineSelector selector = new LineSelector(new Point(100, 100), new int[300][300], 400, 0, 0, 0, NONE);
        selector.addProbableLines(LineType.HEAD_LINE, Arrays.asList(seg(100, 101, 169, 101, 70)));
        selector.getHeadLine();
        return selector;
    }

    @Test
    public void heartCandidatesLoseThePointsUnderTheHeadLine() {
        LineSelector selector = selectorWithHead();
        Line near = seg(130, 111, 189, 111, 60), far = seg(130, 112, 189, 112, 60);
        Line gap = seg(130, 106, 189, 106, 60).addLine(seg(110, 130, 115, 130, 6));
        Line gapAfter = seg(150, 106, 188, 106, 39);
        gapAfter.addPoint(new Point(115, 130));
        Line shortLine = seg(130, 106, 170, 106, 41);
        selector.addProbableLines(LineType.HEART_LINE, Arrays.asList(near, far, gap, shortLine));
        selector.getHeartLine();
        // 10 px from the head: x 130..149 removed; 11 px: kept
        assertEquals(seg(150, 111, 189, 111, 40).getPoints(), near.getPoints());
        assertEquals(60, far.getPoints().size());
        // after the removal the line is cut at its last x gap: the point before it stays, the last point goes
        assertEquals(gapAfter.getPoints(), gap.getPoints());
        // length 40 is not over (400 - 0) / 10: not trimmed
        assertEquals(41, shortLine.getPoints().size());
    }

    @Test
    public void lifeCandidatesLoseThePointsNearTheHeadLineAndNeedAThirdToSurvive() {
        LineSelector selector = selectorWithHead();
        // y = 2x - 160: x 122..139 lie within 17 of y 101 and go; the cuts at the y gap and the x gap
        // keep (121, 82) and x 140.. and each drops the last point: 11 of 32 stay, 10 of 31 do not
        Line kept = seg(120, 80, 151, 142, 32), dropped = seg(120, 80, 150, 140, 31);
        selector.addProbableLines(LineType.LIFE_LINE, Arrays.asList(kept, dropped));
        selector.getLifeLine();
        Line keptAfter = seg(140, 120, 149, 138, 10);
        keptAfter.addPoint(new Point(121, 82));
        assertEquals(keptAfter.getPoints(), kept.getPoints());
        assertTrue(dropped.getPoints().isEmpty());
    }

    private static Set<String> withPixels(Line line) {
        Set<String> points = new HashSet<>();
        for (Point p : line.getPoints())
            points.add(p + ":" + p.pixel);
        return points;
    }

    @Test
    public void pointFilesRoundTripInTheFormatTheirNameAndPreferenceSelect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        // the start screen sets this directory; an earlier test may have left an older one
        FileUtils.setFilesDir(dir);
        Line line = new Line();
        line.addPoint(new Point(1, 2, 0xff336699));
        line.addPoint(new Point(3, 4, 7));
        // "current_" files are JSON
        NonSerializedPointUtil.writeToFile(line.getPoints(), new File(dir, "current_HEAD_LINE"), context);
        assertEquals(withPixels(line), withPixels(FileUtils.getLine(LineType.HEAD_LINE, context, false)));
        // "saved_" files are serialized objects until the newSaveFormat preference is set
        FileUtils.savePoints(new File(dir, "saved_LIFE_LINE"), line, context);
        assertEquals(withPixels(line), withPixels(FileUtils.getLine(LineType.LIFE_LINE, context, true)));
        context.getSharedPreferences("Mydata", 0).edit().putBoolean("newSaveFormat", true).commit();
        NonSerializedPointUtil.writeToFile(line.getPoints(), new File(dir, "saved_FATE_LINE"), context);
        assertEquals(withPixels(line), withPixels(FileUtils.getLine(LineType.FATE_LINE, context, true)));
        assertTrue(FileUtils.getLine(LineType.LIFE_LINE, context, true).getPoints().isEmpty());
    }
}
