/*
 * Fetches today's horoscopes for one language from the server and, when the response holds a JSON
 * array, writes all zodiacs into the local database through DBHelper. The method returns at once,
 * and the write happens in a continuation after the asynchronous GET completes.
 */
package com.belbera.astroguru.utils;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;

import java.util.Calendar;

import org.json.JSONArray;

public class DataCacheHelper {

    public static void loadData(final Context context, final String language) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January is sent as month 0.
        String taskUrl = "/zodiac/fetchhoroscopesfordate?lang=" + language +
                "&day=" + calendar.get(Calendar.DAY_OF_MONTH) +
                "&month=" + calendar.get(Calendar.MONTH) +
                "&year=" + calendar.get(Calendar.YEAR);
        HttpTasksExecutor.executeAsyncTask(taskUrl, JSONResult.ResultType.ARRAY,
                context, HttpTasksExecutor.Method.GET, null, false)
        .continueWith(new Continuation<JSONResult, Object>() {
            @Override
            public Object then(Task<JSONResult> task) throws Exception {
                JSONArray jsonArray = task.getResult().jsonArray;
                if (jsonArray != null) {
                     DBHelper.updateAllZodiacs(jsonArray, language, context);
                }
                return null;
            }
        });
    }
}
