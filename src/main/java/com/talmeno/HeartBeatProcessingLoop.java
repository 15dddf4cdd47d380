/*
 * Background loop that runs every 100 ms until the shared stopped flag is set. Each pass reads the
 * newest brightness samples that the preview callback appends, smooths them, and finds beats where
 * the smoothed curve turns from rising to falling. Accepted beat times go into the shared
 * recordTimes window, which holds at most six entries, and an instantaneous rate from that window
 * is plotted through addSample. About every five seconds, a rate from the beat count is written
 * into a four-slot ring buffer, and the buffer's average is shown through AverageBeatRunnable. All
 * state lives in static fields of HeartRateMonitor that are shared with the camera callback
 * thread.
 */
package com.talmeno;

import static com.talmeno.HeartRateMonitor.activity;
import static com.talmeno.HeartRateMonitor.addSample;
import static com.talmeno.HeartRateMonitor.beatCounter;
import static com.talmeno.HeartRateMonitor.beatRates;
import static com.talmeno.HeartRateMonitor.beatsBuffer;
import static com.talmeno.HeartRateMonitor.beatsBufferIndex;
import static com.talmeno.HeartRateMonitor.brightnessSamples;
import static com.talmeno.HeartRateMonitor.defaultHeartRate;
import static com.talmeno.HeartRateMonitor.lastBeatTime;
import static com.talmeno.HeartRateMonitor.recordTimes;
import static com.talmeno.HeartRateMonitor.stopped;
import static com.talmeno.HeartRateMonitor.validBeatCount;

import android.util.Log;
import android.util.Pair;

import com.belbera.astroguru.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

class HeartBeatProcessingLoop implements Runnable {
    /**
     * Wall-clock millis at which recording began; chart times are offsets from it.
     */
    private final long startTime;

    HeartBeatProcessingLoop(long startMillis) {
        this.startTime = startMillis;
    }

    @Override
    public void run() {
        float brightnessAvg;
        long brightnessNextTime;
        while (!stopped) {

            // Waits for more than 20 samples, because the window below reaches back 20 entries:
            // the 18 newest samples, each averaged with the two samples before it.
            if (brightnessSamples.size() > 20) {

                long currRecordTime;
                float brightness;
                float brightnessNext;
                float brightnessCurr;
                long brightnessTime;

                try {
                    List<Pair<Float, Long>> brightnessSamplesSmoothed = new ArrayList<>();
                    float brightnessPrev;
                    // Stays -1 only if no sample was smoothed; otherwise it ends as the time of
                    // the newest sample and serves as "now" for the chart and rate below.
                    brightnessNextTime = -1L;

                    // Three-point moving average over the last 18 samples, keeping each sample's
                    // own timestamp; e.g. 204, 202 and 200 give 202.
                    for (int i = (brightnessSamples.size() - 18); i < brightnessSamples.size(); i++) {

                        try {

                            brightnessAvg = (brightnessSamples.get(i).first +
                                    brightnessSamples.get(i - 1).first + brightnessSamples.get(i - 2).first) / 3;
                            brightnessNextTime = brightnessSamples.get(i).second;
                            brightnessSamplesSmoothed.add(new Pair<>(brightnessAvg, brightnessNextTime));

                        } catch (Exception e) {
                            ExceptionHandler.handleException(e,
                                    activity);
                            e.printStackTrace();
                        }
                    }

                    boolean isIncreasing = false;
                    long avgRecordTime;
                    boolean isOutlier;

                    // a beat is recorded where the smoothed brightness turns from rising to falling
                    for (int i = 4; i < brightnessSamplesSmoothed.size() - 2; i++) {

                        // brightness is the mean of the three points before i, and brightnessNext
                        // is the mean of points i to i+2, so the rising test compares slope over a
                        // six-point window; the loop bounds keep i-3 and i+2 in range.
                        brightness = (brightnessSamplesSmoothed.get(i - 1).first +
                                brightnessSamplesSmoothed.get(i - 2).first + brightnessSamplesSmoothed.get(i - 3).first) / 3;

                        brightnessNext = (brightnessSamplesSmoothed.get(i).first +
                                brightnessSamplesSmoothed.get(i + 1).first + brightnessSamplesSmoothed.get(i + 2).first) / 3;

                        // Two-point means on either side of i, used for the sharper falling test.
                        brightnessPrev = (brightnessSamplesSmoothed.get(i - 1).first +
                                brightnessSamplesSmoothed.get(i - 2).first) / 2;
                        brightnessCurr = (brightnessSamplesSmoothed.get(i).first +
                                brightnessSamplesSmoothed.get(i + 1).first) / 2;
                        // A beat is stamped midway between points i-1 and i.
                        brightnessTime = (brightnessSamplesSmoothed.get(i).second + brightnessSamplesSmoothed.get(i - 1).second) / 2;

                        // Gap since the last accepted beat; while at most one beat is recorded, it
                        // is the raw epoch timestamp, which is far above every threshold below.
                        currRecordTime = recordTimes.size() > 1 ? (brightnessTime - recordTimes.get(recordTimes.size() - 1)) : brightnessTime;

                        // A fall counts as a beat only after a rise was seen; a single falling
                        // step also counts if more than 1100 ms have passed since the last beat.
                        if (isIncreasing &&
                                (brightnessCurr < brightnessPrev ||
                                        (brightnessSamplesSmoothed.get(i).first < brightnessSamplesSmoothed.get(i - 1).first &&
                                                currRecordTime > 1100L))) {

                            isIncreasing = false;

                            // The same 18-sample window is rescanned every 100 ms, so a beat
                            // already recorded on an earlier pass is skipped by its exact time.
                            if (!recordTimes.contains(brightnessTime)) {

                                isOutlier = false;
                                if (recordTimes.size() > 1) {

                                    // Gaps under 370 ms, which is faster than about 162 bpm, are
                                    // dropped.
                                    if (currRecordTime < 370L) {
                                        isOutlier = true;
                                        Log.d("HeartRateMonitor", "Outlier currRecordTime: " + currRecordTime);
                                    }

                                    if (recordTimes.size() > 4) {

                                        // Mean of the three intervals from the fourth-last to the
                                        // last recorded beat; e.g. beats at 0, 800, 1600 and 2400
                                        // give 800 ms, so any gap under 440 ms is rejected.
                                        avgRecordTime = (recordTimes.get(recordTimes.size() - 1) - recordTimes.get(recordTimes.size() - 4)) / 3;

                                        if (currRecordTime < (avgRecordTime * 0.55) && avgRecordTime < 1200L) {

                                            Log.d("HeartRateMonitor", "Outlier currRecordTime: " + currRecordTime + " : " + avgRecordTime);
                                            isOutlier = true;
                                        }

                                        // very slow recent beats: accept the beat regardless
                                        if (avgRecordTime > 2000L)
                                            isOutlier = false;
                                    }
                                }

                                if (isOutlier) {
                                    Log.d("HeartRateMonitor", "Outlier beat: " + brightnessTime);
                                } else {
                                    // Accepted beats are kept in time order and capped at six by
                                    // dropping the oldest.
                                    recordTimes.add(brightnessTime);
                                    beatCounter++;

                                    if (recordTimes.size() > 6)
                                        recordTimes.remove(0);
                                }
                            }
                            // Skips the rising test, so a beat point never sets isIncreasing in
                            // the same step.
                            Log.d("HeartRateMonitor", "IsDecreasing");
                            continue;
                        }
                        // Sets the rising flag when the three-point mean ahead exceeds the one
                        // behind.
                        if (brightnessNext > brightness) {
                            Log.d("HeartRateMonitor", "IsIncreasing");
                            isIncreasing = true;
                        }

                    }

                    // With four or fewer beats known, the chart gets the default rate so the plot
                    // keeps moving.
                    if (recordTimes.size() <= 4) {
                        addSample(defaultHeartRate, (int) (brightnessNextTime - startTime));
                    } else {

                        // The rate comes from the span between the oldest kept beat and the newest
                        // sample time.
                        long timeGap = (recordTimes.get(0));
                        long diff = brightnessNextTime - timeGap;
                        diff += 50;
                        double timeSeconds = ((double) diff) / 1000.0;
                        // Gaps over elapsed time, with 50 ms added against division by a very
                        // short span. For example, 6 beats (5 gaps) over 4950 + 50 ms gives 60 bpm.
                        int heartRate = (int) (((recordTimes.size() - 1) / timeSeconds) * 60.0);
                        Log.d("HeartRateMonitor", "DPM: " + heartRate);
                        // Only rates strictly between 30 and 180 count toward validBeatCount,
                        // which drives the progress bar; the plotted value is then clamped to that
                        // range.
                        if (heartRate < 180 && heartRate > 30)
                            validBeatCount++;

                        heartRate = (heartRate) > 180 ? (180) : (heartRate < 30 ? 30 : heartRate);
                        addSample((heartRate), (int) (brightnessNextTime - startTime));
                    }

                    // Seconds since the last five-second window closed at lastBeatTime.
                    double timeElapsed = (double) (brightnessNextTime - lastBeatTime) / 1000.0;

                    if (timeElapsed > 5) {

                        // Beats counted since then, scaled to a minute; e.g. 6 beats in 5.2 s
                        // gives 69 bpm.
                        int heartRate = (int) (((double) beatCounter / timeElapsed) * 60.0);
                        if (heartRate > 30 && heartRate < 180) {
                            // Four-slot ring buffer: the index wraps before writing, so slot 0 is
                            // reused after slot 3.
                            if (beatsBufferIndex == 4) beatsBufferIndex = 0;
                            beatsBuffer[beatsBufferIndex] = heartRate;
                            beatsBufferIndex++;
                            beatRates.add(heartRate);
                            int average = 0;
                            int count = 0;

                            // With a four-slot buffer the start index is 0, so every slot is
                            // averaged; slots not yet written are still zero and are skipped.
                            for (int i = ((beatsBuffer.length - 5) > 5 ? beatsBuffer.length - 5 : 0); i < beatsBuffer.length; i++) {
                                if (beatsBuffer[i] > 0) {
                                    average += beatsBuffer[i];
                                    count++;
                                }
                            }

                            if (count > 0) {
                                Log.d("HeartRateMonitor", "beatsArrayAvg: " + average + " count: " + count);
                                // e.g. slots 70, 72, 0 and 0 give a sum of 142 over a count of 2,
                                // shown as 71.
                                average = Math.round((float) average / count);

                                // The display is handed to a new thread, which then posts to the
                                // UI thread.
                                Thread readingThread = new Thread(new AverageBeatRunnable(this, average));
                                readingThread.start();
                            }
                        }
                        // The window restarts from the current clock rather than the sample time,
                        // and the beat count resets whether or not the rate was in range.
                        lastBeatTime = System.currentTimeMillis();
                        beatCounter = 0;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e,
                            activity);
                    e.printStackTrace();
                }
            }
            try {
                // Polls every 100 ms; an interrupt only shortens one sleep.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
