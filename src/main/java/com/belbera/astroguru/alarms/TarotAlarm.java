/*
 * Builds and posts the daily tarot notification that opens the DailyTarot screen, personalized
 * with the first word of the stored user name. runNotification reads the "Mydata" preferences and
 * returns early when the stored "DailyTarot" date equals today. Otherwise it creates the channel
 * if needed, builds the notification and posts it under id 1. The method is synchronized on the
 * class and is where the shared static simpleDateFormat is read. Failures while building or
 * posting are passed to ExceptionHandler instead of propagating.
 */
package com.belbera.astroguru.alarms;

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

import androidx.core.app.NotificationCompat;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.tarot.DailyTarot;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TarotAlarm extends BroadcastReceiver {

    public static final String SHOW_TAROT_DAILY_JOB_TAG = "show_tarot_daily_job_tag";

    /**
     * Produces the yyyy-MM-dd string compared with the stored date, so the check works per
     * calendar day in the default time zone.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");


    public synchronized static void runNotification(Context context) {

        String userName;

        SharedPreferences pref = context.getSharedPreferences("Mydata", 0);

        String prevDate = pref.getString("DailyTarot", null);
        String today = simpleDateFormat.format(Calendar.getInstance().getTime());

        userName = pref.getString("userName", "Default ");
        // equalsIgnoreCase returns false for a null prevDate, so when no date is stored the
        // notification goes out.
        if (today.equalsIgnoreCase(prevDate)) {
            return;
        }

        Intent intent1 = new Intent(context, DailyTarot.class);
        intent1.putExtra("fromNotif", true);
        intent1.setAction("DailyTarot");

        int flag;
        // FLAG_IMMUTABLE is only added from API 23 (M) upward. Older versions get
        // FLAG_UPDATE_CURRENT alone, which refreshes the extras of an existing matching
        // PendingIntent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }


        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent1,flag);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;
        try {
            // The name is cut at its first space: "Default " gives "Default" and "A B" gives "A".
            // A name with no space is used whole.
            int idx = userName.indexOf(' ');
            if (idx == -1) {
                idx = userName.length();
            }

            // Every "#username" in this resource text is replaced with that first word before it
            // is used as both the short and the expanded text.
            String text = context.getResources().getString(R.string.tarot_notificaition);


            // Channels are required from Android O. This one is created once with high importance
            // and vibration off, and later calls reuse it because the lookup no longer returns
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel mChannel;
                String CHANNEL_ID = "tarot.astro";

                String channelName = "tarot.title";
                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    mChannel = new NotificationChannel(
                            CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH
                    );
                    mChannel.enableVibration(false);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                mBuilder =
                        new NotificationCompat.Builder(context, CHANNEL_ID)

                                .setLargeIcon(bitmap)
                                .setSmallIcon(R.drawable.notification_small)
                                .setContentTitle("AstroGuru Tarot Reading")
                                .setContentText(text.replaceAll("#username",userName.substring(0,idx)))

                                // other flags
                                .setStyle(new NotificationCompat.BigTextStyle().
                                        bigText(text.replaceAll("#username",userName.substring(0,idx))))
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setColor(context.getResources().getColor(R.color.purple_theme)) // small icon background color
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .addAction(R.drawable.blank, "View Details", pIntent)
                ;
            } else {
                // Before O the builder takes no channel id. The rest of this chain matches the
                // branch above, so any change to the notification's content must be made in both
                // branches.
                mBuilder =
                        new NotificationCompat.Builder(context)

                                .setLargeIcon(bitmap)
                                .setSmallIcon(R.drawable.notification_small)
                                .setContentTitle("AstroGuru Tarot Reading")
                                .setContentText(text.replaceAll("#username",userName.substring(0,idx)))

                                // other flags
                                .setStyle(new NotificationCompat.BigTextStyle().
                                        bigText(text.replaceAll("#username",userName.substring(0,idx))))
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setColor(context.getResources().getColor(R.color.purple_theme)) // small icon background color
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .addAction(R.drawable.blank, "View Details", pIntent)
                ;

            }

        } catch (Exception e2) {
            // Any exception while building sets mBuilder to null and is reported through
            // ExceptionHandler.handleException with the same context.
            e2.printStackTrace();
            mBuilder = null;
            new ExceptionHandler();
            ExceptionHandler.handleException(e2, context);
        }

        try {
            // The fixed id 1 means a new post replaces the previous tarot notification instead of
            // adding a second one.
            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
        }


    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
