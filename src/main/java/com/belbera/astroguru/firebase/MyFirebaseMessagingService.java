/*
 * Receives push messages and may turn a data payload into a news notification. handleNewsMessage
 * checks several gates in order: news notifications enabled in the "Mydata" prefs, NewsAlarm's
 * valid time window, a random drop, an unread article id and a language matching the app's. When
 * all pass, it downloads the image in the background. If the article is still unread after the
 * download, it records the article through NewsUtils and triggers the notification.
 */
package com.belbera.astroguru.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.alarms.NewsAlarm;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.news.NewsItem;
import com.news.utils.NewsUtils;

import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void handleNewsMessage(final Map<String, String> data) throws Exception {

        final SharedPreferences prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        // The default of true means notifications stay on until the preference is explicitly set
        // to false.
        if(!prefs.getBoolean("NewsNotificationEnabled", true))
        {
            return;
        }
        // The queue is set up before any isRead check below relies on it.
        NewsUtils.initQueue(prefs, getApplicationContext());
        if(!NewsAlarm.isValidTime())
        {
            return;
        }
        Thread.sleep(50);

        // Math.random()*10 lies in [0, 10), so values above 6 return early and roughly 40% of
        // messages are dropped; a draw of 0.7 gives 7 and is skipped.
        if(Math.random() * 10 > 6)
        {
            return;
        }
        // A missing "articleID" yields null, and Long.valueOf then throws NumberFormatException;
        // the same happens for non-numeric text, which onMessageReceived catches.
        final String articleId = data.get("articleID");

        // The "title" value is held in link and becomes the notification title.
        final String link = data.get("title");
        final String imageUrl = data.get("image");
        final String publisherUrl = data.get("site");
        final String articleUrl = data.get("url");

        // Messages without a "lang" key are treated as English.
        String locale = "en";
        if(data.containsKey("lang")){
            locale = data.get("lang");
        }

        // Runs before LocaleHelper.language is compared, ignoring case, with the message locale.
        LocaleHelper.onCreate(getApplicationContext());

        if(!NewsUtils.isRead(Long.valueOf(articleId)) &&
                LocaleHelper.language.equalsIgnoreCase(locale))
        {
            final NewsItem newsItem = new NewsItem();
            newsItem.id = articleId;
            newsItem.articleUrl = articleUrl;
            newsItem.title = link;
            newsItem.imageUrl = imageUrl;
            newsItem.publisher = publisherUrl;
            newsItem.publisherName = publisherUrl;

            // A missing or malformed image URL throws here, which stops the message before any
            // download.
            URL url = new URL(imageUrl);

            // onSuccess runs only if the download succeeds. Errors thrown inside this continuation
            // are captured in the returned task, so the try/catch in onMessageReceived never sees
            // them.
            HttpTasksExecutor.downloadImage(url, getApplicationContext()).onSuccess(new Continuation<Bitmap, Object>() {
                @Override
                public Object then(Task<Bitmap> task) throws Exception {
                    // check if news was marked as read before this media was downloaded
                    if(NewsUtils.isRead(Long.valueOf(articleId)))
                    {
                        return null;
                    }
                    // The article is recorded before the notification fires.
                    NewsUtils.addItem(articleId, prefs, getApplicationContext());
                    Thread.sleep(50);
                    NewsAlarm.triggerNotification(newsItem, task.getResult(), getApplicationContext());
                    return null;
                }
            });
        }
        // This is also logged when the article was skipped as read or in another language, but not
        // after the earlier returns.
        Log.d("MyFirebaseMsgService", "Short lived task is done.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            try {
                handleNewsMessage(remoteMessage.getData());
            }catch (Exception e){
                // The exception is reported with the Application and printed instead of escaping
                // the service.
                ExceptionHandler.handleException(e, getApplication());
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
