/*
 * Creates and maintains the SQLite table quotes, which keeps a language, a date string and that
 * day's quotes as text in each row. Any change of schema version, up or down, drops the table and
 * recreates it empty. clearTable removes one language's rows with a bound parameter.
 */
package com.belbera.astroguru.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuotesDBHelper extends SQLiteOpenHelper {

    public QuotesDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        final String SQL_CREATE_MAIN = "CREATE TABLE quotes (" +
                "lang VARCHAR," +
                "todays_quotes" + " TEXT," +
                "todays_date VARCHAR " +
                " )";
        db.execSQL(SQL_CREATE_MAIN);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteEntries(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades take the same drop-and-recreate path. Without this override,
        // SQLiteOpenHelper's default would throw on a lower version.
        onUpgrade(db, oldVersion, newVersion);
    }

    public void deleteEntries(SQLiteDatabase db) {
        try {
            // Errors are printed and not rethrown, so onUpgrade still goes on to run onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + "quotes");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearTable(SQLiteDatabase db, String lang) {
        try {
            db.execSQL("DELETE FROM " + "quotes" + " WHERE " + "lang" + "=?", new Object[]{lang});
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
