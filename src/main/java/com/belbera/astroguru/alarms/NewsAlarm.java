package com.belbera.astroguru.alarms;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.NewsContentActivity;
import com.news.NewsContentHelper;
import com.news.NewsItem;
import com.news.utils.NewsUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Picks one news or astrology item and posts it as a notification. It is run both as a broadcast
 * receiver and from ShowNewsNotificationJob.
 */
public class NewsAlarm extends BroadcastReceiver {
    static String newsGroupKey = "com.world.news..NEWS_NOTIFICATION";

    /**
     * Allowed hours are 00:00 to 01:59 and 09:00 to 23:59 local time, so hours 2 through 8 are
     * skipped.
     */
    public static boolean isValidTime() {
        Calendar today = Calendar.getInstance();
        int hoursOfDay = today.get(Calendar.HOUR_OF_DAY);
        return hoursOfDay <= 1 || hoursOfDay >= 9;
    }

    /**
     * Synchronized on the class so that overlapping alarm and job runs do not read and update the
     * shared preferences queue at the same time.
     */
    public synchronized static void runNotification(final Context context) {

        try {
            GAEventTracker gaEventTracker = new GAEventTracker();
            gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "AlarmReceivedNew");
        } catch (Exception e2) {

        }

        // Past the time check, about 40% of runs go on. The 0.6 threshold sets that rate.
        if (!isValidTime() || Math.random() > 0.6) {
            return;
        }


        SharedPreferences prefs = null;
        try {
            LocaleHelper.updateContext(context);
            LocaleHelper.onCreate(context);

            // If this block throws, prefs stays null and the later prefs.getInt call throws. The
            // outer catch then handles that.
            prefs = context.getSharedPreferences("Mydata", 0);
            homeActivity.userID = prefs.getLong("userID", -1);
            NewsUtils.initQueue(prefs, context);
            // A short pause after initQueue, before the read-state checks below use the queue.
            Thread.sleep(50);
        } catch (Exception e3) {
            ExceptionHandler.handleException(new Exception("NotificationsException", e3), context);
            e3.printStackTrace();
        }

        try {
            if (homeActivity.userID == -1) {
                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "UserIDNotSetNew");
            }

            List<String> languageNotSupportLanguageNews = Arrays.asList("en", "hi", "ta");

            // For these languages, roughly 70% of runs take the astrology branch and return early.
            // The rest fall through to the general news path.
            if (languageNotSupportLanguageNews.contains(LocaleHelper.language) && Math.random() > 0.3) {
                final SharedPreferences finalPrefs = prefs;
                NewsContentHelper.fetchAstrologyContentItems(context, null, homeActivity.userID, true, true, false).onSuccess(new Continuation<List<NewsItem>, Object>() {
                    @Override
                    public Object then(Task<List<NewsItem>> task) throws Exception {
                        if (task.getResult() == null) {
                            return null;
                        }

                        // Shuffling means each run tries a random unread item first instead of
                        // always the same one.
                        Collections.shuffle(task.getResult());

                        for (final NewsItem item : task.getResult()) {
                            // Only the first unread item is used. Returning after its image
                            // download starts ends the loop, so at most one notification is
                            // queued.
                            if (!NewsUtils.isRead(Long.parseLong(item.id))) {
                                final Task<Bitmap> downloadImage = HttpTasksExecutor.downloadImage(new URL(item.imageUrl), context);


                                // continueWith runs even when the download fails. getResult is
                                // then null and triggerNotification falls back to the bundled
                                // image.
                                downloadImage.continueWith(new Continuation<Bitmap, Object>() {
                                    @Override
                                    public Object then(Task<Bitmap> task) throws Exception {
                                        try {
                                            GAEventTracker gaEventTracker = new GAEventTracker();
                                            gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "ImageDownloadedNew");
                                        } catch (Exception e2) {

                                        }

                                        try {
                                            GAEventTracker gaEventTracker = new GAEventTracker();
                                            gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "NotificationsEnabledNew");
                                        } catch (Exception e2) {

                                        }

                                        try {

                                            // Read-state is checked again because another run may
                                            // have shown this item while the image was
                                            // downloading.
                                            if (NewsUtils.isRead(Long.valueOf(item.id))) {
                                                return null;
                                            }
                                            if(!item.category.contains("astro")) {
                                                return null;
                                            }
                                            // The item is marked read before it is shown, so a
                                            // failure while notifying does not bring it back next
                                            // time.
                                            NewsUtils.addItem(item.id, finalPrefs, context);
                                            Thread.sleep(50L);
                                            Bitmap bitmap;

                                            bitmap = task.getResult();
                                            triggerNotification(item, bitmap, context);
                                        } catch (Exception e) {
                                            try {
                                                ExceptionHandler.handleException(e, context);
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                                ExceptionHandler.handleException(new Exception("NotificationsException", e2), context);

                                            }
                                        }
                                        // This runs even when the early returns above are skipped
                                        // by an exception, so PrevNotificationId records the last
                                        // item tried.
                                        if (finalPrefs != null) {
                                            SharedPreferences.Editor editor = finalPrefs.edit();
                                            editor.putString("PrevNotificationId", item.id);
                                            editor.commit();
                                        }
                                        return null;
                                    }
                                });
                                return null;
                            }
                        }
                        return null;
                    }
                });

                return;
            }


            // The stored running average (default 35) is lowered by 3 so that items are slightly
            // easier to pass. With the default, avgScore is 32.
            final int avgScore = prefs.getInt("CurrentAvgScore", 35) - 3;
            boolean notificationEnabled = true;
            // Older installs may have stored this key as the string "On"/"Off". Reading it as a
            // boolean then throws, and the catch rewrites it as a boolean.
            try {
                notificationEnabled = prefs.getBoolean("NewsNotificationEnabled", true);
            } catch (Exception e6) {

                try {
                    if (prefs.getString("NewsNotificationEnabled", "On").equals("Off")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("NewsNotificationEnabled", false);
                        edit.commit();

                        notificationEnabled = false;
                    } else {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("NewsNotificationEnabled", true);
                        edit.commit();
                    }
                } catch (Exception e5) {
                    ExceptionHandler.handleException(e6, context);
                    e5.printStackTrace();
                }

            }


            if (!notificationEnabled) {
                return;
            }


            final SharedPreferences finalPrefs = prefs;

            final String[] topicNamesForYou = {"health", "science", "offbeat", "lifestyle"};
            final List<String> topicsNamesForYouList = Arrays.asList(topicNamesForYou);

            // Fetches up to 28 "for_you" items for these topics. Only onSuccess is chained, so a
            // failed fetch posts nothing.
            NewsContentHelper.fetchNews(topicsNamesForYouList, 0, context, null, "for_you", 28, true, false).onSuccess(new Continuation<List<NewsItem>, Object>() {
                @Override
                public Object then(Task<List<NewsItem>> task) throws Exception {
                    try {
                        GAEventTracker gaEventTracker = new GAEventTracker();
                        gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "NewsFetchedNew");
                    } catch (Exception e2) {

                    }


                    try {
                        List<NewsItem> result = task.getResult();
                        Random rand = new Random();
                        int sumScores = 0;

                        // rand.nextInt(1) is always 0, so the scan always starts at the first
                        // item.
                        for (int i = rand.nextInt(1); i < result.size(); i++) {
                            NewsItem newsItem = result.get(i);

                            if (!NewsUtils.isRead(Long.valueOf(newsItem.id))) {
                                // Titles of 22 characters or fewer are skipped and their score is
                                // not added to sumScores.
                                if (newsItem.title.length() <= 22) {
                                    continue;
                                }

                                String currentId = finalPrefs.getString("PrevNotificationId", null);

                                // sumScores counts every unread long-titled item seen so far,
                                // including ones that fail the test below.
                                sumScores += newsItem.score;
                                // An item qualifies if it differs from the last one shown and
                                // either has a favoured category or beats a score threshold. With
                                // avgScore 32 the thresholds are: local over 24, trending over 34,
                                // any item over 44, and non-English over 36.
                                if ((currentId == null || !currentId.equals(newsItem.id)) &&
                                        (
                                                Arrays.asList("astrology", "yoga", "offbeat").contains(newsItem.category) ||


                                                        (newsItem.score > avgScore * 3 / 4 && newsItem.isLocal)
                                                        || (newsItem.score > avgScore + 2 && newsItem.trending)

                                                        ||
                                                        (newsItem.score > avgScore + 12)

                                                        || ((!LocaleHelper.language.equals("en")) && (newsItem.score > avgScore + 4))
                                        )
                                    ) {
                                    try {
                                        GAEventTracker gaEventTracker = new GAEventTracker();
                                        gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "ScoreClearedArticleFoundNew");
                                    } catch (Exception e2) {

                                    }

                                    final Task<Bitmap> downloadImage = HttpTasksExecutor.downloadImage(new URL(newsItem.imageUrl), context);

                                    final NewsItem item = newsItem;

                                    // The new average is weighted one third on this run's mean and
                                    // two thirds on avgScore. Example: sumScores 120 over i=3
                                    // gives 120/4=30, then 30/3=10, plus 32*2/3=21, for 31. It is
                                    // integer division throughout.
                                    int averageScoresToday = (sumScores / (i + 1) * 1 / 3) + (avgScore * 2 / 3);

                                    SharedPreferences.Editor editor = finalPrefs.edit();
                                    editor.putInt("CurrentAvgScore", averageScoresToday);
                                    editor.commit();

                                    // Unlike the astrology path, onSuccess here means a failed
                                    // image download shows no notification.
                                    downloadImage.onSuccess(new Continuation<Bitmap, Object>() {
                                        @Override
                                        public Object then(Task<Bitmap> task) throws Exception {

                                            try {
                                                GAEventTracker gaEventTracker = new GAEventTracker();
                                                gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "ImageDownloadedNew");
                                            } catch (Exception e2) {

                                            }

                                            try {
                                                GAEventTracker gaEventTracker = new GAEventTracker();
                                                gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "NotificationsEnabledNew");
                                            } catch (Exception e2) {

                                            }

                                            try {

                                                if (NewsUtils.isRead(Long.valueOf(item.id))) {
                                                    return null;
                                                }

                                                NewsUtils.addItem(item.id, finalPrefs, context);
                                                Thread.sleep(50L);
                                                Bitmap bitmap;

                                                bitmap = task.getResult();
                                                triggerNotification(item, bitmap, context);
                                            } catch (Exception e) {
                                                try {
                                                    ExceptionHandler.handleException(e, context);
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                    ExceptionHandler.handleException(new Exception("NotificationsException", e2), context);

                                                }
                                            }
                                            if (finalPrefs != null) {
                                                SharedPreferences.Editor editor = finalPrefs.edit();
                                                editor.putString("PrevNotificationId", item.id);
                                                editor.commit();
                                            }
                                            return null;
                                        }
                                    });

                                    // Stops after the first qualifying item, so each run queues at
                                    // most one notification.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e10) {
                        ExceptionHandler.handleException(new Exception("NotificationsException", e10), context);
                        e10.printStackTrace();
                    }
                    return null;
                }
            });


        } catch (Exception e4) {
            ExceptionHandler.handleException(new Exception("NotificationsException", e4), context);
            e4.printStackTrace();

        }


    }


    /**
     * Builds and posts one notification for the item. The notification id comes from the item id,
     * so reposting the same item replaces it.
     */
    @SuppressLint("InlinedApi")
    public static void triggerNotification(final NewsItem item, Bitmap bitmap, Context context) {
        try {
            GAEventTracker gaEventTracker = new GAEventTracker();
            gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "NotificationStartedNew");
        } catch (Exception e) {

        }


        // Falls back to the bundled large icon when no image was downloaded.
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler.handleException(new Exception("NotificationsException", e), context);
            }
        }


        int notificationId;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Casting to int truncates the long id, so two ids that differ only in their upper 32 bits
        // share a notification slot.
        notificationId = (int) Long.parseLong(item.id);

        Intent notificationIntent = new Intent(context, NewsContentActivity.class);
        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("notificationId", notificationId);
        notificationIntent.putExtra("url", item.articleUrl);
        notificationIntent.putExtra("articleID", item.id);
        notificationIntent.putExtra("publisher", item.publisher);
        notificationIntent.putExtra("title", item.title);
        notificationIntent.putStringArrayListExtra("tags", item.tags);
        // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
        notificationIntent.setFlags(67108864);

        String contentText;
        String contentTitle;


        // The publisher name is passed to setContentTitle and the article title to setContentText
        // and the expanded text, so the headline appears as the body.
        contentText = item.publisherName;
        contentTitle = item.title;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = context.getString(R.string.app_name);
        NotificationCompat.Builder builder;

        String CHANNEL_ID = "ForYouNewsAlarm";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;

            // The channel is created only once. Its importance and vibration settings cannot be
            // changed by later code once it exists.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(context, CHANNEL_ID);

            // The request code is the notification id, so each article gets its own PendingIntent
            // instead of overwriting another's extras.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(context, Integer.valueOf(notificationId), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setSmallIcon(R.drawable.notification_small)
                    .setLargeIcon(bitmap)

                    .setContentText(contentTitle)
                    .setColor(context.getResources().getColor(R.color.purple_theme)) // small icon background color
                    .setAutoCancel(true)
                    .setContentTitle(contentText)
                    .setContentIntent(contentPendingIntent)

                    .setGroup(newsGroupKey)
                    .setSound(soundUri)
                    .setGroupSummary(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle))
                    .setAutoCancel(true)
            ;



        } else {

            builder = new NotificationCompat.Builder(context);
            int flag;
            // FLAG_IMMUTABLE exists only from API 23 onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent contentPendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, flag);

            builder.setSmallIcon(R.drawable.notification_small)
                    .setLargeIcon(bitmap)
                    .setContentText(contentTitle)
                    .setAutoCancel(true)
                    .setColor(context.getResources().getColor(R.color.purple_theme)) // small icon background color

                    .setContentIntent(contentPendingIntent)
                    .setAutoCancel(true)

                    .setContentTitle(contentText)

                    .setGroup(newsGroupKey)
                    .setSound(soundUri)
                    .setGroupSummary(true)

                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

        }
        notificationManager.notify((int) notificationId, builder.build());

        // The bitmap is recycled after notify. By then the framework has taken its own copy for
        // the notification.
        if (bitmap != null) {

            try {
                bitmap.recycle();
            } catch (Exception e3) {
                ExceptionHandler.handleException(new Exception("NotificationsException", e3), context);
                e3.printStackTrace();
            }
        }


        try {
            GAEventTracker gaEventTracker = new GAEventTracker();
            gaEventTracker.trackGAEvent((Application) context.getApplicationContext(), "NewsNotificationEvent", "NotificationSentNew");
        } catch (Exception e) {

        }


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NewsAlarm.runNotification(context);
    }

}
