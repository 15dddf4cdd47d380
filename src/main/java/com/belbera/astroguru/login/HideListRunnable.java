/*
 * Runs on the UI thread when the liked-articles result is empty: it hides the list but keeps its
 * space, and removes the whole bookmarks section on another user's profile.
 */
package com.belbera.astroguru.login;

import android.view.View;

import com.belbera.astroguru.R;

class HideListRunnable implements Runnable {
    final LikedArticlesContinuation parent;

    HideListRunnable(LikedArticlesContinuation likedArticlesContinuation) {
        this.parent = likedArticlesContinuation;
    }

    @Override
    public void run() {
        parent.parent.activity.likedArticlesList.setVisibility(View.INVISIBLE);
        if (!parent.parent.isCurrentUser) {
            parent.parent.activity.findViewById(R.id.userBookmarksLayout).setVisibility(View.GONE);
        }
    }
}
