/*
 * Shows a short toast with the unable-to-connect string, posted to the UI thread by
 * NewsFetchContinuation when the liked-articles fetch fails.
 */
package com.belbera.astroguru.login;

import android.widget.Toast;

import com.belbera.astroguru.R;

class ConnectionErrorRunnable implements Runnable {
    final NewsFetchContinuation parent;

    ConnectionErrorRunnable(NewsFetchContinuation newsFetchContinuation) {
        this.parent = newsFetchContinuation;
    }

    @Override
    public void run() {
        Toast.makeText(parent.activity.getApplicationContext(), parent.activity.getResources().getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
    }
}
