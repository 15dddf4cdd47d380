/*
 * Shows a short toast with the rewarded_close_palmistry string, using the context held by the
 * CancelToastTask that posts it.
 */
package com.belbera.astroguru;

import android.widget.Toast;

class CancelToastRunnable implements Runnable {
    final CancelToastTask task;

    CancelToastRunnable(CancelToastTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(
                task.context,
                task.context.getString(R.string.rewarded_close_palmistry),
                Toast.LENGTH_SHORT).show();
    }
}
