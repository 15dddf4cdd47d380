/*
 * Refreshes cached horoscope and quote content whenever this receiver gets a broadcast. onReceive
 * reads the saved zodiac sign and language, then checks whether the locally stored horoscope JSON
 * already has an entry keyed by today's date. If it does not, it starts an asynchronous request
 * for today's horoscopes and stores the returned array for all signs in that language. Quotes are
 * then loaded only when the persisted language is English. The three fields are overwritten at the
 * start of every onReceive call.
 */
package com.belbera.astroguru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QuotesUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentAlarm extends BroadcastReceiver {

    SharedPreferences preferences;

    Context context;

    String zodiac;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        preferences = context.getSharedPreferences("Mydata",
                Context.MODE_PRIVATE);
        // Falls back to "Default" when no sign has been saved yet.
        this.zodiac = preferences.getString("Zodiac", "Default");
        // Uses the persisted language choice, or the device language if none is stored, and passes
        // it through getValidLang before use.
        final String lang = LocaleHelper.getValidLang(LocaleHelper.getPersistedData(context, Locale.getDefault().getLanguage()), context);

        JSONObject horoscope = null;
        try {
            // A read failure leaves horoscope null, which is treated as missing content and
            // triggers a fetch below.
            horoscope = DBHelper.readHoroscopes(this.zodiac,lang,context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            boolean present = false;
            if (horoscope != null) {
                // Locale.ENGLISH keeps the month/day/two-digit-year key in ASCII digits whatever
                // the device locale is, so it matches the stored keys.
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy",Locale.ENGLISH);
                Date date = new Date();
                try {
                    // getString throws JSONException when today's key is absent, which leaves
                    // present false.
                    horoscope.getString(dateFormat.format(date));
                    present = true;
                } catch (JSONException ignored) {

                }

            }
            if (!present) {
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so January is sent as 0.
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // A GET request whose result is parsed as a JSON array.
                final Task<JSONResult> fetchTask = HttpTasksExecutor.executeAsyncTask(
                        "/zodiac/fetchhoroscopesfordate?lang=" + lang + "&day=" + day + "&month="
                                + month + "&year=" + year,
                        JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.GET, null, false);


                fetchTask.continueWith(new Continuation<JSONResult, Object>() {
                    @Override
                    public Object then(Task<JSONResult> task) throws Exception {
                        // On failure nothing is stored, so the next broadcast finds the date still
                        // missing and requests it again.
                        if (fetchTask.isFaulted()) {
                            return null;
                        }

                        JSONResult result = task.getResult();
                        JSONArray jsonArray = result.jsonArray;
                        if (jsonArray != null) {
                            // Writes the fetched entries for every sign under the current
                            // language.
                            DBHelper.updateAllZodiacs(jsonArray,lang,context);
                        }
                        return null;
                    }
                });

            }

            // Stops here unless the persisted language is English; a missing setting counts as
            // English because of the "en" default.
            if (!LocaleHelper.getPersistedData(context,"en").equals("en")){
                return;
            }

            QuotesUtils.loadQuotes(context, LocaleHelper.getPersistedData(context,"en"));
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e,this.context);
        }

    }
}
