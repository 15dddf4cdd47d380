/*
 * Hides the profile loading view once the liked-articles fetch finishes, on success or failure
 * alike.
 */
package com.belbera.astroguru.login;

import android.view.View;

class HideLoadingRunnable implements Runnable {
    final NewsFetchContinuation parent;

    HideLoadingRunnable(NewsFetchContinuation parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.loadingView.setVisibility(View.GONE);
    }
}
