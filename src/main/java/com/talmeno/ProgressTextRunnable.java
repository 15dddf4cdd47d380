/*
 * Runs on the UI thread and shows the percentage as text and as a fill ratio; e.g. 45 becomes
 * "45%" and 0.45.
 */
package com.talmeno;

import static com.talmeno.HeartRateMonitor.progressView;

class ProgressTextRunnable implements Runnable {

    private final ProgressRunnable progressRunnable;

    ProgressTextRunnable(ProgressRunnable progressRunnable) {
        this.progressRunnable = progressRunnable;
    }

    @Override
    public void run() {
        progressView.setText(progressRunnable.progress + "%");
        progressView.setRatio(((float) progressRunnable.progress / 100));
    }
}
