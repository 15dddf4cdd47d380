/*
 * Manages a SQLite database holding a single qualities table of text rows keyed by a language
 * code. Any version change, up or down, drops the table and recreates it empty.
 */
package com.belbera.astroguru.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QualitiesDBHelper extends SQLiteOpenHelper {

    public QualitiesDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE qualities (lang VARCHAR,qualities TEXT )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path, so stored rows are discarded rather than kept.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing rows are not migrated; the table is rebuilt from scratch.
        deleteEntries(db);
        onCreate(db);
    }

    /**
     * When called outside an upgrade, the table is gone after this until onCreate runs again.
     */
    public void deleteEntries(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS qualities");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearTable(SQLiteDatabase db, String lang) {
        try {
            // The language is bound as a parameter, and rows for other languages are kept.
            db.execSQL("DELETE FROM qualities WHERE lang=?", new Object[]{lang});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
