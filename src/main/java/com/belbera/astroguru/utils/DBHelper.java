/*
 * Caches daily horoscopes, zodiac qualities and daily quotes in three local SQLite databases,
 * storing each payload as JSON text. The three helper objects live in static fields and are
 * created together by initDB, which each read or write method calls when its helper is still null.
 * Writers call the helper's clearTable for the language before inserting. Readers return the first
 * matching row parsed back into a JSONObject, or null.
 */
package com.belbera.astroguru.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belbera.astroguru.ExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper {

    private static DailyHoroscopesDBHelper dailyHoroscopesDb;
    private static QualitiesDBHelper qualitiesDb;
    private static QuotesDBHelper quotesDb;


    /**
     * Horoscopes live in one table per language, so lang is spliced into the table name: lang en
     * gives daily_horoscope_en.
     */
    private static void insertDailyHoroscope(SQLiteDatabase db, String zodiac, String horoscope,String lang) {
        ContentValues values = new ContentValues();
        values.put("zodiac", zodiac);
        values.put("horoscopes", horoscope);
        String tableName = "daily_horoscope_{lang}".replace("{lang}",lang);
        db.insert(tableName, null, values);

    }

    /**
     * Creates all three helpers at once, each with its own database name and version 1. A failure
     * is reported, and any field not yet assigned keeps its old value.
     */
    public static void initDB(Context context) {
        try{
        dailyHoroscopesDb = new DailyHoroscopesDBHelper(context, "dailyhoroscopes",
                null, 1);
        qualitiesDb = new QualitiesDBHelper(context, "qualities",
                null, 1);
        quotesDb = new QuotesDBHelper(context, "quotes",
                null, 1);
        }catch (Exception e){
            new ExceptionHandler();
            ExceptionHandler.handleException(e,context);
        }

    }

    /**
     * Stores one row per language holding the quotes JSON and the date it belongs to, which
     * readQuotes later matches. The table name stays quotes for every language, so the lang column
     * is what tells rows apart.
     */
    public static void insertIntoQuotesDB(JSONObject quotes, String date, String lang, Context context) {

        if (quotesDb == null) {
            initDB(context);
        }
        SQLiteDatabase db = quotesDb.getWritableDatabase();
        quotesDb.clearTable(db, lang);
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("lang", lang);
        values.put("todays_quotes", quotes.toString());
        values.put("todays_date", date);
        String tableName = "quotes".replace("{lang}", lang);
        db.insert(tableName, null, values);
        db.close();
    }

    public static JSONObject readHoroscopes(String zodiac, String lang, Context context) {
        if (zodiac == null) {
            return null;
        }
        try {
            // A null zodiac has already returned null above. The zodiac is lowercased before
            // matching, and SQLite's LIKE ignores ASCII case by default, so Aries, aries and ARIES
            // all find the same row.
            String[] whereArgs = {zodiac.toLowerCase()};
            if (dailyHoroscopesDb == null) {
                initDB(context);
            }
            SQLiteDatabase db = dailyHoroscopesDb.getReadableDatabase();

            String tableName = "daily_horoscope_{lang}".replace("{lang}", lang);
            return queryJsonObject(db, tableName, new String[]{"horoscopes"},
                    "zodiac LIKE ?", whereArgs, context);

        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e,context);
            return null;
        }
    }

    /**
     * Returns the stored qualities JSON for lang, or null when lang is null, no row matches, or
     * reading fails.
     */
    public static JSONObject readQualities(String lang, Context context) {
        if (lang == null) {
            return null;
        }
        try {
            if (qualitiesDb == null) {
                initDB(context);
            }
            SQLiteDatabase db = qualitiesDb.getReadableDatabase();

            String[] whereArgs = {lang};

            return queryJsonObject(db, "qualities", new String[]{"qualities"},
                    "lang LIKE ?", whereArgs, context);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e,context);
            return null;
        }
    }

    /**
     * Both the language and the date must match, so quotes saved for an earlier date read back as
     * null.
     */
    public static JSONObject readQuotes(String lang,String date, Context context){
        if(lang == null){
            return null;
        }
        try {
            if (quotesDb == null) {
                initDB(context);
            }
            SQLiteDatabase db = quotesDb.getReadableDatabase();

            String[] whereArgs = {lang,date};


            return queryJsonObject(db, "quotes", new String[]{"todays_quotes"},
                    "lang LIKE ? AND todays_date LIKE ? " , whereArgs, context);

        }catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e,context);
            return null;
        }
    }

    /**
     * Expects an array of objects, each with name and horoscopes strings. An element that is
     * missing either key, or is not an object, is reported and skipped while the rest are still
     * inserted. For example, with three zodiacs where the second lacks horoscopes, the first and
     * third are stored.
     */
    public static void updateAllZodiacs(JSONArray allZodiacs, String lang, Context context) {
        if (dailyHoroscopesDb == null) {
            initDB(context);
        }
        SQLiteDatabase db = dailyHoroscopesDb.getWritableDatabase();
        dailyHoroscopesDb.clearTable(db, lang, context);
        JSONObject json;
        for (int i = 0; i < allZodiacs.length(); i++) {
            try {
                json = (JSONObject) allZodiacs.get(i);
                String name = json.getString("name");
                String horoscope = json.getString("horoscopes");
                if (!db.isOpen())
                    db = dailyHoroscopesDb.getWritableDatabase();
                insertDailyHoroscope(db, name, horoscope,lang);
            } catch (Exception e) {
                e.printStackTrace();
                new ExceptionHandler();
                ExceptionHandler.handleException(e,context);
            }
        }
        db.close();

    }

    /**
     * Unlike the other writers, this method catches and reports failures anywhere, including
     * inside insertQualities, instead of passing them to the caller.
     */
    public static void updateQualities(JSONObject allQualities, String lang, Context context) {
        try {
            if (qualitiesDb == null) {
                initDB(context);
            }
            insertQualities(allQualities,lang);
        } catch (Exception e1) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e1,context);
        }
    }

    private static void insertQualities(JSONObject qualities,String lang){
        SQLiteDatabase db = qualitiesDb.getWritableDatabase();
        qualitiesDb.clearTable(db, lang);
        ContentValues values = new ContentValues();
        values.put("lang", lang);
        values.put("qualities", qualities.toString());
        String tableName = "qualities".replace("{lang}", lang);
        db.insert(tableName, null, values);
        db.close();
    }

    /**
     * Runs the query and reads column 0 of the first row, which is the single projected column. On
     * a hit the cursor and the database are closed before the text is parsed. Text that is not
     * valid JSON is reported and gives null.
     */
    private static JSONObject queryJsonObject(SQLiteDatabase db, String tableName, String[] projection, String selection, String[] whereArgs, Context context) {
        Cursor cursor = db.query(
                tableName,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                whereArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String result = cursor.getString(0);
            cursor.close();
            db.close();
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                new ExceptionHandler();
                ExceptionHandler.handleException(e,context);
            }
        }
        return null;
    }
}
