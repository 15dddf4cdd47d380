/*
 * Receives the liked-articles list after a successful fetch. A non-empty list gets an adapter that
 * is posted to the UI thread through ShowAdapterRunnable, and an empty list posts HideListRunnable
 * instead. The activity, its preferences and the current-user flag are all reached through the
 * parent NewsFetchContinuation.
 */
package com.belbera.astroguru.login;

import bolts.Continuation;
import bolts.Task;

import com.news.LikedArticlesAdapter;
import com.news.NewsItem;

import java.util.List;

class LikedArticlesContinuation implements Continuation<List<NewsItem>, Object> {
    final NewsFetchContinuation parent;

    LikedArticlesContinuation(NewsFetchContinuation newsFetchContinuation) {
        this.parent = newsFetchContinuation;
    }

    @Override
    public Object then(Task<List<NewsItem>> task) throws Exception {
        List<NewsItem> itemList = task.getResult();
        if(itemList.size() > 0) {
            LikedArticlesAdapter likedArticlesAdapter = new LikedArticlesAdapter(itemList, parent.activity.activity, parent.isCurrentUser, parent.activity.preferences, "profile");
            parent.activity.activity.runOnUiThread(new ShowAdapterRunnable(this, likedArticlesAdapter));
        }
        else {
            parent.activity.activity.runOnUiThread(new HideListRunnable(this));
        }
        return null;
    }
}
