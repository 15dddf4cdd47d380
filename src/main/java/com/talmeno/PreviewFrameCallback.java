/*
 * Per-frame handler for the camera preview. It averages each frame, rejects frames that look
 * uncovered or saturated, stores the rest as (brightness, time) samples and reports progress. The
 * first good frame starts the instruction and processing threads. Once validBeatCount reaches
 * expectedFrameCount, it releases the camera and runs the final computation. processingInProgress
 * keeps frames from being processed concurrently.
 */
package com.talmeno;

import static com.talmeno.HeartRateMonitor.activity;
import static com.talmeno.HeartRateMonitor.addSamples;
import static com.talmeno.HeartRateMonitor.brightnessSamples;
import static com.talmeno.HeartRateMonitor.computeHeartRateResults;
import static com.talmeno.HeartRateMonitor.displayText;
import static com.talmeno.HeartRateMonitor.expectedFrameCount;
import static com.talmeno.HeartRateMonitor.lastBeatTime;
import static com.talmeno.HeartRateMonitor.lastWarningTime;
import static com.talmeno.HeartRateMonitor.processingInProgress;
import static com.talmeno.HeartRateMonitor.recordingStarted;
import static com.talmeno.HeartRateMonitor.startInstructions;
import static com.talmeno.HeartRateMonitor.startRecording;
import static com.talmeno.HeartRateMonitor.startTime;
import static com.talmeno.HeartRateMonitor.stopMonitoring;
import static com.talmeno.HeartRateMonitor.stopped;
import static com.talmeno.HeartRateMonitor.validBeatCount;

import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;

import com.belbera.astroguru.R;

class PreviewFrameCallback implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {

        if (data == null) throw new NullPointerException();
        Camera.Size size = cam.getParameters().getPreviewSize();
        if (size == null) throw new NullPointerException();

        // Claims the busy flag atomically, so a frame arriving while another is being handled is
        // dropped; after a stop the flag stays set until resetState clears it.
        if (!HeartRateMonitor.processingInProgress.compareAndSet(false, true)) {
            Log.d("HeartRateMonitor", "Processing under way returning...");
            return;
        }

        if (stopped)
            return;

        long currTimeMillis = System.currentTimeMillis();
        // Frame intervals count toward the mean only after recording starts; the first frame after
        // a reset has no previous time.
        if (HeartRateMonitor.lastFrameTime != -1) {

            long frameTime = currTimeMillis - HeartRateMonitor.lastFrameTime;
            if (HeartRateMonitor.recordingStarted) {

                HeartRateMonitor.totalFrameIntervalMs += frameTime;
                HeartRateMonitor.frameIntervalCount++;
            }
            Log.d("HeartRateMonitor", "Time diff: " + frameTime);
        }

        int width = size.width;
        int height = size.height;
        // result.first is the average tested for coverage below, and result.second is the value
        // stored as a sample.
        Pair<Float, Float> result = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(), height, width);
        float brightnessAvg = result.second;
        float imgAvg = result.first;

        // image is too dark or not covered or bright as it will not give an accurate heart beat
        if (imgAvg < 150 || imgAvg == 255) {
            // Rejected frames still update lastFrameTime, so the next interval is not inflated,
            // and they release the busy flag at once.
            Log.d("HeartRateMonitor", "Invalid img avg: " + imgAvg + "brightnessAvg: " + brightnessAvg);
            HeartRateMonitor.lastFrameTime = currTimeMillis;
            processingInProgress.set(false);

            // Before recording, the chart gets a default-rate point at the elapsed time so it
            // keeps scrolling; e.g. 1500 ms after the reset adds (1500, 60).
            if (!recordingStarted) {

                addSamples((int) ((System.currentTimeMillis() - startTime) / 1), 1);
            } else if (System.currentTimeMillis() > (lastWarningTime + 1000)) {

                if (imgAvg == 255) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            displayText.setText(HeartRateMonitor.activity.getString(R.string.display_instruction_warn2));
                        }
                    });

                } else {

                    int warnChoice = (int) (Math.random() * 10);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (warnChoice < 8)
                                displayText.setText(HeartRateMonitor.activity.getString(R.string.display_instruction_warn1));
                            else
                                displayText.setText(HeartRateMonitor.activity.getString(R.string.display_instruction_warn2));
                        }
                    });
                }
                lastWarningTime = System.currentTimeMillis();
            }
            return;
        }

        // The first good frame starts recording; the rate window is backdated 800 ms here, but
        // startRecordingThread then resets it to 100 ms before now.
        if(!recordingStarted){

            lastBeatTime = System.currentTimeMillis()-800;
            recordingStarted = true;
            startInstructions();
            startRecording();
        }

        brightnessSamples.add(new Pair<>(brightnessAvg, currTimeMillis));

        // e.g. 180 valid rates over 360 gives 50%; a new thread per frame carries the value to the
        // UI.
        int progress = validBeatCount * 100 / expectedFrameCount;
        Thread progressThread = new Thread(new ProgressRunnable(this, progress));
        progressThread.start();

        // At 100% the camera is released and the results are computed on this thread; the busy
        // flag stays set, so no further frame is processed.
        if (progress >= 100) {
            stopMonitoring();

            try {

                computeHeartRateResults();
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    activity.goBack();
                } catch (Exception e1) {
                }
            }
        } else {
            processingInProgress.set(false);
        }
        // Stored after processing but taken at arrival, so the next interval measures from this
        // frame's arrival.
        HeartRateMonitor.lastFrameTime = currTimeMillis;
    }
}
