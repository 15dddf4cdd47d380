/*
 * Carries a rounded average heart rate from the processing loop and posts its display onto the
 * activity's UI thread.
 */
package com.talmeno;

import static com.talmeno.HeartRateMonitor.activity;

class AverageBeatRunnable implements Runnable {

    final int average;

    AverageBeatRunnable(HeartBeatProcessingLoop heartBeatProcessingLoop, int average) {
        this.average = average;
    }

    @Override
    public void run() {

        activity.runOnUiThread(new AverageBeatTextRunnable(this));
    }
}
