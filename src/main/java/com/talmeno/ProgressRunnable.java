/*
 * Holds a progress percentage from the frame callback and posts its display to the UI thread
 * through ProgressTextRunnable.
 */
package com.talmeno;

import static com.talmeno.HeartRateMonitor.activity;

class ProgressRunnable implements Runnable {

    final int progress;

    ProgressRunnable(PreviewFrameCallback previewFrameCallback, int progress) {
        this.progress = progress;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ProgressTextRunnable(this));
    }
}
