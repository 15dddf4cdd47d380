/*
 * Loads news and astrology article feeds, either from JSON strings cached in the "Mydata" shared
 * preferences or by POSTing a JSON request to a feed service through HttpTasksExecutor. Each raw
 * fetch method returns a Bolts task of the response array. On a network result it moves articles
 * that NewsUtils reports as read further down the list, optionally caches the array with a
 * timestamp, and yields null when the request fails. Each companion method chains onto a raw fetch
 * and maps the article objects to NewsItem instances. Cache keys and the request language depend
 * on the static homeActivity.userID and LocaleHelper.language.
 */
package com.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.utils.NewsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and constants; the state they share is the "Mydata" preferences file
 * plus the static user id and language they read.
 */
public class NewsContentHelper {

    public static final String CATEGORIES_ASSET = "categories.json";
    public static final String CATEGORIES_KEY = "UserCategories";

    /**
     * Builds a new array of three fixed category names on every call, so a caller can modify the
     * result without changing what later calls return.
     */
    public static JSONArray fetchCategories(Context context) {
        JSONArray js = new JSONArray();
        js.put("lifestyle");
        js.put("health");
        js.put("entertainment");
        return js;
    }

    /**
     * Joins the categories in list order, so the same set in a different order gives a different
     * key; for example ["health","lifestyle"] with userID 42 and language "en" gives
     * "health,lifestyle_News_42_en".
     */
    public static String getCategoriesKey(List<String> categories){
        return TextUtils.join(",", categories) + "_News_" + homeActivity.userID + "_" + LocaleHelper.language;
    }

    /**
     * Returns the cached response for these categories unless networkOnly is set; otherwise
     * requests up to limit articles. The request body uses the userId argument, while the cache
     * key is built from homeActivity.userID.
     */
    public static Task<JSONArray> fetchNewsContent(final List<String> categories, final Context context, final Activity activity, final long userId, final int limit, boolean networkOnly, final boolean writeToCache){
        try {
            // All fetch methods share this preferences file, so their cache keys must not collide.
            final SharedPreferences mPrefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            final String cachedNewsKey = getCategoriesKey(categories);

            // A cached string of 10 characters or fewer, such as "[]", is treated as absent and
            // falls through to the network request.
            if(!networkOnly) {
                String assetContent = mPrefs.getString(cachedNewsKey,null);
                if (assetContent != null && assetContent.length() > 10) {

                    try {
                        // If the cached string does not parse, the exception is reported and
                        // execution continues to the network request instead of failing.
                        JSONArray js = new JSONArray(assetContent);
                        return Task.forResult(js);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandler.handleException(e, context);
                    }
                }
            }



            JSONObject jn = new JSONObject();
            try {
                jn.put("user_id", userId);
                jn.put("limit", limit);
                // An empty or null language is sent as "en".
                jn.put("lang", TextUtils.isEmpty(LocaleHelper.language) ? "en" : LocaleHelper.language);
                jn.put("categories", new JSONArray(categories));
                // The local-news preference defaults to true when the user has never set it.
                jn.put("prefer_local", mPrefs.getBoolean("PreferLocalNews", true));
                jn.put("client","astroguru");
            }catch (Exception e) {
                System.out.println("Exception while fetching: " + e);
                return Task.forError(new Exception("Invalid data NewsContentHelper", e));
            }

            // continueWith runs the mapping below whatever the request outcome, so request errors
            // reach the caller as a null result rather than as a faulted task.
            return HttpTasksExecutor.executeAsyncTask("https://www.feedservice.example/news/articles/fetch", JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.POST, jn, false).continueWith(new Continuation<JSONResult, JSONArray>() {
                @Override
                public JSONArray then(final Task<JSONResult> task) throws Exception {

                    // On failure or cancellation the error is reported and the continuation falls
                    // through to return null.
                    if (task.isFaulted() || task.isCancelled()) {
                        System.out.println("Exception while fetching news: " + task.getError());
                        ExceptionHandler.handleException(task.getError(), context);
                        // The random value is 0 to 9 and the toast shows only for 5 to 9, so it
                        // appears for about half of the failures.
                        final int connectErrorPer10 = (int) (Math.random() * 10);
                        if (activity != null && connectErrorPer10 > 4) {
                            // The toast is posted through the activity's UI thread because the
                            // continuation may run on whichever thread completed the request; with
                            // no activity nothing is shown.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        try {
                            // The response is an array whose first element is itself the article
                            // array; only that element is reordered.
                            JSONArray articles = task.getResult().jsonArray.getJSONArray(0);
                            try {
                                if(articles != null) {
                                    //mix articles

                                    List<JSONObject> articleList = NewsUtils.getObjectListFromJSONArray(articles);
                                    Set<Integer> usedPositions = new HashSet<>();

                                    // The loop runs only when there are more than 12 articles and
                                    // never inspects the last 12 positions, so read articles near
                                    // the end stay in place.
                                    for(int i = 0; i < articleList.size() - 12; i++){
                                        // Positions that already received a swapped-in read
                                        // article are skipped so that article is not moved again.
                                        if(usedPositions.contains(i)){ continue;}

                                        // A missing or non-numeric article_id throws here, which
                                        // abandons the reordering but still lets the caching and
                                        // return steps below run.
                                        if(NewsUtils.isRead(Long.parseLong(articleList.get(i).getString("article_id")))) {

                                            try {



                                                // The offset is in [0, size - i - 9], so r lies in
                                                // [i, size - 9]; with 20 articles and i = 3, r is
                                                // between 3 and 11. r can equal i, which leaves the
                                                // article where it is.
                                                int r = i + (int) (Math.random() * (articleList.size() - i - 8));
                                                Collections.swap(articleList, i, r);
                                                usedPositions.add(r);

                                            }catch (Exception e){
                                                ExceptionHandler.handleException(e, context);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Writes the reordered list back into slot 0, leaving any
                                    // other elements of the response untouched.
                                    task.getResult().jsonArray.put(0, new JSONArray(articleList));

                                }

                            }catch (Exception e){
                                ExceptionHandler.handleException(e, context);
                                e.printStackTrace();
                            }
                            // The whole response array is stored, together with a "_Time" entry
                            // holding the write time in milliseconds; commit writes synchronously
                            // on the current thread.
                            if(writeToCache) {
                                SharedPreferences.Editor edit = mPrefs.edit();
                                edit.putString(cachedNewsKey, task.getResult().jsonArray.toString());
                                edit.putLong(cachedNewsKey + "_Time", System.currentTimeMillis());
                                edit.commit();
                            }
                            // Returns the outer array, so callers receive an array of article
                            // arrays.
                            return task.getResult().jsonArray;
                        } catch (Exception e) {
                            ExceptionHandler.handleException(e, context);
                            e.printStackTrace();
                        }

                    }


                    // Reached only after a failed request or an exception while reading the
                    // result.
                    return null;
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            return Task.forError(new Exception("Exception NewsContentHelper", e));
        }
    }

    /**
     * Same as the full overload, with caching of the network result switched on.
     */
    public static Task<List<NewsItem>> fetchNews(final List<String> categories, final int type, final Context context, final Activity activity, final String HASH_KEY, final int limit, boolean networkOnly){
        return fetchNews(categories, type, context, activity, HASH_KEY, limit, networkOnly, true);
    }

    //cache -> true ----- write to disk cache for offline viewing
    public static Task<List<NewsItem>> fetchNews(final List<String> categories, final int type, final Context context, final Activity activity, final String HASH_KEY, final int limit, boolean networkOnly, boolean cache){
        // The user id passed down is the static homeActivity.userID, matching the one used in the
        // cache key.
        return fetchNewsContent(categories, context, activity, homeActivity.userID, limit, networkOnly, cache).continueWithTask(new Continuation<JSONArray, Task<List<NewsItem>>>() {

            @Override
            public Task<List<NewsItem>> then(Task<JSONArray> task) throws Exception {
                // A faulted raw fetch is reported and passed on as the same error.
                if(task.isFaulted()){
                    ExceptionHandler.handleException(task.getError(), context);
                    return Task.forError(task.getError());
                }
                List<NewsItem> list = new ArrayList<>();
                JSONArray ja = task.getResult();
                // These locals are reassigned for every article, so no value carries over from one
                // article to the next.
                String articleID = "", publishDate = "", image = "", title = "", site = "", desc = "", url = "", siteName = "", category = "", author = "", videoUrl = null;
                // Walks every inner array of the response, not only the first one.
                for(int i = 0 ; i < ja.length(); i++){
                    JSONArray topics = ja.getJSONArray(i);
                    for(int j = 0; j < topics.length(); j++) {
                        JSONObject topic = topics.getJSONObject(j);
                        // getString throws when a required field is missing, which ends the
                        // mapping for the whole list and fails the returned task.
                        articleID = topic.getString("article_id");
                        publishDate = topic.getString("publish_date");
                        image = topic.getString("top_image");
                        title = topic.getString("title");
                        site = topic.getString("site");
                        desc = topic.getString("summary");
                        // Falls back to the site value when no site_name is given.
                        siteName = topic.optString("site_name", site);
                        url = topic.getString("url");
                        // Articles without a category are labelled "for_you".
                        category = topic.optString("category", "for_you");
                        author = topic.optString("author", "");
                        // A score of -1 marks an article that has none.
                        Integer score = topic.optInt("score", -1);
                        boolean isTrending = topic.optBoolean("is_trending", false);
                        boolean isLocal = topic.optBoolean("is_local", false);
                        JSONObject emojisNode = topic.optJSONObject("emojis");

                        // A videoUrl shorter than 10 characters is treated as absent; both
                        // branches reset the value, so one article's video never leaks into the
                        // next.
                        if(topic.has("videoUrl")){
                            videoUrl = topic.getString("videoUrl");
                            if(videoUrl != null && videoUrl.length() < 10)
                            {
                                videoUrl = null;
                            }
                        }else{
                            videoUrl = null;
                        }

                        // keywords is required; the cast expects NewsUtils to return an ArrayList.
                        ArrayList<String> keywords = (ArrayList<String>) NewsUtils.getListFromJSONArray(topic.getJSONArray("keywords"));

                        // An author given as the literal string "null" becomes empty; j is the
                        // article's index within its own inner array, and the likes and shares
                        // counts are passed as 0.
                        list.add(new NewsItem(articleID, title, desc, site, image, url, publishDate, type, siteName, category, HASH_KEY, author.equals("null") ? "" : author, j, score, isTrending, keywords, emojisNode, videoUrl, false, isLocal, 0, 0));
                    }
                }
                return Task.forResult(list);
            }
        });
    }








    //Astrology stories
    public static Task<JSONArray> fetchAstrologyContent(final Context context, final Activity activity, final long userId, boolean isNotif, boolean networkOnly, final boolean writeToCache){
        // Same cache-then-network flow as fetchNewsContent, but with a fixed cache key, fixed
        // categories and a fixed limit.
        try {
            final SharedPreferences mPrefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            // The key does not include the user or the language, so one cached copy serves them
            // all.
            final String cachedNewsKey = "astrologyStories";

            if(!networkOnly) {
                String assetContent = mPrefs.getString(cachedNewsKey,null);
                // Here the cached string must be longer than 15 characters to be used.
                if (assetContent != null && assetContent.length() > 15) {

                    try {
                        JSONArray js = new JSONArray(assetContent);
                        return Task.forResult(js);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandler.handleException(e, context);
                    }
                }
            }



            JSONObject jn = new JSONObject();
            try {
                jn.put("user_id", userId);
                // Always asks for 50 articles; there is no limit parameter.
                jn.put("limit", 50);
                // Passes the caller's notification flag through to the service unchanged.
                jn.put("is_notif", isNotif);
                jn.put("lang", TextUtils.isEmpty(LocaleHelper.language) ? "en" : LocaleHelper.language);
                // The category list is fixed for this feed.
                jn.put("categories", new JSONArray(Arrays.asList("astrology", "yoga", "space", "health")));
                jn.put("prefer_local", mPrefs.getBoolean("PreferLocalNews", true));
                jn.put("client","astroguru");
            }catch (Exception e) {
                System.out.println("Exception while fetching: " + e);
                return Task.forError(new Exception("Invalid data NewsContentHelper", e));
            }

            // Uses the astrology endpoint; the response has the same nested shape, with articles
            // in element 0.
            return HttpTasksExecutor.executeAsyncTask("https://www.feedservice.example/news/articles/fetch/astro", JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.POST, jn, false).continueWith(new Continuation<JSONResult, JSONArray>() {
                @Override
                public JSONArray then(final Task<JSONResult> task) throws Exception {

                    if (task.isFaulted() || task.isCancelled()) {
                        System.out.println("Exception while fetching news: " + task.getError());
                        ExceptionHandler.handleException(task.getError(), context);
                        final int connectErrorPer10 = (int) (Math.random() * 10);
                        if (activity != null && connectErrorPer10 > 4) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        try {
                            JSONArray articles = task.getResult().jsonArray.getJSONArray(0);
                            try {
                                if(articles != null) {
                                    //mix articles

                                    List<JSONObject> articleList = NewsUtils.getObjectListFromJSONArray(articles);
                                    Set<Integer> usedPositions = new HashSet<>();

                                    // Same read-article reordering as fetchNewsContent: only with
                                    // more than 12 articles, and never touching the last 12
                                    // positions.
                                    for(int i = 0; i < articleList.size() - 12; i++){
                                        if(usedPositions.contains(i)){ continue;}

                                        if(NewsUtils.isRead(Long.parseLong(articleList.get(i).getString("article_id")))) {

                                            try {



                                                // r lies in [i, size - 9]; with 30 articles and i =
                                                // 0, r is between 0 and 21.
                                                int r = i + (int) (Math.random() * (articleList.size() - i - 8));
                                                Collections.swap(articleList, i, r);
                                                usedPositions.add(r);

                                            }catch (Exception e){
                                                ExceptionHandler.handleException(e, context);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Only slot 0 is replaced with the reordered list.
                                    task.getResult().jsonArray.put(0, new JSONArray(articleList));

                                }

                            }catch (Exception e){
                                ExceptionHandler.handleException(e, context);
                                e.printStackTrace();
                            }
                            // Cached under "astrologyStories", with a timestamp under
                            // "astrologyStories_Time".
                            if(writeToCache) {
                                SharedPreferences.Editor edit = mPrefs.edit();
                                edit.putString(cachedNewsKey, task.getResult().jsonArray.toString());
                                edit.putLong(cachedNewsKey + "_Time", System.currentTimeMillis());
                                edit.commit();
                            }
                            return task.getResult().jsonArray;
                        } catch (Exception e) {
                            ExceptionHandler.handleException(e, context);
                            e.printStackTrace();
                        }

                    }


                    return null;
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            return Task.forError(new Exception("Exception NewsContentHelper", e));
        }
    }

    /**
     * Maps the astrology response into NewsItem objects; a faulted fetch is reported and passed on
     * as the same error.
     */
    public static Task<List<NewsItem>> fetchAstrologyContentItems(final Context context, final Activity activity, final long userId, boolean isNotif, boolean networkOnly, final boolean writeToCache){
        return fetchAstrologyContent(context, activity, userId, isNotif, networkOnly, writeToCache).continueWithTask(new Continuation<JSONArray, Task<List<NewsItem>>>() {

            @Override
            public Task<List<NewsItem>> then(Task<JSONArray> task) throws Exception {
                if(task.isFaulted()){
                    ExceptionHandler.handleException(task.getError(), context);
                    return Task.forError(task.getError());
                }
                List<NewsItem> list = new ArrayList<>();
                JSONArray ja = task.getResult();
                String articleID = "", publishDate = "", image = "", title = "", site = "", desc = "", url = "", siteName = "", category = "", author = "", videoUrl = null;
                for(int i = 0 ; i < ja.length(); i++){
                    JSONArray topics = ja.getJSONArray(i);
                    for(int j = 0; j < topics.length(); j++) {
                        JSONObject topic = topics.getJSONObject(j);
                        articleID = topic.getString("article_id");
                        publishDate = topic.getString("publish_date");
                        image = topic.getString("top_image");
                        title = topic.getString("title");
                        site = topic.getString("site");
                        desc = topic.getString("summary");
                        siteName = topic.optString("site_name", site);
                        url = topic.getString("url");
                        category = topic.optString("category", "for_you");
                        author = topic.optString("author", "");
                        Integer score = topic.optInt("score", -1);
                        // Likes and shares default to -1 when absent, unlike fetchNews, which
                        // always passes 0.
                        Integer likes_count = topic.optInt("likes_count", -1);
                        Integer shares_count = topic.optInt("shares_count", -1);
                        boolean isTrending = topic.optBoolean("is_trending", false);
                        boolean isLocal = topic.optBoolean("is_local", false);
                        JSONObject emojisNode = topic.optJSONObject("emojis");

                        // Short video URLs are dropped, as in fetchNews.
                        if(topic.has("videoUrl")){
                            videoUrl = topic.getString("videoUrl");
                            if(videoUrl != null && videoUrl.length() < 10)
                            {
                                videoUrl = null;
                            }
                        }else{
                            videoUrl = null;
                        }

                        ArrayList<String> keywords = (ArrayList<String>) NewsUtils.getListFromJSONArray(topic.getJSONArray("keywords"));

                        // Every item gets type 1009 and the hash key "astrologyStories" instead of
                        // caller-supplied values.
                        list.add(new NewsItem(articleID, title, desc, site, image, url, publishDate, 1009, siteName, category, "astrologyStories", author.equals("null") ? "" : author, j, score, isTrending, keywords, emojisNode, videoUrl, false, isLocal, likes_count, shares_count));
                    }
                }
                return Task.forResult(list);
            }
        });
    }

    /**
     * Cache-then-network fetch of articles from a single site; unlike the other feeds, the
     * response array is the article list itself.
     */
    public static Task<JSONArray> fetchNewsForSite(final String site, final Context context, final Activity activity, final long userId, final int limit, boolean networkOnly, final boolean writeToCache){
        try {
            final SharedPreferences mPrefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            // One cache entry is kept per site value.
            final String cachedNewsKey = "NewsBySiteKey_" + site;

            if(!networkOnly) {
                String assetContent = mPrefs.getString(cachedNewsKey,null);
                // As in fetchNewsContent, a cached string of 10 characters or fewer is ignored.
                if (assetContent != null && assetContent.length() > 10) {

                    try {
                        JSONArray js = new JSONArray(assetContent);
                        return Task.forResult(js);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandler.handleException(e, context);
                    }
                }
            }



            JSONObject jn = new JSONObject();
            try {
                jn.put("user_id", userId);
                jn.put("limit", limit);
                jn.put("lang", TextUtils.isEmpty(LocaleHelper.language) ? "en" : LocaleHelper.language);
                // The request names the site and sends neither categories nor the local-news
                // preference.
                jn.put("site", site);
                jn.put("client","astroguru");
            }catch (Exception e) {
                System.out.println("Exception while fetching: " + e);
                return Task.forError(new Exception("Invalid data NewsContentHelper", e));
            }

            return HttpTasksExecutor.executeAsyncTask("https://www.feedservice.example/news/articles/fetchbysite", JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.POST, jn, false).continueWith(new Continuation<JSONResult, JSONArray>() {
                @Override
                public JSONArray then(final Task<JSONResult> task) throws Exception {

                    if (task.isFaulted() || task.isCancelled()) {
                        System.out.println("Exception while fetching news: " + task.getError());
                        ExceptionHandler.handleException(task.getError(), context);
                        final int connectErrorPer10 = (int) (Math.random() * 10);
                        if (activity != null && connectErrorPer10 > 4) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        try {
                            // The whole response array is the article list here, so it is
                            // reordered directly.
                            JSONArray articles = task.getResult().jsonArray;
                            try {
                                if(articles != null) {
                                    //mix articles

                                    List<JSONObject> articleList = NewsUtils.getObjectListFromJSONArray(articles);
                                    Set<Integer> usedPositions = new HashSet<>();

                                    // The same reordering rule applies: it runs only with more
                                    // than 12 articles and leaves the last 12 in place.
                                    for(int i = 0; i < articleList.size() - 12; i++){
                                        if(usedPositions.contains(i)){ continue;}

                                        if(NewsUtils.isRead(Long.parseLong(articleList.get(i).getString("article_id")))) {

                                            try {



                                                // r lies in [i, size - 9]; with 15 articles and i =
                                                // 2, r is between 2 and 6.
                                                int r = i + (int) (Math.random() * (articleList.size() - i - 8));
                                                Collections.swap(articleList, i, r);
                                                usedPositions.add(r);

                                            }catch (Exception e){
                                                ExceptionHandler.handleException(e, context);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The reordered list replaces the result's jsonArray field, so
                                    // the caching and return steps below use the new order.
                                    task.getResult().jsonArray = new JSONArray(articleList);

                                }

                            }catch (Exception e){
                                ExceptionHandler.handleException(e, context);
                                e.printStackTrace();
                            }
                            // Cached under "NewsBySiteKey_" plus the site, with a matching "_Time"
                            // entry.
                            if(writeToCache) {
                                SharedPreferences.Editor edit = mPrefs.edit();
                                edit.putString(cachedNewsKey, task.getResult().jsonArray.toString());
                                edit.putLong(cachedNewsKey + "_Time", System.currentTimeMillis());
                                edit.commit();
                            }
                            // Returns a flat array of article objects.
                            return task.getResult().jsonArray;
                        } catch (Exception e) {
                            ExceptionHandler.handleException(e, context);
                            e.printStackTrace();
                        }

                    }


                    // Reached only after a failed request or an exception while reading the
                    // result.
                    return null;
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            return Task.forError(new Exception("Exception NewsContentHelper", e));
        }
    }

    /**
     * Maps a site feed into NewsItem objects; site and siteName come from the parameters, not from
     * each article.
     */
    public static Task<List<NewsItem>> fetchNewsItemsBySite(final String site, final String siteName, final int type, final Context context, final Activity activity, final String HASH_KEY, final int limit, boolean networkOnly, boolean cache){
        return fetchNewsForSite(site, context, activity, homeActivity.userID, limit, networkOnly, cache).continueWithTask(new Continuation<JSONArray, Task<List<NewsItem>>>() {

            @Override
            public Task<List<NewsItem>> then(Task<JSONArray> task) throws Exception {
                // A faulted fetch is reported and passed on as the same error.
                if(task.isFaulted()){
                    ExceptionHandler.handleException(task.getError(), context);
                    return Task.forError(task.getError());
                }
                List<NewsItem> list = new ArrayList<>();
                JSONArray ja = task.getResult();
                // No site or siteName locals are declared because those values come from the
                // parameters.
                String articleID = "", publishDate = "", image = "", title = "", desc = "", url = "", category = "", author = "", videoUrl = null;
                for(int i = 0 ; i < ja.length(); i++){
                    // Each article is mapped inside its own try, so an article with a missing or
                    // malformed field is reported and skipped while the rest are still returned.
                    try {
                        JSONObject topic = ja.getJSONObject(i);
                        articleID = topic.getString("article_id");
                        publishDate = topic.getString("publish_date");
                        image = topic.getString("top_image");
                        title = topic.getString("title");
                        desc = topic.getString("summary");
                        url = topic.getString("url");
                        category = topic.optString("category", "for_you");
                        author = topic.optString("author", "");
                        Integer score = topic.optInt("score", -1);
                        boolean isTrending = topic.optBoolean("is_trending", false);
                        JSONObject emojisNode = topic.optJSONObject("emojis");
                        boolean isLocal = topic.optBoolean("is_local", false);
                        // likes_count and shares_count are required here; an article without them
                        // is skipped.
                        Integer likes_count = topic.getInt("likes_count");
                        Integer shares_count = topic.getInt("shares_count");

                        // Video URLs shorter than 10 characters are dropped, and the value is
                        // reset for each article.
                        if (topic.has("videoUrl")) {
                            videoUrl = topic.getString("videoUrl");
                            if (videoUrl != null && videoUrl.length() < 10) {
                                videoUrl = null;
                            }
                        }else {
                            videoUrl = null;
                        }

                        ArrayList<String> keywords = (ArrayList<String>) NewsUtils.getListFromJSONArray(topic.getJSONArray("keywords"));

                        // The position passed is the article's index in the response, so skipped
                        // articles leave gaps in the numbering.
                        list.add(new NewsItem(articleID, title, desc, site, image, url, publishDate, type, siteName, category, HASH_KEY, author.equals("null") ? "" : author, i, score, isTrending, keywords, emojisNode, videoUrl, false, isLocal, likes_count, shares_count));
                    } catch (Exception e){
                        e.printStackTrace();
                        ExceptionHandler.handleException(e, context);
                    }
                }
                return Task.forResult(list);
            }
        });
    }


}
