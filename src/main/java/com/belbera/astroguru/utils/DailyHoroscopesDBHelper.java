/*
 * Creates and resets the SQLite tables for daily horoscopes, one table per entry in
 * LocaleHelper.languages, named daily_horoscope_ followed by that language code. Each table holds
 * a zodiac column and a horoscopes text column. Any schema version change, up or down, drops every
 * such table and creates it again, so stored horoscopes are lost and must be loaded again.
 */
package com.belbera.astroguru.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belbera.astroguru.ExceptionHandler;

public class DailyHoroscopesDBHelper extends SQLiteOpenHelper {

    public DailyHoroscopesDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        for(int i = 0; i < LocaleHelper.languages.length; i++) {
            sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES.replace("{lang}", LocaleHelper.languages[i]));
        }
    }

    /**
     * Routes downgrades to the same drop-and-recreate path; SQLiteOpenHelper otherwise throws on a
     * downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        deleteEntries(sqLiteDatabase);
        onCreate(sqLiteDatabase);
    }

    public void deleteEntries(SQLiteDatabase sqLiteDatabase) {
        for(int i = 0; i < LocaleHelper.languages.length; i++) {
            sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES.replace("{lang}", LocaleHelper.languages[i]));
        }
    }
    /**
     * Empties one language's table but keeps the table itself; failures, such as a missing table,
     * are reported and not rethrown.
     */
    public void clearTable(SQLiteDatabase sqLiteDatabase, String language, Context context) {
        try {
            sqLiteDatabase.execSQL(SQL_CLEAR_TABLE.replace("{lang}", language));
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
        }
    }

    static final String SQL_CREATE_ENTRIES = "CREATE TABLE daily_horoscope_{lang} (zodiac VARCHAR,horoscopes TEXT )";
    static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS daily_horoscope_{lang}";
    static final String SQL_CLEAR_TABLE = "DELETE FROM daily_horoscope_{lang}";
}
