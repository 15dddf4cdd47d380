/*
 * Shows the intent's "PalmistryError" extra as a long toast, using the context held by the
 * InvalidErrorTask that posts it.
 */
package com.belbera.astroguru;

import android.widget.Toast;

class InvalidErrorToastRunnable implements Runnable {
    final InvalidErrorTask task;

    InvalidErrorToastRunnable(InvalidErrorTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.context,task.intent.getStringExtra("PalmistryError"), Toast.LENGTH_LONG).show();
    }
}
