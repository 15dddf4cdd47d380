/*
 * Broadcast receiver that posts a quote notification for the user's stored zodiac sign. On each
 * broadcast it stops unless the persisted language is English, then fetches quotes asynchronously
 * through QuotesUtils. It takes the entry at the sign's index from each "storedQuotes" array,
 * shortens long text, and calls runNotification. The fields carry state from onReceive into the
 * continuation and runNotification, so they are set before the fetch starts. Tapping the
 * notification or its action opens homeActivity with the quotesNotif extra.
 */
package com.belbera.astroguru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QuotesUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotesAlarm extends BroadcastReceiver {
    Context context;
    SharedPreferences preferences;
    String zodiacSign;
    /**
     * Set to 1 in every onReceive, so the check in runNotification always passes here.
     */
    int enabled;
    String quoteText;


    @Override
    public void onReceive(Context context, Intent intent) {
        enabled = 1;
        this.context = context;
        preferences = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        // Falls back to "Libra" when no sign has been stored.
        zodiacSign = preferences.getString("Zodiac","Libra");
        try {
            // With no persisted language, the default "en" counts as English.
            if(!LocaleHelper.getPersistedData(context, "en").equals("en")) {
                return;
            }
            // The continuation may run after onReceive has returned. Exceptions thrown inside
            // then() fault the returned task and never reach the catch below.
            QuotesUtils.getQuotes(context,"en").continueWith(new Continuation() {
                @Override
                public Object then(Task task) throws Exception {

                    // A failed fetch ends quietly with no notification.
                    if(task.isFaulted()) {
                        return null;
                    }
                    // Expects the result's JSON object to hold a "quotes" array.
                    JSONArray quoteObjectsArray = (JSONArray) ((JSONResult)task.getResult()).jsonObject.get("quotes");

                    // Gives the position of the stored sign within each storedQuotes array.
                    int zodIndex = QuotesUtils.getIndexForZod(zodiacSign,context);
                    for(int i=0;i<quoteObjectsArray.length();i++) {

                        JSONObject quoteObject = quoteObjectsArray.getJSONObject(i);
                        // Entries without storedQuotes are skipped. Each one that qualifies
                        // overwrites quoteText and posts again under the same id, so the last one
                        // is what stays visible.
                        if(quoteObject.has("storedQuotes")) {
                            JSONArray storedQuotes = quoteObject.getJSONArray("storedQuotes");
                            String fetchedQuoteText = storedQuotes.getJSONObject(zodIndex).getJSONObject("quote").getString("text");
                            // Texts of 10 characters or fewer are skipped. Texts over 100
                            // characters keep the first 100 plus "...", so a 150-character quote
                            // becomes 103 characters.
                            if(fetchedQuoteText!=null && fetchedQuoteText.length()>10) {
                                quoteText = fetchedQuoteText.length()> 100 ? fetchedQuoteText.substring(0,100)+"...":fetchedQuoteText;
                                runNotification();
                            }
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler ex = new ExceptionHandler();
            ex.handleException(e, context);
        }

        Log.d("NotificationDebug", "Before If");

    }


    public void runNotification() {
        if (enabled != 0) {
            Intent notificationIntent = new Intent(context, homeActivity.class);
            notificationIntent.putExtra("quotesNotif", true);
            notificationIntent.setAction("Quote");


            // FLAG_IMMUTABLE is added from API 23. Request code 1 with FLAG_UPDATE_CURRENT reuses
            // the same PendingIntent and refreshes its extras each time.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, flags);


            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.notification_large);

            NotificationCompat.Builder notificationBuilder = null;
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // code for Android 8.0 or above
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The channel is created only once. After that, the system keeps its
                    // importance and vibration settings, and later changes here are ignored.
                    if (notificationManager.getNotificationChannel("quotes.astro") == null) {
                        NotificationChannel notificationChannel = new NotificationChannel("quotes.astro", "quotes.title", NotificationManager.IMPORTANCE_HIGH);

                        // Vibration is turned off, so the pattern set on the next line has no
                        // effect.
                        notificationChannel.enableVibration(false);
                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    // Both builders set the same fields; only this one names the channel required
                    // from Android 8.0.
                    notificationBuilder = new NotificationCompat.Builder(context, "quotes.astro")

                            .setLargeIcon(icon)

                            .setSmallIcon(R.drawable.notification_small)
                            .setContentTitle("Today's Quote")
                            .setContentText(quoteText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(quoteText))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setColor(context.getResources().getColor(R.color.purple_theme))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .addAction(R.drawable.blank, "View More", pendingIntent);

                } else {
                    //code for devices less than Android 8.0
                    notificationBuilder = new NotificationCompat.Builder(context)

                            .setLargeIcon(icon)
                            .setSmallIcon(R.drawable.notification_small)
                            .setContentTitle("Today's Quote")
                            .setContentText(quoteText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(quoteText))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setColor(context.getResources().getColor(R.color.purple_theme))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .addAction(R.drawable.blank, "View More", pendingIntent);

                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler ex = new ExceptionHandler();
                ex.handleException(e, context);
            }

            // A fixed id of 2 means each new quote replaces the previous quote notification
            // instead of stacking.
            int notifcationId = 2;
            NotificationManager mNotificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                mNotificationManager1.notify(notifcationId, notificationBuilder.build());
            }
            catch (Exception e){
                e.printStackTrace();
                ExceptionHandler ex = new ExceptionHandler();
                ex.handleException(e, context);
            }

        }


    }

}
