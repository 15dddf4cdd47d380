/*
 * Sets a prepared LikedArticlesAdapter on the activity's liked-articles RecyclerView from the UI
 * thread and makes the list visible, undoing an earlier INVISIBLE state; setHasFixedSize tells
 * RecyclerView that item changes do not change its size.
 */
package com.belbera.astroguru.login;

import android.view.View;

import com.news.LikedArticlesAdapter;

class ShowAdapterRunnable implements Runnable {
    final LikedArticlesContinuation parent;
    final LikedArticlesAdapter likedArticlesAdapter;

    ShowAdapterRunnable(LikedArticlesContinuation likedArticlesContinuation, LikedArticlesAdapter likedArticlesAdapter) {
        this.parent = likedArticlesContinuation;
        this.likedArticlesAdapter = likedArticlesAdapter;
    }

    @Override
    public void run() {
        parent.parent.activity.likedArticlesList.setAdapter(likedArticlesAdapter);
        parent.parent.activity.likedArticlesList.setHasFixedSize(true);
        parent.parent.activity.likedArticlesList.setVisibility(View.VISIBLE);
    }
}
