/*
 * Schedules the app's recurring alarms when a broadcast arrives: onReceive reads the saved
 * notification times from the "Mydata" preferences, passes them to the two static schedulers, and
 * then sets a repeating ContentAlarm broadcast. Each daily scheduler builds today's date at the
 * chosen hour and minute, moves it to tomorrow if that moment has passed, and registers a daily
 * repeating broadcast. The horoscope scheduler also queues the horoscope and tarot notification
 * jobs from the same computed time.
 */
package com.belbera.astroguru.detection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belbera.astroguru.ContentAlarm;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.QuotesAlarm;
import com.belbera.astroguru.TimeAlarm;
import com.belbera.astroguru.alarms.ShowHoroscopeNotificationJob;
import com.belbera.astroguru.alarms.ShowTarotNotificationJob;
import com.belbera.astroguru.utils.LocaleHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class alarmSetter extends BroadcastReceiver {

    public alarmSetter() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        LocaleHelper.updateContext(context);

        Calendar.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("Mydata", 0);
        // If no times are saved, the defaults passed to getInt put the horoscope alarm at 08:00
        // and the quotes alarm at 10:30.
        scheduleHoroscopeAlarm(context, prefs.getInt("HoroscopeNotificationsHour", 8), prefs.getInt("HoroscopeNotificationsMinute", 0), true);
        scheduleQuotesAlarm(context, prefs.getInt("QuotesNotificationsHour", 10), prefs.getInt("QuotesNotificationsMinute", 30), true);


        // The two-hourly ContentAlarm broadcast first fires one minute from now, so a receive at
        // 14:00 gives firings at 14:01, 16:01 and so on.
        Calendar calendar4 = Calendar.getInstance();
        calendar4.add(Calendar.MINUTE,1);

        AlarmManager alm_manager4 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent maybe_start_service_alarm4 = new Intent(context, ContentAlarm.class);

        PendingIntent pendingIntent4;
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_CANCEL_CURRENT alone;
        // in both cases any earlier pending intent with request code 0 for ContentAlarm is
        // cancelled and replaced by a new one.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntent4 = PendingIntent.getBroadcast(context, 0, maybe_start_service_alarm4, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent4 = PendingIntent.getBroadcast(context, 0, maybe_start_service_alarm4, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // Start service every two hours
        alm_manager4.setRepeating(AlarmManager.RTC, calendar4.getTimeInMillis(), AlarmManager.INTERVAL_HOUR*2, pendingIntent4);

        Log.d("TESTSERVICE1", String.valueOf(calendar4.getTimeInMillis()));

    }

    /**
     * Each of the two phases has its own try block, so a failure in one is reported through
     * ExceptionHandler without stopping the other.
     */
    public static void scheduleHoroscopeAlarm(Context context, int hour, int minute, boolean isAm){

        Calendar calendar = null;
        Calendar currentDate = null;

        try{

            //Calendar
            currentDate = Calendar.getInstance();
            calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent _intent = new Intent(context, TimeAlarm.class);

            int year = currentDate.get(Calendar.YEAR);
            int month = currentDate.get(Calendar.MONTH);
            int date = currentDate.get(Calendar.DATE);

            calendar.set(year, month, date, hour, minute);

            // At 09:15 with hour 8, today's 08:00 is already past, so the first firing moves to
            // tomorrow at 08:00; at 07:00 it stays today.
            if (calendar.getTimeInMillis() < currentDate.getTimeInMillis()) {
                calendar.add(Calendar.DATE, 1);
            }

            PendingIntent pendingIntent;

            // Request code 666 with FLAG_UPDATE_CURRENT makes each call reuse the same TimeAlarm
            // pending intent, so rescheduling moves the daily alarm instead of adding a second
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, 666, _intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 666, _intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            //Repeating
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        }catch(Exception e){
            ExceptionHandler.handleException(new Exception("HoroscopeAlarmException", e), context);
            e.printStackTrace();
        }

        try{
            //schedule
            currentDate.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            // The delay is measured from midnight of the target's own day, not from now: hour 8
            // and minute 0 give about 8 hours, plus the carried-over seconds, whether the target
            // falls today or tomorrow.
            long delay = calendar.getTimeInMillis() - currentDate.getTimeInMillis();

            ShowHoroscopeNotificationJob.schedule(delay);
            // The tarot job comes five hours after the horoscope job, so the 8-hour example gives
            // about 13 hours.
            ShowTarotNotificationJob.schedule(delay + TimeUnit.HOURS.toMillis(5));
        }catch(Exception e){
            ExceptionHandler.handleException(new Exception("ShowHoroscopeNotificationJobException", e), context);
            e.printStackTrace();
        }
    }

    public static void scheduleQuotesAlarm(Context context, int hour, int minute, boolean isAm){

        Calendar calendar = null;

        //Calendar
        Calendar currentDate = Calendar.getInstance();
        calendar = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent _intent = new Intent(context, QuotesAlarm.class);

        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int date = currentDate.get(Calendar.DATE);

        calendar.set(year, month, date, hour, minute);

        if (calendar.getTimeInMillis() < currentDate.getTimeInMillis()) {
            calendar.add(Calendar.DATE, 1);
        }

        PendingIntent pendingIntent;
        // This shares request code 666 with the horoscope alarm, but the target class is
        // QuotesAlarm, so Android treats it as a separate pending intent and both daily alarms
        // stay registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent=PendingIntent.getBroadcast(context, 666, _intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent=PendingIntent.getBroadcast(context,666,_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        //Repeating
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
