/*
 * Sends profile, palmistry and category updates to the server as fire-and-forget POSTs, and loads
 * a user's liked or bookmarked articles as NewsItem lists. setNewProfileData reads stored profile
 * values from the "Mydata" preferences and passes them to updateProfile. fetchBookmarkedNewsItem
 * picks a source from the stored authType. When authType is set, the list comes from the server
 * through fetchLikedNewsItem. Otherwise the locally stored likes are resolved by id, and the
 * server reply is cached in the same preferences under a key built from those ids and decoded by
 * parseNewsItems.
 */
package com.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.utils.NewsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataHelper {


    /**
     * Builds the profile body and starts the POST without waiting; the returned task is dropped,
     * so callers get no server result or error. The user id is sent as a string. A failure while
     * building or starting the request is wrapped in an exception labelled UpdateProfileException,
     * reported, and not rethrown.
     */
    public static void updateProfile(String DateOfBirth,String Zodiac,String profileName, String profileImageUrl,String language,long userID,String country,Context context){
        String url = "https://www.api-host.example" + "/astroguru/user/profile";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", String.valueOf(userID));
            jsonObject.put("dateOfBirth", DateOfBirth);
            jsonObject.put("country", country);
            jsonObject.put("zodiac", Zodiac);
            jsonObject.put("profileName", profileName);
            jsonObject.put("profileImageUrl", profileImageUrl);
            jsonObject.put("language", language);
            HttpTasksExecutor.executeAsyncTask(url, JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, jsonObject, false);
        } catch (final Exception e) {
            ExceptionHandler.handleException(new Exception("UpdateProfileException", e), context);
            e.printStackTrace();
        }
    }
    /**
     * Same fire-and-forget POST as updateProfile, carrying the three palm line results; its
     * failures are reported under the same UpdateProfileException label.
     */
    public static void updateProfilePalmistry(String head_line_result,String heart_line_result, String life_line_result,long userID,Context context){
        String url = "https://www.api-host.example" + "/astroguru/user/profile/palmistry";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", String.valueOf(userID));
            jsonObject.put("head_line_result", head_line_result);
            jsonObject.put("heart_line_result",heart_line_result);
            jsonObject.put("life_line_result", life_line_result);

            HttpTasksExecutor.executeAsyncTask(url, JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, jsonObject, false);
        } catch (final Exception e) {
            ExceptionHandler.handleException(new Exception("UpdateProfileException", e), context);
            e.printStackTrace();
        }
    }
    /**
     * Uses the given preferences when non-null, otherwise opens the private "Mydata" file.
     */
    public static void setNewProfileData(SharedPreferences Mydata,Context context){

        try {
            SharedPreferences prefs;
            if(Mydata != null){
                prefs = Mydata;
            }else{
                prefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            }
            long userID = prefs.getLong("userID",-1);
            String noAuth = prefs.getString("authType",null);
            // Nothing is sent unless a user id was stored and the auth type is non-empty; -1 is
            // the getLong default and means no id is saved.
            if(userID == -1 || TextUtils.isEmpty(noAuth)){
                return;
            }
            String profileImageUrl = prefs.getString("userPhotoUrl","");
            // Absent values fall back to fixed defaults, so a user who never set a birth date is
            // sent 01/01/1990 and Libra rather than an empty field.
            String DateOfBirth =  prefs.getString("DateOfBirth","01/01/1990");
            String Zodiac = prefs.getString("Zodiac","Libra");
            String profileName=  prefs.getString("displayName","");
            // Country and language come from static fields, not preferences, so they hold whatever
            // those fields were last set to when this runs.
            String country =  homeActivity.country;
            String language =  LocaleHelper.language;
            updateProfile(DateOfBirth,Zodiac,profileName,profileImageUrl,language,userID,country,context);
        }catch (Exception e){
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }

    }

    /**
     * A stored authType of any value routes to the server's liked list; only when it is absent are
     * the ids kept in preferences resolved here.
     */
    public static Task<List<NewsItem>>  fetchBookmarkedNewsItem(final long userID, final Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        String noAuthName = prefs.getString("authType", null);
        if(noAuthName != null){
           return fetchLikedNewsItem(userID,context);
        }else{
            // The editor is obtained now but committed only inside the network continuation, after
            // a successful reply.
            SharedPreferences.Editor editor = prefs.edit();
            JSONArray likesListJson = NewsUtils.getLikesJSONArray(prefs);
            // A null or empty likes list yields an already-completed task with an empty list and
            // no network call.
            if(likesListJson != null && likesListJson.length() != 0) {
                String cacheKey = buildCacheKey(likesListJson);
                // A cache hit returns a completed task with no request; because the key contains
                // every id, adding or removing a like produces a new key and forces a fresh fetch.
                String cachedData = prefs.getString(cacheKey, null);
                if(cachedData != null){
                    return Task.forResult(parseNewsItems(new JSONArray(cachedData)));
                }else{
                    String url = "https://www.api-host.example" + "/news/articles/fetchbyids";
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", userID);
                    jsonObject.put("article_ids", likesListJson);
                    return HttpTasksExecutor.executeAsyncTask(url, JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.POST, jsonObject, false).continueWithTask(new Continuation<JSONResult, Task<List<NewsItem>>>() {
                        @Override
                        public Task<List<NewsItem>> then(Task<JSONResult> task) throws Exception {
                            // On error the failure is reported and passed on as a faulted task,
                            // and nothing is cached.
                            if (task.getError() != null) {
                                ExceptionHandler.handleException(task.getError(), context);
                                return Task.forError(task.getError());
                            } else {
                                JSONArray result = task.getResult().jsonArray;
                                // The raw reply, not the parsed list, is stored, so later cache
                                // hits run it through parseNewsItems again.
                                editor.putString(cacheKey,result.toString());
                                editor.commit();
                                return Task.forResult(parseNewsItems(result));
                            }
                        }
                    });
                }
            }else{
                return Task.forResult(Collections.emptyList());
            }

        }

    }
    /**
     * Turns each element into a NewsItem, requiring url, article_id, publish_date, author,
     * category, site, site_name, title, top_image and summary, with is_local defaulting to false.
     * An element missing a required field is logged and skipped, so the result can be shorter than
     * the input. Like and share counts are passed as 0.
     */
    private static List<NewsItem> parseNewsItems(JSONArray likesListJson) throws JSONException {
        List<NewsItem> newsItems = new ArrayList<>();
        for (int i = 0; i < likesListJson.length(); i++) {
            try {
                JSONObject elemRetString = likesListJson.getJSONObject(i);
                String article_url = elemRetString.getString("url");
                String article_id = elemRetString.getString("article_id");
                String publish_date = elemRetString.getString("publish_date");
                String author = elemRetString.getString("author");
                String category = elemRetString.getString("category");
                String site = elemRetString.getString("site");
                String site_name = elemRetString.getString("site_name");
                String title = elemRetString.getString("title");
                String topimage_url = elemRetString.getString("top_image");
                String text = elemRetString.getString("summary");
                boolean isLocal = elemRetString.optBoolean("is_local",false);
                newsItems.add(new NewsItem(article_id,title,text,site, topimage_url, article_url, publish_date, 2, site_name, category, "bookmarks", author, i, 30, false, null, null, null,true,isLocal,0,0));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return newsItems;
    }
    /**
     * Joins the elements with commas after a fixed prefix; for example ids 12 and 7 give
     * "Articles_12,7". If joining fails, the fixed key "__" is returned instead.
     */
    private static  String buildCacheKey(JSONArray likesListJson){
        try {
            String key = "Articles_" +  likesListJson.join(",");
            return key;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "__";
    }
    /**
     * Posts the numeric user id and parses the returned array inline. Unlike parseNewsItems, a
     * missing site_name falls back to the article url, and likes_count and shares_count are
     * required. There is no per-element catch, so one malformed element throws out of the
     * continuation and the whole list is lost rather than that item being skipped.
     */
    public static Task<List<NewsItem>> fetchLikedNewsItem(final long userID, final Context context) throws JSONException {
            String url = "https://www.api-host.example" + "/likes/user/fetch";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", userID);
            return HttpTasksExecutor.executeAsyncTask(url, JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.POST, jsonObject, false).continueWithTask(new Continuation<JSONResult, Task<List<NewsItem>>>() {
                @Override
                public Task<List<NewsItem>> then(Task<JSONResult> task) throws Exception {
                    List<NewsItem> newsItems = new ArrayList<>();
                    if (task.getError() != null) {
                        ExceptionHandler.handleException(task.getError(), context);
                        return Task.forError(task.getError());
                    } else {
                        JSONArray likesListJson = task.getResult().jsonArray;
                        for (int i = 0; i < likesListJson.length(); i++) {
                            JSONObject elemRetString = likesListJson.getJSONObject(i);
                            String article_url = elemRetString.getString("url");
                            String article_id = elemRetString.getString("article_id");
                            String publish_date = elemRetString.getString("publish_date");
                            String author = elemRetString.getString("author");
                            String category = elemRetString.getString("category");
                            String site = elemRetString.getString("site");
                            String title = elemRetString.getString("title");
                            String topimage_url = elemRetString.getString("top_image");
                            String text = elemRetString.getString("summary");
                            String site_name = elemRetString.has("site_name") ? elemRetString.getString("site_name") : article_url;
                            boolean isLocal = elemRetString.optBoolean("is_local",false);
                            int likesCount = elemRetString.getInt("likes_count");
                            int sharesCount = elemRetString.getInt("shares_count");
                            newsItems.add(new NewsItem(article_id,title,text,site, topimage_url, article_url, publish_date, 2, site_name, category, "bookmarks", author, i, 30, false, null, null, null, true,isLocal,likesCount,sharesCount));
                        }
                        return Task.forResult(newsItems);
                    }
                }
            });


    }


    /**
     * Fire-and-forget POST adding one category, with the user id sent as a string; failures while
     * building or starting the request are reported, not rethrown.
     */
    public static void addCategory(String category, long userID,Context context){
         JSONObject jsonObject = new JSONObject();
         try{    jsonObject.put("user_id",String.valueOf(userID) );
                 jsonObject.put("category",category);
                 HttpTasksExecutor.executeAsyncTask("/categories/add", JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, jsonObject, false);

         }catch (Exception e){
             ExceptionHandler.handleException(e, context);
             e.printStackTrace();
         }
    }

    /**
     * Counterpart of addCategory using the remove path, with the same body and error handling.
     */
    public static void removeCategory(String category, long userID,Context context){
      JSONObject jsonObject = new JSONObject();
      try{  jsonObject.put("user_id",String.valueOf(userID) );
            jsonObject.put("category",category);
            HttpTasksExecutor.executeAsyncTask("/categories/remove", JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, jsonObject, false);

    }catch (Exception e){
        ExceptionHandler.handleException(e, context);
        e.printStackTrace();
    }
    }


}
