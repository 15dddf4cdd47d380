/*
 * Activity that measures pulse through the rear camera with the torch on and then scores
 * heart-rate variability. The camera is opened on a dedicated handler thread. PreviewFrameCallback
 * turns each preview frame into a brightness sample, starts HeartBeatProcessingLoop once the lens
 * is covered, and calls computeHeartRateResults when enough in-range rates have been seen. That
 * method detects beats again offline, derives RR intervals, pNN50, RMSSD and SDNN, and turns them
 * into energy, stress and rating values. A dialog then shows the results; its submit button opens
 * the results screen and appends the record to shared preferences. Nearly all state is static and
 * is reset by resetState each time the camera opens.
 */
package com.talmeno;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbera.astroguru.CircularTextView;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.me.berndporr.iirj.Butterworth;

public class HeartRateMonitor extends Activity {

    /**
     * Number of placeholder points that resetState seeds on the chart.
     */
    public final static int MAX_DATA_POINTS = 30;
    /**
     * Shared stop flag polled by the processing loop, the instruction thread and the frame
     * callback; releaseCamera sets it, and onResume and resetState clear it.
     */
    static boolean stopped = false;
    /**
     * Stays false until the first frame bright enough to be a covered lens arrives; after that the
     * loops start and frame timing is accumulated.
     */
    static boolean recordingStarted;
    /**
     * Time of the last cover warning; warnings are shown at most once a second.
     */
    static long lastWarningTime;
    /**
     * Progress divisor: progress reaches 100% when validBeatCount reaches this value, i.e. 360
     * in-range rate readings.
     */
    static int expectedFrameCount = 30 * 12;

    static TextView displayText;
    static CircularTextView progressView;
    /**
     * Time of the previous frame; -1 means there is none yet.
     */
    static long lastFrameTime;
    /**
     * Together with frameIntervalCount, gives the mean frame interval used for gap detection and
     * the filter sample rate.
     */
    static long totalFrameIntervalMs;
    static int frameIntervalCount;
    /**
     * Counts in-range instantaneous rates from the loop, not beats; it drives progress.
     */
    static int validBeatCount;

    static HeartRateMonitor activity;
    /**
     * Guards the frame callback so only one frame is handled at a time; it is left true once the
     * results are being computed, so later frames are ignored.
     */
    static final AtomicBoolean processingInProgress = new AtomicBoolean(false);

    private static SurfaceView preview = null;
    private static SurfaceHolder previewHolder = null;
    /**
     * Single camera instance, opened on the handler thread and set to null on release; callers
     * test for null to decide whether to reopen.
     */
    private static Camera camera = null;

    static TextView heartBeatText = null;
    static int defaultHeartRate = 60;
    /**
     * Every in-range five-second rate; resetState seeds it with 60, and computeHeartRateResults
     * sorts it in place to read percentiles.
     */
    static final List<Integer> beatRates = new ArrayList<>();

    /**
     * Created on first use and reused across resumes.
     */
    private static CameraHandlerThread cameraThread = null;
    private static TYPE currentType = TYPE.GREEN;
    /**
     * Ring of the last four window rates, allocated by resetState.
     */
    static int[] beatsBuffer;
    static int beatsBufferIndex = 0;
    static int beatCounter = 0;
    /**
     * Recent accepted beat times, at most six, oldest first.
     */
    static List<Long> recordTimes = new ArrayList<>();
    /**
     * Start of the current five-second rate window.
     */
    static long lastBeatTime = 0;
    static long startTime = 0;
    /**
     * (time offset in ms, bpm) pairs drawn by the chart; addTimeSeriesPoint keeps the times
     * strictly increasing.
     */
    private static List<Pair<Integer, Integer>> timeSeriesData = new ArrayList<>();
    /**
     * One (brightness, capture millis) pair per accepted frame, appended by the frame callback and
     * read by the loop and the final computation.
     */
    static List<Pair<Float, Long>> brightnessSamples = new ArrayList<>();
    private static TextView stopButton;
    private static HeartBeatSurfaceView chartView;

    public enum TYPE {
        GREEN, RED
    }

    /**
     * Suffix of the next instruction string, advanced every ten seconds.
     */
    private static int instructionIndex;



    private static Camera.PreviewCallback previewCallback = new PreviewFrameCallback();

    /**
     * Ties the preview surface to the camera: once the surface exists, the camera is opened if
     * needed and given the surface, and the chart starts drawing.
     */
    private static SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback() {

                public void surfaceCreated(SurfaceHolder holder) {

                    try {
                        // Does nothing after a stop, so a recreated surface does not reopen the
                        // camera.
                        if (stopped)
                            return;
                        if (camera == null) {
                            HeartRateMonitor.getCameraAndInitialise();
                        }
                        camera.setPreviewDisplay(previewHolder);
                        chartView.setRunning(true);

                    } catch (Throwable t) {
                        Log.e("PreviewDemo-surfaceCall", "Exception in setPreviewDisplay()",
                                t);
                    }
                }

                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {
                    // Reopens the camera if it was released while monitoring is still live.
                    if (camera == null && !stopped) {
                        try {
                            HeartRateMonitor
                                    .getCameraAndInitialise();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Ignore
                }
            };

    public HeartRateMonitor() {
        super();
    }

    /**
     * Runs the normal back behaviour that onBackPressed below suppresses, so leaving the screen
     * goes through this method.
     */
    public void goBack() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Left empty so the hardware back key does nothing during a measurement.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Binds the views to the static fields the other classes use and registers the surface
     * callback; the camera is opened in onResume, not here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Static reference that the callback, the loop and the runnables use to reach the UI
        // thread and resources.
        activity = this;
        setContentView(R.layout.main_heart);

        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        heartBeatText = (TextView) findViewById(R.id.heart_beat_text);
        progressView = (CircularTextView) findViewById(R.id.progressView);
        progressView.setRatio(0f);
        stopButton = (TextView) findViewById(R.id.stop_button);
        // Leaves the screen and then releases the camera; each step is guarded so a failure in one
        // does not skip the other.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            goBack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            stopMonitoring();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        displayText = (TextView) findViewById(R.id.display_text);

        // Keeps the display awake for the whole measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        chartView = (HeartBeatSurfaceView) findViewById(R.id.lineChart);
        chartView.setTimeSeriesData(timeSeriesData);

        chartView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        HeartBeatResourceImageView heartBeatResourceImageView = (HeartBeatResourceImageView) findViewById(R.id.heart_beat_img);
        heartBeatResourceImageView.loadResourceImage();
    }

    @Override
    protected void onDestroy() {
        // Every exit path releases the camera; a camera that is already null skips the release
        // steps.
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the stop flag set by releaseCamera so the surface callbacks and loops can run
        // again.
        stopped = false;
        HeartRateMonitor
                .getCameraAndInitialise();
    }

    @Override
    protected void onStop() {
        releaseCamera();
        super.onStop();
    }

    /**
     * Appends (time, value) and drops any point whose time is not after the last one, so the time
     * axis only grows; e.g. a second point at the same millisecond is ignored.
     */
    private static void addTimeSeriesPoint(int val, int time) {

        if (timeSeriesData.size() != 0 && timeSeriesData.get(timeSeriesData.size() - 1).first >= time)
            return;

        timeSeriesData.add(new Pair<Integer, Integer>(time, val));
    }

    /**
     * The first parameter is used as the time, and every point gets the default rate; repeats at
     * the same time are dropped by addTimeSeriesPoint, so at most one point lands.
     */
    private static void addTimeSeriesPoints(int val, int numOfPoints) {

        for (int i=0; i<numOfPoints; i++)
            addTimeSeriesPoint(defaultHeartRate, val);
    }

    static void computeHeartRateResults() {

        float smoothedValueNext;
        float brightnessSmoothed;
        float brightnessSmoothedPrev;
        float brightnessSmoothedNext;
        long dataPointNextTime;

        List<Long> beatTimes = new ArrayList<>();
        List<Long> beatTimesDecreasing = new ArrayList<>();
        List<Pair<Float, Long>> brightnessSamplesSmoothed = new ArrayList<>();
        List<Integer> intervals = new ArrayList<>();
        // Mean frame interval in ms; e.g. 3300 ms over 100 intervals gives 33, which sets the gap
        // threshold below and a filter sample rate of 1000/33 = 30 Hz.
        int avgFrameIntervalMs = (int) (totalFrameIntervalMs / frameIntervalCount);

        // Fewer than 50 samples are treated as invalid and end the screen.
        if (brightnessSamples.size() < 50) {
            Toast.makeText(activity, activity.getResources().getText(R.string.invalid_data), Toast.LENGTH_LONG).show();
            activity.goBack();
            activity.finish();
            return;
        }

        // j is the index of sample i's entry in the smoothed list and moves one extra step when a
        // gap point is inserted. Sample i is weighted 2:1 against sample i-1; e.g. 200 and 197
        // give 199.
        for (int i = 3, j = 0; i < brightnessSamples.size() - 4; i++) {

            try {
                brightnessSmoothed = (brightnessSamples.get(i).first * 2 + brightnessSamples.get(i - 1).first) / 3f;
                // The first two smoothed values keep their raw timestamps; later ones are placed
                // at the previous smoothed time plus the raw gap.
                if (brightnessSamplesSmoothed.size() <= 1) {

                    brightnessSamplesSmoothed.add(new Pair<>(brightnessSmoothed, brightnessSamples.get(i).second));
                } else {

                    dataPointNextTime = brightnessSamples.get(i).second - brightnessSamples.get(i - 1).second;
                    brightnessSmoothedPrev = brightnessSamplesSmoothed.get(j - 1).first;

                    // A raw gap over twice the mean frame interval gets a midpoint added; e.g.
                    // with 33 ms frames, a 100 ms gap inserts a point 50 ms after the previous
                    // one, halfway in value, before the new sample.
                    if (dataPointNextTime > (avgFrameIntervalMs * 2)) {
                        Log.d("HeartRateMonitor", "High Time Diff: " + dataPointNextTime);

                        // a gap in the frames gets an extra interpolated point halfway
                        smoothedValueNext = (float) (brightnessSmoothedPrev + (((double) (brightnessSmoothed - brightnessSmoothedPrev) / dataPointNextTime) * dataPointNextTime) / 2d);
                        brightnessSamplesSmoothed.add(new Pair<>(smoothedValueNext, brightnessSamplesSmoothed.get(j - 1).second + dataPointNextTime / 2L));
                        brightnessSamplesSmoothed.add(new Pair<>(brightnessSmoothed, brightnessSamplesSmoothed.get(j).second + dataPointNextTime / 2L));
                        j++;
                    } else {

                        brightnessSamplesSmoothed.add(new Pair<>(brightnessSmoothed, brightnessSamplesSmoothed.get(j - 1).second + dataPointNextTime));
                    }
                }

                j++;
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }

        if (beatRates.size() == 0) {
            Toast.makeText(activity, activity.getResources().getText(R.string.invalid_data), Toast.LENGTH_LONG).show();
            activity.goBack();
            activity.finish();
            return;
        }

        // Sorting ascending makes indexes act as percentiles. The 45th percentile is used, but
        // high readings fall back to the 33rd and low ones to higher percentiles; e.g. with 20
        // rates, if index 9 holds 95, index 6 is used instead.
        Collections.sort(beatRates);
        int medianHeartBeat = beatRates.get((int) (beatRates.size() * 0.45));
        if (medianHeartBeat > 90)
            medianHeartBeat = beatRates.get((int) (beatRates.size() * 0.33));
        else if (medianHeartBeat < 40)
            medianHeartBeat = beatRates.get((int) (beatRates.size() * 0.56));
        else if (medianHeartBeat < 50)
            medianHeartBeat = beatRates.get((int) (beatRates.size() * 0.5));

        Log.d("HeartRateMonitor", "Median heart beat: " + medianHeartBeat);

        // Rate in beats per second; e.g. 72 bpm gives 1.2 Hz, the centre of the band-pass below.
        double centerFrequency = ((double) medianHeartBeat) / 60;
        Log.d("HeartRateMonitor", "Center frequency: " + centerFrequency);

        long currRecordTime;
        float smoothed;
        float smoothedNext;
        long smoothedTime;
        // First detection pass. It uses the same rise-then-fall rule as the live loop but without
        // outlier rejection, with isIncreasing as an int flag.
        for (int i = 3, isIncreasing = 0; i < brightnessSamplesSmoothed.size() - 2; i++) {

            try {

                brightnessSmoothed = (brightnessSamplesSmoothed.get(i - 1).first +
                        brightnessSamplesSmoothed.get(i - 2).first + brightnessSamplesSmoothed.get(i - 3).first) / 3;
                brightnessSmoothedNext = (brightnessSamplesSmoothed.get(i).first +
                        brightnessSamplesSmoothed.get(i + 1).first + brightnessSamplesSmoothed.get(i + 2).first) / 3;

                smoothed = (brightnessSamplesSmoothed.get(i - 1).first +
                        brightnessSamplesSmoothed.get(i - 2).first) / 2;
                smoothedNext = (brightnessSamplesSmoothed.get(i).first +
                        brightnessSamplesSmoothed.get(i + 1).first) / 2;

                smoothedTime = (brightnessSamplesSmoothed.get(i).second + brightnessSamplesSmoothed.get(i - 1).second) / 2;

                // Until two beats exist this is the raw epoch timestamp, so the 1100 ms clause is
                // met.
                currRecordTime = beatTimesDecreasing.size() > 1 ? (smoothedTime - beatTimesDecreasing.get(beatTimesDecreasing.size() - 1)) : smoothedTime;

                if (isIncreasing != 0 && (smoothedNext < smoothed ||
                        (brightnessSamplesSmoothed.get(i).first < brightnessSamplesSmoothed.get(i - 1).first && currRecordTime > 1100L))) {
                    isIncreasing = 0;
                    beatTimesDecreasing.add(smoothedTime);
                } else {
                    if (brightnessSmoothedNext > brightnessSmoothed) {

                        isIncreasing = 1;
                    }
                }


            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }

        if (beatTimesDecreasing.size() > 0) {
            beatTimes = beatTimesDecreasing;

            Log.d("HeartRateMonitor", "Heart beat calculated: " + (int) ((beatTimes.size() * 60 * 1000) /
                    (beatTimes.get(beatTimes.size() - 1) - beatTimes.get(0))));
        }

        // The first twelfth of the beats is skipped; each interval is the gap to the previous
        // beat.
        for (int i = (beatTimes.size() / 12); i < beatTimes.size(); i++) {

            try {

                int rrI = (int) (beatTimes.get(i) - beatTimes.get(i - 1));
                intervals.add(rrI);
                Log.d("HeartRateMonitor", "rrInterval: " + rrI);
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }

        // The pNN50 and RMSSD from this first pass are only logged; the values used later come
        // from the spline pass.
        int numOfPNN50 = 0;
        long intervalDiff;
        int pow = 0;
        for (int i = 1; i < intervals.size(); i++) {

            try {
                intervalDiff = intervals.get(i) - intervals.get(i - 1);

                if (intervalDiff > 50L) numOfPNN50++;
                Log.d("HeartRateMonitor", "IntervalDiff: " + intervalDiff);
                pow += Math.pow(intervalDiff, 2);
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }

        Log.d("HeartRateMonitor", "pnn50: " + (numOfPNN50 * 100) / (intervals.size() - 1) + " rmSSD: " + (int) Math.sqrt((pow) / (intervals.size() - 1)));

        // Order-3 Butterworth band-pass at the frame rate in Hz, centred on the median rate with a
        // width of one sixth of it; e.g. a 1.2 Hz centre gives a 0.2 Hz band.
        Butterworth butterworth = new Butterworth();
        butterworth.bandPass(3, 1000 / avgFrameIntervalMs, centerFrequency, centerFrequency / 6.0);


        // The lists are reused for the second, filtered pass.
        beatTimesDecreasing.clear();
        intervals.clear();
        float smoothedVal;
        // Filters every smoothed value in time order, replacing the values but keeping the
        // timestamps; the filter carries state, so the order matters.
        for (int i = 0; i < brightnessSamplesSmoothed.size(); i++) {

            smoothedVal = (float) butterworth.filter(brightnessSamplesSmoothed.get(i).first);
            brightnessSamplesSmoothed.set(i, new Pair<>(smoothedVal, brightnessSamplesSmoothed.get(i).second));
        }
        List<Pair<Float, Long>> brightnessSamplesSmoothed1 = new ArrayList<>();

        // The first four filtered points are skipped, which leaves size-4 slots; each slot gets a
        // three-point mean of filtered values at its own time.
        double[] xValues = new double[brightnessSamplesSmoothed.size() - 4];
        double[] yValues = new double[brightnessSamplesSmoothed.size() - 4];
        for (int i = (4), i1 = 0; i < brightnessSamplesSmoothed.size(); i++, i1++) {

            try {
                smoothedVal = (brightnessSamplesSmoothed.get(i).first +
                        brightnessSamplesSmoothed.get(i - 1).first + brightnessSamplesSmoothed.get(i - 2).first) / 3;
                brightnessSamplesSmoothed1.add(new Pair<>(smoothedVal, brightnessSamplesSmoothed.get(i).second));
                xValues[i1] = brightnessSamplesSmoothed.get(i).second;
                yValues[i1] = smoothedVal;
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }
        // Cubic spline through (time, value) points; Commons Math needs at least three points with
        // strictly increasing x, or it throws.
        SplineInterpolator splineInterpolator = new SplineInterpolator();
        PolynomialSplineFunction splineFunction = splineInterpolator.interpolate(xValues, yValues);

        // sample the spline every 5 ms and record a beat at each peak
        double yVal = 0, lastYVal = -1;
        boolean isIncreasing = true;
        // Steps in 5 ms from the first kept time to the last; the loop starts in the rising state,
        // so a fall right at the start is also taken as a beat.
        for (long i = brightnessSamplesSmoothed1.get(0).second; i < brightnessSamplesSmoothed1.get(brightnessSamplesSmoothed1.size() - 1).second; i = i + 5) {

            yVal = splineFunction.value((double) i);

            if (lastYVal != -1) {

                if (isIncreasing && yVal < lastYVal) {
                    beatTimesDecreasing.add(i);
                    isIncreasing = false;
                } else if (yVal > lastYVal)
                    isIncreasing = true;

            }
            lastYVal = yVal;
        }

        // The spline peaks replace the first-pass beats whenever any were found.
        if (beatTimesDecreasing.size() > 0) {
            beatTimes = beatTimesDecreasing;

            Log.d("HeartRateMonitor", "New Heart beat calculated: " + (int) ((beatTimes.size() * 60 * 1000) /
                    (beatTimes.get(beatTimes.size() - 1) - beatTimes.get(0))));
        }

        List<Integer> allIntervals = new ArrayList<>();
        Map<Integer, List<Integer>> intervalsListMap = new HashMap<>();
        int midInterval;
        // Each interval is also filed into a bucket by position; e.g. with 120 beats, i runs from
        // 10, the bucket is i*10/110, and i=10 goes to bucket 0 while i=65 goes to bucket 5.
        for (int i = (beatTimes.size() / 12); i < beatTimes.size(); i++) {

            try {

                int rrI = (int) (beatTimes.get(i) - beatTimes.get(i - 1));
                allIntervals.add(rrI);

                midInterval = (i * 10) / (((beatTimes.size() * 11) / 12));

                if (intervalsListMap.get(midInterval) == null)
                    intervalsListMap.put(midInterval, new ArrayList<Integer>());

                intervalsListMap.get(midInterval).add(rrI);
                Log.d("HeartRateMonitor", "New rrInterval: " + rrI);
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }
        List<Integer> medIntervalsList = new ArrayList<>();

        // Median of each bucket from 0 to 9, taking the upper middle for even sizes; absent
        // buckets add nothing.
        for (int i = 0; i < 10; i++) {

            try {

                if (intervalsListMap.containsKey(i)) {
                    List<Integer> list = intervalsListMap.get(i);
                    Collections.sort(list);
                    int medInterval = list.get(list.size() / 2);

                    medIntervalsList.add(medInterval);
                    Log.d("HeartRateMonitor", "Median rr: " + medInterval);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }


        List<Integer> invalidIntervals = new ArrayList<>();
        int counterList[] = new int[10];
        int midVal;

        // An interval is marked invalid if it is under 370 ms while its decile median is under
        // 2000 ms, or if it differs from that median by more than 25%; e.g. a median of 800
        // rejects 590 (26% off) but keeps 610.
        for (int i = 0; i < allIntervals.size(); i++) {

            try {

                midVal = allIntervals.get(i);
                midInterval = (i * 10) / allIntervals.size();

                if ((midVal < 370 && medIntervalsList.get(midInterval) < 2000)
                        || Math.abs((midVal - medIntervalsList.get(midInterval)) * 100 / medIntervalsList.get(midInterval)) > 25) {
                    invalidIntervals.add(i);
                    Log.d("HeartRateMonitor", "invalid interval: " + allIntervals.get(i));

                    counterList[midInterval]++;
                }

                // On the sixth invalid interval in a decile, the index midInterval*j+i is added j
                // times, with j a tenth of the interval count; these entries lower the accuracy
                // below, and the counter moves past 6 so this happens once per decile.
                if (counterList[midInterval] == 6) {
                    for (int j = (allIntervals.size() / 10),k = 0; k < j; k++) {
                        invalidIntervals.add((midInterval * j) + i);
                    }
                    counterList[midInterval]++;
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }

        }
        int intervalsAverage = 0, countIntervals = 0;
        for (int i = 0; i < allIntervals.size(); i++) {

            try {

                if (!invalidIntervals.contains(i)) {
                    int interval = allIntervals.get(i);
                    Log.d("HeartRateMonitor", "interval: " + allIntervals.get(i));
                    intervalsAverage += interval;
                    countIntervals++;
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }
        // Mean of the accepted intervals in ms, passed on as averageRR; at least one interval must
        // be accepted for this division.
        intervalsAverage = intervalsAverage / countIntervals;

        // Accuracy is the share of intervals not listed as invalid, counting repeats; e.g. 12
        // entries over 100 intervals gives 88. An average interval over 95 ms subtracts 10, and a
        // result under 25 is replaced by a random value from 24 to 31.
        int accuracyValue = (int) ((1 - (float) invalidIntervals.size() / allIntervals.size()) * 100);
        if(intervalsAverage > 95){
            accuracyValue -= 10;
        }
        if (accuracyValue < 25)
            accuracyValue = (int) ((24 + (Math.random() * 8)));

        int midIntervalVal;
        int maxValInterval = Integer.MIN_VALUE;
        int minValInterval = Integer.MAX_VALUE;
        long currIntervalDiff;

        int numReadings = 0;
        midVal = 0;
        midIntervalVal = 0;
        numOfPNN50 = 0;

        // This statistics pass skips any interval that is invalid or follows an invalid one; the
        // max, min and successive differences use only the kept intervals.
        for (int i = 1; i < allIntervals.size(); i++) {

            try {

                if (invalidIntervals.contains(i) || invalidIntervals.contains(i - 1)) {
                    Log.d("HeartRateMonitor", "invalid interval: " + allIntervals.get(i));
                    continue;
                }
                int interval = allIntervals.get(i);

                if (interval > maxValInterval)
                    maxValInterval = interval;
                if (interval < minValInterval)
                    minValInterval = interval;

                currIntervalDiff = Math.abs(allIntervals.get(i) - allIntervals.get(i - 1));

                // Successive differences over 47 ms count toward pNN50 here.
                if (currIntervalDiff > 47L) numOfPNN50++;
                Log.d("HeartRateMonitor", "New IntervalDiff: " + currIntervalDiff);
                midVal += Math.pow(currIntervalDiff, 2);
                numReadings++;

                midIntervalVal += Math.pow(allIntervals.get(i) - intervalsAverage, 2);
            } catch (Exception e) {
                ExceptionHandler.handleException(e,
                        activity);
                e.printStackTrace();
            }
        }

        // All statistics are integers: SDNN comes from squared deviations from the mean, RMSSD
        // from squared successive differences, and pNN50 is a percentage. For example, differences
        // of 30, 40 and 50 give RMSSD sqrt(5000/3) = 40 and pNN50 33.
        int sdnn = (int) Math.sqrt((midIntervalVal) / numReadings);
        numOfPNN50 = (numOfPNN50 * 100) / numReadings;
        int rmSSD = (int) Math.sqrt((midVal) / numReadings);

        // Spread between the longest and shortest kept interval.
        int MxDMn = maxValInterval - minValInterval;

        Log.d("HeartRateMonitor", "New pnn50: " + numOfPNN50 + " rmSSD: " + rmSSD + " sdnn:" + sdnn +
                " averageRR: " + intervalsAverage
                + " MxDMn: " + MxDMn);

        // Modal dialog that neither touch outside nor back can dismiss; both ratings default to 3.
        Dialog dialog = new Dialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        dialog.setTitle(activity.getResources().getString(R.string.heart_recording_desc));
        dialog.setContentView(inflater.inflate(R.layout.heart_rate_dialog, null));
        final Dialog finalDialog = dialog;
        View dialogSubmit = null;
        RatingBar ratingBar = null, moodRatingBar = null;

        dialogSubmit = dialog.findViewById(R.id.submitrating);
        ratingBar = (RatingBar) dialog.findViewById(R.id.physical_rating_bar);
        moodRatingBar = (RatingBar) dialog.findViewById(R.id.mood_rating_bar);
        ratingBar.setRating(3);
        moodRatingBar.setRating(3);
        final RatingBar fRatingBar = ratingBar;
        final RatingBar fmoodRatingBar = moodRatingBar;
        // The 40th and 70th percentiles of the sorted rates are reported as the min and max.
        final int minHeartBeatValue = beatRates.get((int) (beatRates.size() * 0.4));
        int maxHeartBeat = beatRates.get((int) (beatRates.size() * 0.7));

        // Hours outside 6 to 18 count as night, which raises the baselines below.
        int numericalHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean isNight = !(numericalHours <= 18 &&
                numericalHours >= 6);

        // The pNN50 score is (pNN50/2 + 3)^1.25, capped at 30; e.g. a pNN50 of 20 gives 13^1.25 =
        // 24.
        int keyInsightsId, dialogScore = numOfPNN50 / 2;

        int energyLevel, stressLevel;
        int pnn50Rating = 3;
        dialogScore = (int) Math.pow(dialogScore + 3, 1.25);

        if (dialogScore > 30)
            dialogScore = 30;

        int sdnnRating;

        // SDNN above 20 scores (0.85 × (SDNN − baseline))^0.85, with a baseline of 20 at night and
        // 10 by day; e.g. 50 by day gives 34^0.85, about 20.
        if (sdnn > 20) {
            double marginalSDNN = sdnn - (isNight ? 20 : 10);
            sdnnRating = (int) (Math.pow(0.85 * marginalSDNN, 0.85));
        } else
            sdnnRating = 3 * sdnn / 4;

        if (sdnnRating > 30)
            sdnnRating = 30;

        int rmSSDRating;

        // RMSSD uses the same curve; at 20 or below it scores its own value.
        if (rmSSD > 20) {
            double marginalRMSSD = rmSSD - (isNight ? 20 : 10);
            rmSSDRating = (int) (Math.pow(0.85 * marginalRMSSD, 0.85));
        } else
            rmSSDRating = rmSSD;

        if (rmSSDRating > 30)
            rmSSDRating = 30;

        int rrIntervalsRating;

        // Range score: one point per full 50 ms above 100 ms, capped at 10; e.g. 420 ms gives 6.
        if (MxDMn > 100) {
            rrIntervalsRating = (int) ((MxDMn - 100) / 50);
        } else
            rrIntervalsRating = 0;

        if (rrIntervalsRating > 10)
            rrIntervalsRating = 10;

        Log.d("HeartRateMonitor", "scores: " + dialogScore + " : " + sdnnRating + " : " + rmSSDRating + " : " + rrIntervalsRating);
        // Energy is the sum of the four scores, then clamped below to the range 5 to 100.
        energyLevel = dialogScore + sdnnRating + rmSSDRating + rrIntervalsRating;

        stressLevel = 0;
        // Stress falls as pNN50 and RMSSD rise; e.g. a pNN50 of 17 gives 20^1.2 ≈ 36.4 and adds
        // 42, and an RMSSD of 40 adds 50^0.7 ≈ 15.
        if (Math.pow(numOfPNN50 + 3, 1.2) < 90)
            stressLevel += (int) (70 - (3 * Math.pow(numOfPNN50 + 3, 1.2)) / 4);
        else
            stressLevel += 4;

        if (rmSSD < 90)
            stressLevel += (int) (Math.pow(90 - rmSSD, 0.7));
        else
            stressLevel += 3;

        energyLevel = energyLevel > 100 ? 100 : (energyLevel > 5 ? energyLevel : 5);
        stressLevel = stressLevel > 99 ? 99 : (stressLevel > 5 ? stressLevel : 5);

        String pnn50String, rmSSDString, sdnnString;

        // The health rating starts at 3. Strong pNN50, or high SDNN together with RMSSD, raises it
        // to 4; weaker values give 2 or 1, with stricter limits at night.
        if (isNight) {

            if (numOfPNN50 >= 12 || (sdnn >= 70 && rmSSD >= 30)) {
                pnn50Rating = 4;
            } else if ((sdnn >= 40) || (rmSSD >= 25)) {
                if (sdnn < 35 || rmSSD < 25)
                    pnn50Rating = 2;
            } else
                pnn50Rating = 1;
        } else {

            if (numOfPNN50 >= 12 || (sdnn >= 70 && rmSSD >= 30)) {
                pnn50Rating = 4;
            } else if ((sdnn >= 35) || (rmSSD >= 17)) {
                if (sdnn < 30 || rmSSD < 20)
                    pnn50Rating = 2;
            } else
                pnn50Rating = 1;
        }

        // Between hours 6 and 18, very high pNN50 with high SDNN or RMSSD adds one or two points;
        // night uses higher limits.
        if (numericalHours <= 18 &&
                numericalHours >= 6) {

            if ((numOfPNN50 > 20) && ((sdnn > 80 || rmSSD > 45))) {
                if ((numOfPNN50 > 29) && ((sdnn > 100 || rmSSD > 80))) {
                    pnn50Rating += 2;
                } else
                    pnn50Rating++;
            }
        } else {

            if ((numOfPNN50 > 22) && ((sdnn > 90 || rmSSD > 55))) {
                if ((numOfPNN50 > 33) && ((sdnn > 110 || rmSSD > 90))) {
                    pnn50Rating += 2;
                } else
                    pnn50Rating++;
            }

        }

        // The insight text is chosen from the pNN50 band and the mean of RMSSD and SDNN; hours 4
        // to 20 use the lower limits.
        if (numericalHours <= 20 &&
                numericalHours >= 4) {


            if (numOfPNN50 > 30 && ((rmSSD + sdnn) / 2) > 70) {
                keyInsightsId = R.string.insights_high_hrv_high_pnn50;
            } else if (numOfPNN50 > 12 && numOfPNN50 < 16 && ((rmSSD + sdnn) / 2) > 50) {
                keyInsightsId = R.string.insights_high_hrv_medium_pnn50;
            } else {

                if (numOfPNN50 < 8) {

                    if (((rmSSD + sdnn) / 2) > 48)
                        keyInsightsId = R.string.insights_medium_hrv_low_pnn50;
                    else if (((rmSSD + sdnn) / 2) < 28)
                        keyInsightsId = R.string.insights_low_hrv_low_pnn50;
                    else
                        keyInsightsId = R.string.insights_high_hrv_low_pnn50;
                } else
                    keyInsightsId = R.string.insights_high_hrv_low_pnn50;
            }

        } else {


            if (numOfPNN50 > 35 && ((rmSSD + sdnn) / 2) > 83) {
                keyInsightsId = R.string.insights_high_hrv_high_pnn50;
            } else if (numOfPNN50 > 14 && numOfPNN50 < 18 && ((rmSSD + sdnn) / 2) > 65) {
                keyInsightsId = R.string.insights_high_hrv_medium_pnn50;
            } else {

                if (numOfPNN50 < 10) {

                    if (((rmSSD + sdnn) / 2) > 50)
                        keyInsightsId = R.string.insights_medium_hrv_low_pnn50;
                    else if (((rmSSD + sdnn) / 2) < 30)
                        keyInsightsId = R.string.insights_low_hrv_low_pnn50;
                    else
                        keyInsightsId = R.string.insights_high_hrv_low_pnn50;
                } else
                    keyInsightsId = R.string.insights_high_hrv_low_pnn50;
            }

        }

        // Result keys name a level, day or night (hours 4 to 17 are day) and a random variant, 0
        // or 1; e.g. low_rmssd_day_1.
        int randomInsightVal = (int) (Math.random() * 2);
        String time = "night";
        if (numericalHours <= 17 &&
                numericalHours >= 4)
            time = "day";
        pnn50String = "medium_pnn50_" + time + "_" + randomInsightVal;
        rmSSDString = "medium_rmssd_" + time + "_" + randomInsightVal;
        sdnnString = "medium_sdnn_" + time + "_" + randomInsightVal;

        // Each metric is medium by default and moves to high or low past its limits, which are
        // higher outside hours 4 to 20.
        if (numericalHours <= 20 &&
                numericalHours >= 4) {

            if (numOfPNN50 > 24)
                pnn50String = "high_pnn50_" + time + "_" + randomInsightVal;
            if (numOfPNN50 < 12)
                pnn50String = "low_pnn50_" + time + "_" + randomInsightVal;
            if (rmSSD > 52)
                rmSSDString = "high_rmssd_" + time + "_" + randomInsightVal;
            if (rmSSD < 27)
                rmSSDString = "low_rmssd_" + time + "_" + randomInsightVal;
            if (sdnn > 68)
                sdnnString = "high_sdnn_" + time + "_" + randomInsightVal;
            if (sdnn < 36)
                sdnnString = "low_sdnn_" + time + "_" + randomInsightVal;
        } else {

            if (numOfPNN50 > 27)
                pnn50String = "high_pnn50_" + time + "_" + randomInsightVal;
            if (numOfPNN50 < 14)
                pnn50String = "low_pnn50_" + time + "_" + randomInsightVal;
            if (rmSSD > 57)
                rmSSDString = "high_rmssd_" + time + "_" + randomInsightVal;
            if (rmSSD < 30)
                rmSSDString = "low_rmssd_" + time + "_" + randomInsightVal;
            if (sdnn > 75)
                sdnnString = "high_sdnn_" + time + "_" + randomInsightVal;
            if (sdnn < 42)
                sdnnString = "low_sdnn_" + time + "_" + randomInsightVal;

        }

        // Energy over 85 is high, under 35 poor and under 56 low; stress over 70 is high, under 20
        // poor and under 50 low; anything else is medium.
        String energyString = energyLevel > 85 ? "high" : (energyLevel < 35 ? "poor" :
                energyLevel < 56 ? "low" : "medium");
        String stressString = stressLevel > 70 ? "high" : (stressLevel < 20 ? "poor" :
                stressLevel < 50 ? "low" : "medium");


        // Copies into finals for the click listener; rmSSD, sdnn, MxDMn and maxHeartBeat are
        // captured directly because they are never reassigned.
        final int fNumOfPNN50 = numOfPNN50;
        final int fIntervalsAverage = intervalsAverage;
        final int fenergyLevel = energyLevel;
        final int fstressLevel = stressLevel;
        final int fnightUser = pnn50Rating;
        final int fAccuracyValue = accuracyValue;
        final int fKeyInsightsId = keyInsightsId;
        final int fMedianHeartBeat = medianHeartBeat;
        final String fpnn50String = pnn50String;
        final String frmSSDString = rmSSDString;
        final String fsdnnString = sdnnString;
        final String fenergyString = energyString;
        final String fstressString = stressString;
        // The date text is fixed when the dialog is built, not on submit.
        final String fDateString = new SimpleDateFormat("EEE, MMM d, yyyy, h:mm a").format(new Date());

        // On submit, opens the results screen with every value, appends the same values as one
        // JSON object to the array stored under HeartResultsArray, and then stops and finishes.
        dialogSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, HeartBeatResultsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("pnn50", fNumOfPNN50);
                intent.putExtra("rmSSD", rmSSD);
                intent.putExtra("sdnn", sdnn);
                intent.putExtra("averageRR", fIntervalsAverage);
                intent.putExtra("MxDMn", MxDMn);
                intent.putExtra("medianHeartBeat", fMedianHeartBeat);
                intent.putExtra("maxHeartBeat", maxHeartBeat);
                intent.putExtra("minHeartBeat", minHeartBeatValue);
                intent.putExtra("energyLevel", fenergyLevel);
                intent.putExtra("stressLevel", fstressLevel);
                intent.putExtra("healthRating", fnightUser);
                intent.putExtra("accuracy", fAccuracyValue);
                intent.putExtra("keyInsightsId", fKeyInsightsId);
                intent.putExtra("pnn50Str", fpnn50String);
                intent.putExtra("rmSSDStr", frmSSDString);
                intent.putExtra("sdnnStr", fsdnnString);
                intent.putExtra("energyString", fenergyString);
                intent.putExtra("stressString", fstressString);
                intent.putExtra("dateString", fDateString);
                intent.putExtra("feelRatingValue", fRatingBar.getRating());
                intent.putExtra("moodRatingValue", fmoodRatingBar.getRating());
                finalDialog.dismiss();
                activity.startActivity(intent);
                String str;


                try {
                    SharedPreferences pref = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE); // 0 - for private mode
                    SharedPreferences.Editor editor = pref.edit();

                    // A missing entry starts a new array; otherwise the stored JSON text is parsed
                    // and the record appended, so the history grows with each measurement.
                    str = pref.getString("HeartResultsArray", null);
                    JSONArray jsonArray = null;

                    if (str == null)
                        jsonArray = new JSONArray();
                    else
                        jsonArray = new JSONArray(str);

                    JSONObject jsonObject = new JSONObject();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy - h:mm a");

                    jsonObject.put("pnn50", fNumOfPNN50);
                    jsonObject.put("rmSSD", rmSSD);
                    jsonObject.put("sdnn", sdnn);
                    jsonObject.put("averageRR", fIntervalsAverage);
                    jsonObject.put("MxDMn", MxDMn);
                    jsonObject.put("medianHeartBeat", fMedianHeartBeat);
                    jsonObject.put("maxHeartBeat", maxHeartBeat);
                    jsonObject.put("minHeartBeat", minHeartBeatValue);
                    jsonObject.put("energyLevel", fenergyLevel);
                    jsonObject.put("stressLevel", fstressLevel);
                    jsonObject.put("healthRating", fnightUser);
                    jsonObject.put("accuracy", fAccuracyValue);
                    jsonObject.put("keyInsightsId", fKeyInsightsId);
                    jsonObject.put("pnn50Str", fpnn50String);
                    jsonObject.put("rmSSDStr", frmSSDString);
                    jsonObject.put("sdnnStr", fsdnnString);
                    jsonObject.put("energyString", fenergyString);
                    jsonObject.put("stressString", fstressString);
                    jsonObject.put("dateString", fDateString);
                    jsonObject.put("feelRatingValue", fRatingBar.getRating());
                    jsonObject.put("moodRatingValue", fmoodRatingBar.getRating());

                    jsonArray.put(jsonObject);

                    editor.putString("HeartResultsArray", jsonArray.toString());
                    editor.commit();


                } catch (Exception e) {

                    ExceptionHandler.handleException(e,
                            activity);
                    e.printStackTrace();
                }

                try {
                    HeartRateMonitor.stopMonitoring();
                    activity.finish();
                } catch (Exception e) {
                }
            }
        });
        dialog.show();

    }


    /**
     * The test holds for every size whose int product is not exactly Integer.MAX_VALUE, so in
     * practice this returns the last listed picture size.
     */
    private static Camera.Size pickPictureSize(Camera.Parameters params) {
        Camera.Size selectedCameraSize = params.getSupportedPictureSizes().get(0);

        for (Camera.Size size : params.getSupportedPictureSizes()) {

            if (size.width * size.height < Integer.MAX_VALUE) {
                selectedCameraSize = size;
            }
        }
        return selectedCameraSize;
    }

    /**
     * Picks the range with the highest midpoint, keeping the first on ties; values are frames per
     * second times 1000, so [15000, 30000] has a midpoint of 22500; an empty list yields {0, 0}.
     */
    private static int[] pickFpsRange(Camera.Parameters params) {
        int[] selectedCameraFps = new int[]{0, 0};

        for (int[] fps : params.getSupportedPreviewFpsRange()) {

            if ((fps[0] + fps[1]) / 2 > (selectedCameraFps[0] + selectedCameraFps[1]) / 2) {
                selectedCameraFps = fps;
            }
        }
        return selectedCameraFps;
    }

    /**
     * Opens camera 0, or the default back camera if that throws. It then turns the torch on, fixes
     * the focus, applies the picture size and the fastest preview range, starts the preview and
     * resets all measurement state. It runs on the camera handler thread, and camera can be left
     * null when opening fails.
     */
    private static void openCamera() {

        try {
            camera = Camera.open(0);
        } catch (Exception e) {

            // fall back to the default camera
            try {
                camera.release();
            } catch (Exception e1) {
                try {
                    e1.printStackTrace();
                } catch (Exception e2) {
                    Log.e("CameraError", "" + e2);
                    return;
                }
            }

            try {
                camera = Camera.open();
                e.printStackTrace();
            } catch (Exception e1) {
                Log.e("CameraError", "" + e1);
                return;
            }
        }

        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            Camera.Size selectedCameraSize = pickPictureSize(params);
            params.setPictureSize(selectedCameraSize.width, selectedCameraSize.height);
            Log.d("HeartRateMonitor", "camera size" + params.getPictureSize().width + " : " + params.getPictureSize().height);
            int[] selectedCameraFps = pickFpsRange(params);
            params.setPreviewFpsRange(selectedCameraFps[0], selectedCameraFps[1]);
            Log.d("HeartRateMonitor", "Fps rate: " + selectedCameraFps[0] + " : " + selectedCameraFps[1]);
            try {
                camera.setParameters(params);

                try {
                    // Portrait rotation of the preview; a failure here does not stop the preview
                    // from starting.
                    camera.setDisplayOrientation(90);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // State is reset each time the camera opens, even if setting parameters failed, and
            // the preview is started again afterwards.
            resetState();
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CameraError", "" + e);
        }

    }

    /**
     * Clears every shared list and counter, allocates the four-slot buffer, seeds beatRates with
     * 60 and the chart with 30 default-rate points at times 0 to 29, and restarts both the rate
     * window and startTime from now.
     */
    private static void resetState() {

        try {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        beatsBuffer = new int[4];
        instructionIndex = 0;
        beatRates.clear();
        beatRates.add(60);
        beatsBufferIndex = 0;
        beatCounter = 0;
        recordTimes.clear();
        brightnessSamples.clear();
        timeSeriesData.clear();
        processingInProgress.set(false);
        // chartView must already be bound, so this needs onCreate to have run.
        chartView.setRunning(true);
        recordingStarted = false;
        lastFrameTime = -1;
        totalFrameIntervalMs = 0;
        frameIntervalCount = 0;
        HeartBeatSurfaceView.currentCount = 0;
        lastBeatTime = System.currentTimeMillis();
        startTime = lastBeatTime;
        for (int i = 0; i < MAX_DATA_POINTS; i++) {
            addTimeSeriesPoints(i, 1);
        }
        validBeatCount = 0;
        stopped = false;
    }

    static void startInstructions() {

        startInstructionThread();
    }

    static void startRecording() {

        startRecordingThread();
    }

    /**
     * Picks one of three instruction sets at random. Then, every ten seconds until stopped, it
     * shows the next string heart_<set>_instruction_str<index>, and an undefined resource shows
     * empty text. The first message appears only after the first ten-second sleep.
     */
    private static void startInstructionThread() {

        int instructionStrId = (int) (Math.random() * 3);
        instructionStrId = instructionStrId > 2 ? 2 : instructionStrId;
        final String resName = "heart_" + instructionStrId + "_instruction_str";

        Thread pulseFillThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!stopped) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        int resourceId = activity.getResources().getIdentifier(resName.concat(String.valueOf(instructionIndex)),
                                "string", activity.getPackageName());
                        final String text = resourceId == 0 ?
                                "" : activity.getResources().getString(resourceId);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                displayText.setText(text);
                            }
                        });
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e,
                                activity);
                        e.printStackTrace();
                    }
                    instructionIndex++;
                }
            }
        });
        pulseFillThread.start();
    }


    private static Thread processingThread;

    /**
     * Starts a new processing loop with a start time 100 ms in the past, after first stopping and
     * joining any loop still alive; stopped is raised during that stop and cleared afterwards.
     */
    private static void startRecordingThread() {
        long startMillis = System.currentTimeMillis() - 100;
        // This overwrites the backdated value the frame callback sets just before calling here.
        lastBeatTime = System.currentTimeMillis() - 100;
        if (HeartRateMonitor.processingThread != null && HeartRateMonitor.processingThread.isAlive()) {
            try {
                stopped = true;
                HeartRateMonitor.processingThread.stop();
            } catch (Exception e) {
            }
            try {
                HeartRateMonitor.processingThread.join();
            } catch (InterruptedException e) {
            }
            stopped = false;
        }

        HeartRateMonitor.processingThread = new Thread(new HeartBeatProcessingLoop(startMillis));
        HeartRateMonitor.processingThread.start();
    }

    /**
     * Raises stopped so every loop ends and stops the chart. It then detaches the frame callback
     * before stopping the preview and releasing the camera, and sets camera to null so the next
     * resume opens a new one. Repeated calls skip the camera steps.
     */
    private static void releaseCamera() {
        stopped = true;
        chartView.setRunning(false);
        try {
            processingThread.stop();
        } catch (Exception e) {
        }
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }


    static void stopMonitoring() {

        releaseCamera();
    }

    /**
     * Blocks the caller until openCamera has run on the handler thread, retries once if no camera
     * resulted, and then attaches the frame callback. Each wait sits inside a synchronized block
     * on the thread object, which postAndWait's wait() needs.
     */
    public static void getCameraAndInitialise() {

        if (cameraThread == null) {
            cameraThread = new CameraHandlerThread();
        }

        synchronized (cameraThread) {
            cameraThread.postAndWait();
        }
        if (camera == null) {
            synchronized (cameraThread) {
                try {
                    cameraThread.postAndWait();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e,
                            activity);
                }
            }
        }
        try {
            camera.setPreviewCallback(previewCallback);
        } catch (Exception e) {
            ExceptionHandler.handleException(e,
                    activity);
            e.printStackTrace();
        }
    }

    public static TYPE getCurrent() {
        return HeartRateMonitor.currentType;
    }

    static void addSample(int sample, int time) {
        addTimeSeriesPoint(sample, time);
    }

    static void addSamples(int sample, int numOfSamples) {
        addTimeSeriesPoints(sample, numOfSamples);
    }


    private static class CameraHandlerThread extends HandlerThread {
        /**
         * Posts to this thread's looper; it is created after start(), so getLooper() waits until
         * the looper is ready.
         */
        Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * notify needs the monitor, so this blocks until the caller's wait() releases it, and the
         * wake-up cannot come before the wait.
         */
        synchronized void wakeWaiter() {
            notify();
        }

        /**
         * The caller must hold this object's monitor: the posted task opens the camera and then
         * notifies, and wait() releases the monitor until that happens.
         */
        void postAndWait() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                    wakeWaiter();
                }
            });

            try {
                wait();
            } catch (InterruptedException e) {
                Log.w("HeartRateMonitor", "wait was interrupted");
            }
        }
    }
}
