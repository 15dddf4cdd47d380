/*
 * Helpers around the server's zodiac JSON. getJSONForZodiac picks one sign's horoscopes out of a
 * fetched array. getQualities fetches the qualities for the current language, saves them to the
 * local database on a separate thread and hands the same result on to the caller's task chain.
 */
package com.belbera.astroguru.utils;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Scans in order, matches the "name" field case-insensitively and returns the first match's
     * "horoscopes" object. Entries that are not objects or lack either key are printed and
     * skipped; no match gives null.
     */
    public static JSONObject getJSONForZodiac(JSONArray zodiacsFromGSON, String zodiac) {
        for (int i = 0; i < zodiacsFromGSON.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) zodiacsFromGSON.get(i);
                if (jsonObject.getString("name").equalsIgnoreCase(zodiac)) {
                    return jsonObject.getJSONObject("horoscopes");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Task<JSONResult> getQualities(final Context context) {
        // The URL is built from LocaleHelper.language at the moment this method is called.
        final String url = "/zodiac/fetchqualities?lang=" + LocaleHelper.language;
        // Starting from a completed task lets onSuccessTask start the request on Bolts' background
        // executor instead of the calling thread.
        return Task.<Void>forResult(null).onSuccessTask(new Continuation<Void, Task<JSONResult>>() {
            @Override
            public Task<JSONResult> then(Task<Void> task) throws Exception {
                return HttpTasksExecutor.executeAsyncTask(url, JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.GET, null, false);
            }
        }, Task.BACKGROUND_EXECUTOR)
                .continueWithTask(new Continuation<JSONResult, Task<JSONResult>>() {
                    @Override
                    public Task<JSONResult> then(final Task<JSONResult> task) throws Exception {
                        // A faulted request is reported, and the continuation returns null instead
                        // of a task.
                        if (task.isFaulted()) {
                            new ExceptionHandler();
                            ExceptionHandler.handleException(task.getError(), context);
                            return null;
                        }
                        if (task.getResult().jsonObject != null) {
                            // The database write runs on its own thread, so the result is passed
                            // on without waiting for the write to finish.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DBHelper.updateQualities(task.getResult().jsonObject, LocaleHelper.language, context);
                                }
                            }).start();
                            return Task.forResult(task.getResult());
                        } else {
                            // A missing object is treated as a timeout: it is reported, and the
                            // returned task fails with this exception, so callers see an error
                            // rather than an empty result.
                            Exception exception = new Exception("Null qualities response ( timeout )");
                            new ExceptionHandler();
                            ExceptionHandler.handleException(exception, context);
                            return Task.forError(exception);
                        }
                    }
                });
    }
}
