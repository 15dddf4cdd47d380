/*
 * Waits 50 ms on its background thread, then posts a CancelToastRunnable to the fragment's cached
 * host activity. Failures, such as a null host, are reported with the stored context.
 */
package com.belbera.astroguru;

import android.content.Context;

class CancelToastTask implements Runnable {
    final CamActivityFragment fragment;
    final Context context;

    CancelToastTask(CamActivityFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void run() {

        try{
            Thread.sleep(50);
            fragment.hostActivity.runOnUiThread(new CancelToastRunnable(this));
        }catch (Exception e2){
            new ExceptionHandler().handleException(e2,context);
        }
    }
}
