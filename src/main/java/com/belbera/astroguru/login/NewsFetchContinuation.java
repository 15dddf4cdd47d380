/*
 * Handles completion of the liked-articles fetch started by UserProfileActivity. It first posts
 * HideLoadingRunnable so the loading view goes away on every outcome. It then either reports the
 * error and posts ConnectionErrorRunnable, or chains LikedArticlesContinuation onto the finished
 * task. Its activity and isCurrentUser fields are read by the runnables and the continuation it
 * creates.
 */
package com.belbera.astroguru.login;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.news.NewsItem;

import java.util.List;

class NewsFetchContinuation implements Continuation<List<NewsItem>, Object> {
    final UserProfileActivity activity;
    final boolean isCurrentUser;

    NewsFetchContinuation(UserProfileActivity activity, boolean isCurrentUser){
        this.activity = activity;
        this.isCurrentUser = isCurrentUser;
    }

    @Override
    public Object then(Task<List<NewsItem>> task) throws Exception {
        try {
            activity.activity.runOnUiThread(new HideLoadingRunnable(this));
        } catch (Exception e){
            ExceptionHandler.handleException(e, activity.getApplication());
            e.printStackTrace();
        }
        if (task.getError() != null){
            ExceptionHandler.handleException(task.getError(), activity.getApplication());
            activity.activity.runOnUiThread(new ConnectionErrorRunnable(this));
        } else {
            task.onSuccess(new LikedArticlesContinuation(this));
        }

        return null;
    }
}
