/*
 * Static helpers for a news feed: a capped in-memory record of read article ids mirrored to
 * preferences, article timestamp parsing and relative-age labels, a per-user likes list kept in
 * preferences and posted to a server, sharing, placeholder images, Base64 object serialization,
 * and user registration. Read ids live in one static queue of 300 that initQueue fills from the
 * READ_ARTICLES preference when it is empty, and that addItem appends to and writes back; both do
 * their work on new threads. Likes are stored under a key built from the userID preference, which
 * initialise writes after a successful registration call. likesOnClick sends the user id from the
 * static field that initialise sets at the same moment.
 */
package com.news.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.ShareUtils;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.RemoteImageView;
import com.news.tagging.TaggingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsUtils {

    /**
     * Holds at most 300 ids; once it is full, each new add drops the oldest. addItem, initQueue
     * and isRead all share it.
     */
    private static LimitedSizeQueue<Long> readArticleIds = new LimitedSizeQueue<Long>(300);
    private static SimpleDateFormat dateFormat;

    static {
        try {
            // The X letter parses an ISO 8601 offset such as Z or +05:30. If the constructor
            // rejects the pattern, the fallback pattern is used instead: it stops at the
            // milliseconds, parse ignores the trailing offset text, and the time is read as UTC.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        } catch(Exception e) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            e.printStackTrace();
        }
    }

    /**
     * Built when used, from the userID stored in the given "Mydata" preferences.
     */
    public static String userLikesKey(SharedPreferences prefs) {
        // With no stored userID, the default -1 gives "USER_LIKES_-1", so likes saved before
        // registration sit under a different key than likes saved after it.
        return "USER_LIKES_" + prefs.getLong("userID", -1);
    }

    /**
     * Works off the calling thread. A non-numeric id throws NumberFormatException inside the
     * thread and is reported, and an id already in the queue writes nothing. Any other id is
     * appended, evicting the oldest past 300, and then the whole queue is rewritten to
     * READ_ARTICLES as a JSON array of numbers.
     */
    public static void addItem(final String articleId, final SharedPreferences prefs, final Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long longArticleid = Long.parseLong(articleId);
                        if (!readArticleIds.contains(longArticleid)) {
                            readArticleIds.add(longArticleid);
                            JSONArray ja = new JSONArray(readArticleIds);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("READ_ARTICLES", ja.toString());
                            editor.commit();
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e, context);
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            // Only a failure to create or start the thread reaches here; errors inside run() are
            // handled within it.
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }
    }

    // Method to get date/time of news
    public static Date getCreatedDateTime(String dateTime, Context context) {
        Date date = null;
        try {
            // Returns null when the text does not match the pattern. Only ParseException is
            // caught, so a null string is not handled here.
            date = dateFormat.parse(dateTime);
        } catch (ParseException e) {
            ExceptionHandler.handleException(e, context);
        }
        return date;
    }

    /**
     * Builds a short age label from the article time to now, in whole minutes, hours or days,
     * truncated. For example, 45 minutes gives "45m", 90 minutes gives "1h" and 3000 minutes gives
     * "2d". An article time at or after now gives "15m".
     */
    public static String getDeltaTimeFromNow(String startDate, Context context, boolean showNowsCondition, int index) {
        String deltaTime = null;
        try {
            Date date = new Date();
            Date articleDate = getCreatedDateTime(startDate, context);

            long deltaMillis = (date.getTime() - articleDate.getTime());
            if (deltaMillis > 0) {
                long minutesCount = TimeUnit.MINUTES.convert(deltaMillis, TimeUnit.MILLISECONDS);
                if (minutesCount < 60)
                    deltaTime = minutesCount +"m";
                else if (minutesCount < 24*60) {
                    // From 60 to 359 minutes the localized now string replaces the hour count, but
                    // only when the caller asks for it and the item's index is 0 to 24. For
                    // example, 200 minutes at index 3 gives now, while at index 30 it gives "3h".
                    if (minutesCount < 6*60 && showNowsCondition && index < 25)
                        deltaTime = context.getString(R.string.now_str);
                    else
                        deltaTime = (minutesCount/60) +"h";
                } else {
                    deltaTime = (minutesCount/(24*60)) +"d";
                }
            } else {
                deltaTime = "15m";
            }

        } catch(Exception e) {
            ExceptionHandler.handleException(e, context, false);
            e.printStackTrace();
            // Reached when, for example, the date text fails to parse: getCreatedDateTime then
            // returns null and getTime() throws. The label becomes a random whole hour count from
            // 0 to 14.
            int randomHH = (int)(Math.random() * 15);
            deltaTime = randomHH +"h";
        }

        return deltaTime;
    }

    /**
     * org.json getString turns numbers and booleans into their text, so an array like [12, "a"]
     * yields "12" and "a". A null array yields an empty list.
     */
    public static List<String> getListFromJSONArray(JSONArray jArray) throws JSONException {
        List<String> usableList = new ArrayList<String>();
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                usableList.add((String) jArray.getString(i));
            }
        }

        return usableList;
    }

    public static List<JSONObject> getObjectListFromJSONArray(JSONArray jArray) throws JSONException {
        List<JSONObject> usableList = new ArrayList<JSONObject>();
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                usableList.add(jArray.getJSONObject(i));
            }
        }

        return usableList;
    }

    /**
     * Uses the same conversion as getListFromJSONArray, but duplicates collapse and the set's
     * iteration order is not the array order.
     */
    public static Set<String> getSetFromJSONArray(JSONArray jArray) throws JSONException {
        Set<String> usableSet = new HashSet<String>();
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                usableSet.add((String) jArray.getString(i));
            }
        }

        return usableSet;
    }

    /**
     * Never returns null. With nothing stored under the user's likes key it returns an empty
     * array, and stored text that is not a JSON array throws JSONException.
     */
    public static JSONArray getLikesJSONArray(SharedPreferences sharedPrefs) throws JSONException {
        JSONArray ja = null;
        String likesSetStr = sharedPrefs.getString(userLikesKey(sharedPrefs), null);
        if (likesSetStr != null) {
            ja = new JSONArray(likesSetStr);
        } else
            ja = new JSONArray();
        return ja;
    }

    /**
     * Loads stored ids on a new thread, and only while the queue is still empty, so a later call
     * does not add them twice. Going through a Set drops duplicate entries. The ids are added in
     * the set's iteration order, which decides which ones the 300 cap evicts first.
     */
    public static void initQueue(final SharedPreferences prefs, final Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (readArticleIds.size() == 0) {
                            String readArtsString = prefs.getString("READ_ARTICLES", null);
                            if (readArtsString != null) {
                                JSONArray jArray = new JSONArray(readArtsString);
                                Set<String> itemsSet = getSetFromJSONArray(jArray);
                                for (String item : itemsSet) {
                                    long idValue = -1;
                                    try {
                                        // A non-numeric entry is reported and skipped, so the rest
                                        // of the stored ids still load.
                                        idValue = Long.parseLong(item);
                                        readArticleIds.add(idValue);
                                    } catch (NumberFormatException e) {
                                        ExceptionHandler.handleException(e, context);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e, context);
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }
    }

    /**
     * Checks only the in-memory queue, so ids stored in preferences count only after initQueue's
     * thread has loaded them.
     */
    public static boolean isRead(Long id) {
        return readArticleIds.contains(id);
    }

    /**
     * Sizes the buffer from available() and fills it with one read() call. It then decodes the
     * bytes as UTF-8 and parses them as a single JSON object.
     */
    public static JSONObject loadJSONFromAsset(Context context, String filename) throws IOException, JSONException {
        InputStream is = context.getAssets().open(filename);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json = new String(buffer, "UTF-8");
        return new JSONObject(json);
    }

    public static Drawable getPlaceholderDrawable(String defaultDrawableSeed, Context context) {
        Drawable defaultDrawable = null;

        try {
            // Maps the seed to one of placeholder_0 to placeholder_14, so the same seed always
            // gets the same image. The remainder keeps the hash's sign, so a hash of -17 gives -2,
            // and abs turns that into 2.
            int defaultDrawableNumber = defaultDrawableSeed.hashCode() % 15;
            defaultDrawableNumber = Math.abs(defaultDrawableNumber);

            String placeHolderStr = "placeholder_" + defaultDrawableNumber;
            // getIdentifier returns 0 when no such drawable exists, and getDrawable(0) then throws
            // NotFoundException, which is handled below.
            int defaultImageId = context.getResources().getIdentifier(placeHolderStr, "drawable", context.getPackageName());

            try {
                defaultDrawable = context.getResources().getDrawable(defaultImageId);
            } catch (Resources.NotFoundException e) {
                ExceptionHandler.handleException(new Exception("DrawableExceptionDailyUtils", e), context);
                e.printStackTrace();
            }
        } catch(Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }

        // Covers any failure above, including a null seed, with a fixed drawable drawn at alpha
        // 180 of 255.
        if (defaultDrawable == null) {
            defaultDrawable = context.getResources().getDrawable(R.drawable.cast_ic_mini_controller_play);
            defaultDrawable.setAlpha(180);
        }
        return defaultDrawable;
    }
    public static int getPixels(int dps, Resources res) {
        // Converts density-independent pixels to pixels and truncates. For example, 10 dp at
        // density 1.5 gives 15, and 3 dp at 1.5 gives 4 (4.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, res.getDisplayMetrics());
    }

    // Read the object from Base64 string.
    public static Object decodeObject(String str) throws IOException, ClassNotFoundException {
        // Reverses encodeObject: the Base64 text, line breaks included, decodes to Java
        // serialization bytes that readObject rebuilds. The object's class must be loadable, or
        // ClassNotFoundException is thrown.
        byte data[] = Base64.decode(str, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object obj = ois.readObject();
        ois.close();
        bais.close();
        return obj;
    }

    // Write the object to a Base64 string.
    public static String encodeObject(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // Throws NotSerializableException when the object's class is not Serializable.
        oos.writeObject(obj);
        // Pushes the stream's buffered block data into baos before its bytes are taken; without
        // this the encoded string could be cut short.
        oos.flush();
        // Base64.DEFAULT wraps lines, so the string may contain newlines; decodeObject accepts
        // them.
        String str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        oos.close();
        baos.close();
        return str;
    }

    /**
     * Toggles the article in the user's stored likes. On the calling thread it decides between add
     * and remove and updates the button when a view is given. On a new thread it then saves the
     * array, posts the like change and broadcasts UPDATE_BOOKMARKS. The like tag is sent only on
     * add, and only when likesView is non-null.
     */
    public static void likesOnClick(final String articleId, final View likesView, final List<String> categories, final SharedPreferences sharedPrefs, final Context context) {
        // The request uses the user id from the static field that initialise sets, while the
        // storage key comes from the userID preference; initialise writes the same value to both.
        final long userId = homeActivity.userID;
        final JSONObject likesObj = new JSONObject();
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            likesObj.put("user_id", userId);
            likesObj.put("article_id", articleId);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler.handleException(e, context);
        }
        try {
            JSONArray ja = getLikesJSONArray(sharedPrefs);
            if (ja == null)
                ja = new JSONArray();
            // With no likes stored the article is simply added, and this branch leaves "remove"
            // out of the request body.
            if (ja.length() == 0) {
                ja = ja.put(articleId);
                if (likesView != null) {
                    setLikesButton(likesView, true, context);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TaggingUtils.addTag(sharedPrefs, articleId, categories, "like", context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                List<String> likes = getListFromJSONArray(ja);
                // List.remove(Object) drops only the first match, so an id stored twice would stay
                // liked after one toggle.
                if (likes.contains(articleId)) {
                    likes.remove(articleId);
                    if (likesView != null)
                        setLikesButton(likesView, false, context);
                    ja = new JSONArray(likes);
                    likesObj.put("remove", true);
                } else {
                    ja.put(articleId);
                    likesObj.put("remove", false);
                    if (likesView != null) {
                        setLikesButton(likesView, true, context);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TaggingUtils.addTag(sharedPrefs, articleId, categories, "like", context);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
            // The thread below needs an effectively final reference, because ja is reassigned
            // above.
            final JSONArray finalJSONArray = ja;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stored likes change only when this commit runs on the background thread,
                    // so a read right after likesOnClick returns may still see the old array.
                    editor.putString(userLikesKey(sharedPrefs), finalJSONArray.toString());
                    editor.commit();

                    // call post method for the API to save the likes
                    HttpTasksExecutor.executeAsyncTask("https://www.newsapp.example/likes/update/article",
                            JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, likesObj, false);
                    // Sent after the synchronous commit, so receivers that reload likes see the
                    // new array.
                    Intent intent = new Intent("UPDATE_BOOKMARKS");
                    context.sendBroadcast(intent);
                }
            }).start();
        } catch(Exception e) {
            ExceptionHandler.handleException(e, context);
        }
    }

    public static void setLikesButton(View likesButton, boolean setMark, final Context context) {
        // likesOnClick calls this before the likes are saved, so the button shows the new state
        // first.
        if (setMark)
            likesButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookmark_on));
        else
            likesButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookmark_off));
    }

    public static void shareUrl(String title, String articleId, Context context) {
        // Shares without an image, using the deep-link variant.
        shareUrl(title, null, articleId, context);
    }

    public static void shareUrl(String title, RemoteImageView imageView, String articleId, Context context) {
        try {
            String shareTitle = context.getResources().getString(R.string.share_prefix) + " ";
            shareTitle = shareTitle.concat(title);
            // concat throws NullPointerException for a null title or id, which is caught below.
            String deepLinkUrl = "http://www.newsapp.example/newsArticle?id=".concat(articleId);

            Intent chooserIntent = null;
            if (imageView == null)
                chooserIntent = Intent.createChooser(ShareUtils.getShareIntent(shareTitle, deepLinkUrl, context), context.getString(R.string.share_title_summary));
            else
                chooserIntent = Intent.createChooser(ShareUtils.getShareIntent(shareTitle, articleId, imageView, context), context.getString(R.string.share_title_summary));
            // Needed because the context may not be an Activity, and Android requires a new task
            // to start an activity from a non-Activity context.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);

            // Counts the share as soon as the chooser has been started, whether or not the user
            // completes it.
            ShareUtils.updateSharesData(articleId, context);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }
    }

    public static Task<JSONObject> initialise(Activity activity){
        // Passes null data, which appears only in the failure message.
        return initialise( activity,null, -1);
    }

   /**
    * Sends a registration request built from locale and device details. On success it stores the
    * returned user_id in the static field and in the "Mydata" userID preference, then resolves
    * with the response object. Every other outcome gives a failed task: a network error, a
    * response without a usable user_id, or an exception while building the request.
    */
   public static Task<JSONObject> initialise(final Activity activity, JSONObject data, long time){
       try {

           final SharedPreferences.Editor editor = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE).edit();
       String country = LocaleHelper.getCountry(activity.getApplicationContext());

       String language = LocaleHelper.language;

       String deviceId = Settings.Secure.getString(activity.getContentResolver(),
               Settings.Secure.ANDROID_ID);

       String manufacturer = Build.MANUFACTURER;
       String model = Build.MODEL;
       // Model first, then a space and a comma, then the manufacturer: model M and maker F give "M
       // ,F".
       final String deviceName = model + " ," + manufacturer;

           JSONObject user = new JSONObject();
           JSONObject userData = new JSONObject();
           // The body has the shape {"user": {...}}, with countries as a one-element array.
           userData.put("countries",new JSONArray(Arrays.asList(country)));
           userData.put("username","default");
           userData.put("language", language);
           userData.put("device_id", deviceId);
           userData.put("device_name", deviceName);
           userData.put("client", "astroguru");

           user.put("user",userData);
           return HttpTasksExecutor.executeAsyncTask("https://www.newsapp.example/users/addUser",
                   JSONResult.ResultType.OBJECT, activity, HttpTasksExecutor.Method.POST, user, false).continueWithTask(new Continuation<JSONResult, Task<JSONObject>>() {
               @Override
               public Task<JSONObject> then(Task<JSONResult> task) throws Exception {

                           try {
                               if(task.getError()!=null){
                                   // The toast is posted to the UI thread because the continuation
                                   // may run on whichever thread finished the request.
                                   activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           Toast.makeText(activity,activity.getString(R.string.unable_to_connect_net),Toast.LENGTH_SHORT).show();

                                       }
                                   });
                                   ExceptionHandler.handleException(task.getError(), activity);
                                   task.getError().printStackTrace();
                                   // Passes the original error on, so callers see the network
                                   // failure rather than the generic failure at the end.
                                   return Task.forError(task.getError());

                               }
                               JSONResult jsonResult = task.getResult();
                               if (jsonResult.jsonObject != null && jsonResult.jsonObject.has("user_id")) {
                                   if(jsonResult.jsonObject.getString("user_id")!=null){
                                       // A user_id that is not a whole number throws here, is
                                       // reported below, and ends in the UnhandledScenarioAddUser
                                       // failure.
                                       homeActivity.userID = Long.parseLong(jsonResult.jsonObject.getString("user_id"));
                                       // Saved under the key userLikesKey reads, so later likes
                                       // are stored per this user.
                                       editor.putLong("userID", homeActivity.userID);
                                       editor.commit();
                                       System.out.println("POSTOutput: " + jsonResult.jsonObject.getString("user_id"));
                                       return Task.forResult(jsonResult.jsonObject);
                                   }
                               }
                           } catch (Exception e) {
                               e.printStackTrace();
                               ExceptionHandler.handleException(e, activity.getApplicationContext());
                           }
                   // Reached when the response has no user_id or an exception occurred above.
                   return Task.forError(new Exception("UnhandledScenarioAddUser"));
               }
           });
       }
       catch(Exception e){
           e.printStackTrace();
           ExceptionHandler.handleException(e, activity.getApplication());
           // Only synchronous failures while building or sending the request land here.
           return Task.forError(new Exception("Failed to add user: " + data));
       }
    }
}
