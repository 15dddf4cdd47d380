/*
 * Waits 50 ms on its background thread, then posts an InvalidErrorToastRunnable to the fragment's
 * cached host activity so the intent's error text is shown there. Failures, such as a null host,
 * are reported with the stored context.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.content.Intent;

class InvalidErrorTask implements Runnable {
    final CamActivityFragment fragment;
    final Context context;
    final Intent intent;

    InvalidErrorTask(CamActivityFragment fragment, Context context, Intent intent) {
        this.fragment = fragment;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        try{
            Thread.sleep(50);
            fragment.hostActivity.runOnUiThread(new InvalidErrorToastRunnable(this));
        }catch (Exception e2){
            new ExceptionHandler().handleException(e2,context);
        }
    }
}
