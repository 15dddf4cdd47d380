/*
 * Supplies daily content. Quotes JSON per language comes through three levels: static fields, the
 * database through DBHelper, then HTTP. It also gives a rotating set of quote image lines and one
 * video line per day, both kept in the SharedPreferences file "Mydata". Other members pick
 * drawable and image indexes, and a Zodiac enum fixes an index per sign. getQuotes checks the
 * caches and falls back to loadQuotes, whose continuation fills both the memory cache and the
 * database. The preference-based methods store their picks under keys that include month and day,
 * so only the first call on a day advances the stored index.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotesUtils {

    /**
     * Memory cache of the last quotes JSON, valid only while its date string equals today's and
     * its language matches the request.
     */
    private static JSONObject cachedQuotes;
    private static String cachedQuotesDate;
    private static String cachedQuotesLang;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public static Drawable getDrawableForIndex(Activity activity, int index) {
        try {
            // getIdentifier returns 0 when no drawable named "space" plus index exists, and
            // getDrawable then throws, which leads to the black fallback.
            int resID = activity.getResources().getIdentifier("space" + index, "drawable", activity.getPackageName());
            Drawable d = (activity.getResources().getDrawable(resID));
            // Alpha 155 of 255 makes the image about 61% opaque.
            d.setAlpha(155);
            return d;
        } catch (Exception e) {
            ExceptionHandler.handleException(new Exception("QuotesImageLoadException", e), activity);
            e.printStackTrace();
        }
        return new ColorDrawable(Color.BLACK);
    }

    /**
     * Returns a 1-based index in 1 to size that is not yet in usedQuotes, and records it there.
     * The seed is the date plus the count of used entries; on a clash the following values are
     * tried in turn. If usedQuotes already holds all of 1 to size, a value already used is returned.
     */
    public static int getImageIndex(List<Integer> usedQuotes, int size) {
        int index = 1;
        Date d = new Date();
        int step = 0;
        do {
            // The seed depends only on today's date and the used count, which don't change inside
            // the loop, so a retry changes only step.
            String seedString = dateFormat.format(d) + String.valueOf(usedQuotes.size());

            index = Math.abs(seedString.hashCode());
            // Example: size 10, hash 1234, step 0 gives 4, then 5 after the increment. If 5 is
            // used, step 1 gives 6, and so on, wrapping through every value for at most size
            // tries.
            index = (index % size + step) % size;
            index++;
            step++;

        } while (usedQuotes.contains(index) && step < size);

        usedQuotes.add(index);
        return index;

    }


    /**
     * Zodiac.valueOf needs the exact constant name, such as "Leo", including case. An unknown name
     * or null is reported and gives 0, the same index as Libra.
     */
    public static int getIndexForZod(String zodname, Context context) {
        Zodiac zod = null;
        try {
            zod = Zodiac.valueOf(zodname);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler.handleException(e, context, false);
        }
        if (zod != null)
            return zod.getIndex();
        else
            return 0;
    }

    /**
     * Lookup order is memory, then the DB row for the language and today, then the network. The
     * memory cache is used only when it holds the same language.
     */
    public static Task<JSONResult> getQuotes(final Context context, final String lang) {
        try {
            String todayDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            // All four checks must pass; a null lang never matches the memory cache.
            if (cachedQuotesDate != null && cachedQuotesDate.equals(todayDate)
                    && cachedQuotes != null && lang != null && lang.equals(cachedQuotesLang)) {
                return Task.forResult(new JSONResult(cachedQuotes));
            }

            JSONObject temp = DBHelper.readQuotes(lang, todayDate, context);

            if (temp != null) {
                try {
                    // A database hit also fills the memory cache, so later calls today skip the
                    // database.
                    cachedQuotes = temp;
                    cachedQuotesDate = todayDate;
                    cachedQuotesLang = lang;
                    return Task.forResult(new JSONResult(cachedQuotes));
                } catch (Exception e) {
                    e.printStackTrace();
                    return Task.forError(new Exception("Invalid or empty value for quotes"));
                }
            } else {
                return loadQuotes(context, lang);
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
            return Task.forError(e);
        }
    }

    /**
     * Returns numberOfImages lines from the asset quotes_<lang>.txt as a JSONArray, the same array
     * all day per language. The start index is kept per language; on first use it defaults to a
     * random value from 0 to 99. Returns null if anything outside the file read fails.
     */
    public static JSONArray getTodaysQuoteImages(Context context, String lang, int numberOfImages) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

            String prefNameIndex = "QuoteImageIndex" + lang;
            String prefNameDate = "QuoteImageIndexSetForDate" + lang;

            int imageIndex = sharedPreferences.getInt(prefNameIndex, (int) (Math.random() * 100));

            SimpleDateFormat dt = new SimpleDateFormat("MM.dd");
            Date todaysDate = new Date();
            // Today's pick is stored under prefNameDate plus "MM.dd" plus lang, so lang appears
            // twice in the key. The same key is written below.
            String todaysQuoteCandidates = sharedPreferences.getString(prefNameDate + dt.format(todaysDate) + lang, null);

            if (!android.text.TextUtils.isEmpty(todaysQuoteCandidates)) {
                return new JSONArray(todaysQuoteCandidates);
            }

            BufferedReader bufferedReader = null;
            List<String> imageUrls = new ArrayList<>();
            String s;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("quotes_" + lang + ".txt")));
                while ((s = bufferedReader.readLine()) != null) {
                    imageUrls.add(s);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e, context);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }

            JSONArray quoteCandidates = new JSONArray();

            // The index moves forward by the count and wraps to 0 whenever the next block would
            // run past the end of the list.
            if (imageIndex + 2 * numberOfImages > imageUrls.size()) {
                imageIndex = 0;
            } else {
                imageIndex += numberOfImages;
            }

            for (int i = 0; i < numberOfImages; i++) {
                int index = imageIndex + i;
                try {
                    // A position past the end of the list is caught and left out, so the array can
                    // hold fewer than numberOfImages entries, for example when the file is short
                    // or failed to load.
                    quoteCandidates.put(imageUrls.get(index));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Uses the same key as prefNameIndex, so the next day continues from this index.
            preferencesEditor.putInt("QuoteImageIndex" + lang, imageIndex);
            preferencesEditor.putString(prefNameDate + dt.format(todaysDate) + lang, quoteCandidates.toString());

            preferencesEditor.commit();
            return quoteCandidates;

        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns one line of videos.txt per day and advances a stored index by one each new day. An
     * index at or past the last line wraps to 0.
     */
    public static String getTodaysVideo(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            // Shares the file "Mydata" with the image methods but uses its own keys, "QuoteIndex"
            // and "QuoteIndexSetForDate".
            int index = sharedPreferences.getInt("QuoteIndex", (int) (Math.random() * 100));

            SimpleDateFormat dt = new SimpleDateFormat("MM.dd");
            Date todaysDate = new Date();
            String todaysVideo = sharedPreferences.getString("QuoteIndexSetForDate" + dt.format(todaysDate), null);

            if (!android.text.TextUtils.isEmpty(todaysVideo)) {
                return todaysVideo;
            }

            BufferedReader bufferedReader = null;
            List<String> videoUrls = new ArrayList<>();
            String s;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("videos.txt")));
                while ((s = bufferedReader.readLine()) != null) {
                    videoUrls.add(s);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e, context);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Example: 5 lines. Index 3 moves to 4, and index 4 moves to 0. A first-run random
            // default of, say, 70 also resets to 0. An empty file gives index 0, and get(0) then
            // throws, which returns "".
            if (index >= videoUrls.size() - 1) {
                index = 0;
            } else {
                index += 1;
            }

            preferencesEditor.putInt("QuoteIndex", index);
            preferencesEditor.putString("QuoteIndexSetForDate" + dt.format(todaysDate), videoUrls.get(index));

            preferencesEditor.commit();
            return videoUrls.get(index);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Requests the quotes for today by day of month, month and year. Date.getMonth is 0-based, so
     * January is sent as 0, and getYear counts from 1900, hence the added 1900.
     */
    public static Task<JSONResult> loadQuotes(final Context context, final String lang) {
        Date d = new Date();
        Task<JSONResult> temp = HttpTasksExecutor.executeAsyncTask("/quotes/getquotesfordate?lang=" + lang + "&day=" + d.getDate()
                        + "&month=" + d.getMonth() + "&year=" + (d.getYear() + 1900),
                JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.GET, null,false);

        // This continuation only fills the memory cache and the database, and only on success with
        // a non-null object. The caller receives temp itself, so its result doesn't wait for this
        // caching step.
        temp.continueWith(new Continuation<JSONResult, Object>() {
            @Override
            public Object then(Task<JSONResult> task) throws Exception {
                if (!task.isFaulted()) {
                    JSONResult result = task.getResult();
                    JSONObject obj = result.jsonObject;
                    if (obj != null) {
                        cachedQuotes = obj;
                        cachedQuotesDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                        cachedQuotesLang = lang;
                        DBHelper.insertIntoQuotesDB(cachedQuotes, cachedQuotesDate, lang, context);
                    }
                }
                return null;
            }
        });
        return temp;
    }

    /**
     * The indexes don't follow calendar order, and each zodName equals its constant's name.
     */
    public enum Zodiac {

        Libra("Libra", 0), Sagittarius("Sagittarius", 1), Aquarius("Aquarius", 2),
        Leo("Leo", 3), Taurus("Taurus", 4), Capricorn("Capricorn", 5),
        Pisces("Pisces", 6), Aries("Aries", 7), Gemini("Gemini", 8),
        Cancer("Cancer", 9), Virgo("Virgo", 10), Scorpio("Scorpio", 11);

        private final String zodName;
        private final int index;

        private Zodiac(String zodName, int index) {
            this.zodName = zodName;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public String getZodName() {
            return zodName;
        }

    }

    public static String parseQuote(String quote) {
        // Swaps curly double quotes for straight ones. These characters have no special regex
        // meaning, so replaceAll treats them literally. Null input throws.
        String toParse = quote.replaceAll("“", "\"");
        toParse = toParse.replaceAll("”", "\"");

        return toParse;
    }
}
