/*
 * Receives a scheduled broadcast and turns it into at most one daily horoscope notification per
 * date key. onReceive calls setTodaysHororscope, which reads the user's name, sign and language,
 * loads the stored horoscopes and passes today's entry to showNotificationIfEnabled. That method
 * checks the "NotificationFlag" preference and calls runNotification, which builds and posts the
 * notification and records it in "Mydata". If the stored entry cannot be used, the day's
 * horoscopes are fetched asynchronously over HTTP, saved, and shown through the same step. The
 * static helpers share the static date formats and the call counter.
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

import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.HttpUtils;
import com.belbera.astroguru.utils.LocaleHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeAlarm extends BroadcastReceiver {
    /**
     * Set on each onReceive and used only for that call's work.
     */
    Context context;

    /**
     * Counts setTodaysHororscope calls in this process and is used only in a debug log.
     */
    static int callCount=0;
    /**
     * dateTimeFormat stamps the tracking events, and dateFormat builds runNotification's per-day
     * shown key.
     */
    static DateFormat dateTimeFormat=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    static DateFormat dateFormat=new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Returns true when the notification was handled or deliberately skipped. It returns false
     * when today's entry is missing or posting threw, and false makes setTodaysHororscope fall
     * back to the network fetch.
     */
    private static boolean showNotificationIfEnabled(JSONObject jsonobject, String userName, Context context, SharedPreferences settings)
    {
        DateFormat df = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
        Date today = new Date();

        try {
            // Today's entry is keyed by an MM/dd/yy date formatted in English, and only its first
            // sentence is kept. For example, "Be bold. Rest later." becomes "Be bold.". A missing
            // key throws JSONException, which yields false.
            String messageBody = jsonobject.getString(df.format(today)).split("\\.")[0]+".";
            // Any flag value other than "On", including the "Default" fallback, skips the
            // notification but still counts as handled, so no fetch follows.
            if( !settings.getString("NotificationFlag", "Default").equalsIgnoreCase("On")){
                return true;
            }
            try {
                runNotification(context, settings, userName, messageBody);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ExceptionHandler exceptionHandler = new ExceptionHandler();
                exceptionHandler.handleException(e, context);
                return  false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void runNotification(Context context, SharedPreferences settings,String userName,String messageBody) {

        try {

            String todaysDate = dateFormat.format(Calendar.getInstance().getTime());
            String msgText = messageBody;
            // One shown flag exists per calendar date. Once it is set, later alarms that day
            // return early without posting.
            String editorKey = todaysDate + "_Horoscope";

            if (settings.getBoolean(editorKey, false) == true) {
                return;
            }

            Log.d("Language", LocaleHelper.getPersistedData(context, "en"));
            //goes to the main dash after tapping
            Intent appIntent = new Intent(context, homeActivity.class);
            appIntent.putExtra("fromNotif", true);
            appIntent.setAction("Horoscope");
            // Tapping the notification opens homeActivity with the fromNotif extra and the
            // "Horoscope" action. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
            // PendingIntent, and FLAG_IMMUTABLE is added from API 23 on.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.notification_large);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder=null;
            try {
                // The name is cut at its first space to fill the <Zodiac> placeholder, so "Aries
                // Moon" gives "Aries". With no space, the whole name is used.
                int yrIndex=userName.indexOf(' ');
                if(yrIndex==-1)
                    yrIndex=userName.length();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

                    // From API 26 on, notifications need a channel. It is created only when no
                    // channel with this id exists, so later calls reuse its settings.
                    if (notificationManager.getNotificationChannel("horoscope.astro") == null) {

                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        NotificationChannel mChannel = new NotificationChannel("horoscope.astro", "horoscope.title", importance);
                        mChannel.enableVibration(false);
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 300, 200, 100});

                        notificationManager.createNotificationChannel(mChannel);
                    }

                    builder = new NotificationCompat.Builder(context, "horoscope.astro").setLargeIcon(bitmap)
                            .setSmallIcon(R.drawable.notification_small)
                            .setContentTitle("AstroGuru's Daily Horoscope")
                            .setContentText(msgText.replaceAll("<Zodiac>", userName.substring(0, yrIndex)))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText.replaceAll("<Zodiac>", userName.substring(0, yrIndex))))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setColor(context.getResources().getColor(R.color.purple_theme))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .addAction(R.drawable.blank, "View Details", contentIntent);


                }
                else{
                        // Before API 26 the builder takes no channel id; the content is the same.
                        builder = new NotificationCompat.Builder(context).setLargeIcon(bitmap)
                                .setSmallIcon(R.drawable.notification_small)
                                .setContentTitle("AstroGuru's Daily Horoscope")
                                .setContentText(msgText.replaceAll("<Zodiac>", userName.substring(0, yrIndex)))
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText.replaceAll("<Zodiac>", userName.substring(0, yrIndex))))
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setColor(context.getResources().getColor(R.color.purple_theme))
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .addAction(R.drawable.blank, "View Details", contentIntent);

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ExceptionHandler exceptionHandler = new ExceptionHandler();
                exceptionHandler.handleException(e, context);
                builder=null;
            }

            try {
                // The id is fixed at 1, so each new notification replaces any earlier one still
                // showing.
                notificationManager.notify(1, builder.build());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ExceptionHandler exceptionHandler = new ExceptionHandler();
                exceptionHandler.handleException(e, context);
            }
            new parseTracker().trackParseEvent(context,"DailyNotificationShown",dateTimeFormat.format(Calendar.getInstance().getTime()));
            new GAEventTracker().trackGAEvent((Application) context.getApplicationContext(),"DailyNotificationShown",dateTimeFormat.format(Calendar.getInstance().getTime()));
            // commit writes the shown flag synchronously before the receiver returns.
            SharedPreferences.Editor editor=settings.edit();
            editor.putBoolean(editorKey,true);
            editor.commit();

        }
        catch (Exception e){
            ExceptionHandler.handleException(new Exception("NotificationException",e),context);
            e.printStackTrace();
        }
    }

    public static void setTodaysHororscope(Context context) {
        ++callCount;
        Log.d("NotificationDebug", "Set Today's Horoscope" + callCount);
        SharedPreferences settings = context.getSharedPreferences("Mydata", 0);

        // The default name ends in a space, so runNotification's cut at the first space yields
        // "Default".
        final String userName = settings.getString("userName", "Default "),
                zodiac = settings.getString("Zodiac", "Default");

        JSONObject jsonobject = null;
        // Takes the persisted language, falling back to the device language, and passes it through
        // LocaleHelper.getValidLang.
        String loadLanguage = LocaleHelper.getPersistedData(context, Locale.getDefault().getLanguage());
        final String lang =LocaleHelper.getValidLang(loadLanguage, context);
        try {
            jsonobject = DBHelper.readHoroscopes(zodiac,lang,context);
        }
        catch (Exception e)
        {
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        exceptionHandler.handleException(e,context);
        }

        // A failed or empty read leaves jsonobject null, and that counts as not handled.
        boolean result = jsonobject != null ? showNotificationIfEnabled(jsonobject,userName,context,settings) : false;
        if(!result){
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so January is sent as month=0, while day is the
            // 1-based day of the month.
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int month = calendar.get(Calendar.MONTH);
            final int year=calendar.get(Calendar.YEAR);

            // The request runs asynchronously. setTodaysHororscope returns before it finishes, and
            // the continuation runs when the task completes.
            HttpTasksExecutor.executeAsyncTask("/zodiac/fetchhoroscopesfordate?lang="+ lang +"&day="+day+"&month="+month+"&year=" + year, JSONResult.ResultType.ARRAY,context, HttpTasksExecutor.Method.GET,null,false).continueWith(new Continuation<JSONResult,Object >() {
                @Override
                public Object then(Task<JSONResult> task) throws Exception {
                    JSONResult jsonResult = task.getResult();
                    JSONArray todayData = jsonResult.jsonArray;
                    // A null array means no notification is tried. Otherwise the user's sign is
                    // picked from the array, the whole array is stored for this language, and
                    // display is attempted with the fetched entry.
                    if(todayData!=null){
                        JSONObject  jsonobject = HttpUtils.getJSONForZodiac(todayData,zodiac);
                        DBHelper.updateAllZodiacs(jsonResult.jsonArray,lang,context);
                        showNotificationIfEnabled(jsonobject,userName,context,settings);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Notification", String.valueOf(System.currentTimeMillis()) + "TimeAlarm");
        this.context = context;

        try {
            // Exceptions are reported and swallowed so that no failure escapes onReceive.
            setTodaysHororscope(this.context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, this.context);
        }

        Log.d("NotificationDebug", "Before If");
    }
}
