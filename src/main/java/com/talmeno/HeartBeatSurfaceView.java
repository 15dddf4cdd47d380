/*
 * Draws a pulse waveform from a list of (position, amplitude) pairs onto a SurfaceView from a
 * background thread. setRunning(true) starts a DrawThread that waits 500 ms, then redraws about
 * every 50 ms until setRunning(false) stops its loop. Each frame clears the surface, scales the
 * samples from currentCount onward to the view's width and height, and then moves currentCount so
 * the next frame starts from the last 30 samples. currentCount is static, so its position is
 * shared by every instance and kept between uses.
 */
package com.talmeno;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belbera.astroguru.ExceptionHandler;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

public class HeartBeatSurfaceView extends SurfaceView {

    /**
     * Supplied by the caller and read on the drawing thread; in each pair, first sets the
     * horizontal position and second the amplitude.
     */
    private List<Pair<Integer, Integer>> timeSeriesData;
    private Paint paint;
    /**
     * Index of the first sample drawn in the next frame; it only moves forward as the list grows.
     */
    public static int currentCount;
    public static Thread drawingThread;

    public HeartBeatSurfaceView(Context context) {
        super(context);
        initPaint();
    }

    public HeartBeatSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public HeartBeatSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Every constructor calls this, giving a white, anti-aliased, 3-pixel line.
     */
    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    private SurfaceHolder surfaceHolder;
    private boolean running;



    /**
     * A new DrawThread starts only when running goes from false to true, so repeated true calls do
     * not start extra threads; any false call lets the current loop end after its frame.
     */
    public void setRunning(boolean running) {
        if(running && !this.running) {
            this.running = true;

            DrawThread drawThread = new DrawThread();
            drawThread.start();
        } else {
            this.running = running;
        }
    }

    public void setTimeSeriesData(List<Pair<Integer, Integer>> data)
    {
        timeSeriesData = data;
    }
    class DrawThread extends Thread {


        DrawThread() {
        }

        @Override
        public void run() {
            try {
                // The first frame is drawn only after a 500 ms delay.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }



            while(running) {
                surfaceHolder = getHolder();

                Canvas canvas = null;
                try {
                    // The canvas is posted back in the finally block only when one was obtained,
                    // so a failed lock never reaches unlockCanvasAndPost.
                    canvas = surfaceHolder.lockCanvas(null);
                    synchronized(surfaceHolder) {
                        try {
                            drawSeries(canvas);
                        } catch(Exception ex) {
                            ExceptionHandler.handleException(new Exception("DrawException", ex), getContext());
                            ex.printStackTrace();
                        }
                    }
                } finally {
                    if(canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

                synchronized (this) {
                    try {
                        // The wait is a frame pause on the thread's own monitor; 50 ms plus draw
                        // time gives somewhat under 20 frames a second.
                        this.wait(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }


    private void drawSeries(Canvas canvas)
    {
        // The surface is cleared first, so frames with too few samples come out blank instead of
        // showing the old path.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Path heartPulsePath = new Path();
        // Drawing waits until at least 30 samples exist.
        if(timeSeriesData == null || timeSeriesData.size() < 30)
        {
            return;
        }

        double minAmp = 1000;
        double maxAmp = 0;
        double[] xVals = new double[timeSeriesData.size() - currentCount];
        double[] yVals = new double[timeSeriesData.size() - currentCount];
        // The scan from currentCount finds the smallest and largest amplitude among the samples
        // still to be drawn.
        for(int i = currentCount;i<timeSeriesData.size();i++)
        {
            try{

                if(timeSeriesData.get(i).second < minAmp)
                {
                    minAmp = timeSeriesData.get(i).second;
                }
                if(timeSeriesData.get(i).second > maxAmp)
                {
                    maxAmp = timeSeriesData.get(i).second;
                }

                xVals[i - currentCount] = timeSeriesData.get(i).first;
                yVals[i - currentCount] = timeSeriesData.get(i).second;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Widen the amplitude bounds before scaling to the view height
        minAmp = minAmp * 0.9;
        maxAmp = maxAmp * 1.06;

        int beginInd = currentCount;
        // Heights are scaled against the range from minAmp to maxAmp. Example: samples 100..200
        // give min 90, max 212, so 200 draws at about 10% from the top.
        heartPulsePath.moveTo(0, (int)(getHeight()*(1 - (timeSeriesData.get(beginInd).second - minAmp)/(maxAmp - minAmp))));

        if(CollectionUtils.isEmpty(timeSeriesData)) return;

        // The horizontal position uses integer arithmetic relative to the first drawn sample: with
        // a first position of 1000, a last of 1299 and a width of 600, a sample at 1149 lands at
        // 150 * 600 / 300 = 300, the middle.
        for(int i = beginInd+1;i<timeSeriesData.size()-1;i++)
        {
            try{
                heartPulsePath.lineTo((timeSeriesData.get(i).first - timeSeriesData.get(beginInd).first + 1)*getWidth()/(timeSeriesData.get(timeSeriesData.size()-1).first - timeSeriesData.get(beginInd).first + 1), (int)(getHeight()*(1 - (timeSeriesData.get(i).second - minAmp)/(maxAmp - minAmp))));
            } catch (Exception e) {
                ExceptionHandler.handleException(new Exception("HeartBeatRenderException", e), getContext());
                e.printStackTrace();
            }

        }

        // Next frame starts from the last 30 samples
        if(timeSeriesData.size() > 30) {
            // With 100 samples the next frame starts at index 70; with exactly 30, currentCount is
            // left where it was.
            currentCount = timeSeriesData.size() - 30;
        }

        // The path is stroked once, after all segments are added.
        canvas.drawPath(heartPulsePath, paint);
    }

}
