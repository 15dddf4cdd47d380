/*
 * Runs on the UI thread and writes the average held by its AverageBeatRunnable into the heart-rate
 * text view, sending any failure to the shared exception handler.
 */
package com.talmeno;

import static com.talmeno.HeartRateMonitor.activity;
import static com.talmeno.HeartRateMonitor.heartBeatText;

import com.belbera.astroguru.ExceptionHandler;

class AverageBeatTextRunnable implements Runnable {

    private final AverageBeatRunnable averageBeatRunnable;

    AverageBeatTextRunnable(AverageBeatRunnable averageBeatRunnable) {
        this.averageBeatRunnable = averageBeatRunnable;
    }

    @Override
    public void run() {

        try {
            // The int is turned into a string first, because TextView.setText with an int argument
            // is read as a string resource id.
            heartBeatText.setText(String.valueOf(averageBeatRunnable.average));
        } catch (Exception e) {
            ExceptionHandler.handleException(e,
                    activity);
            e.printStackTrace();
        }
    }
}
