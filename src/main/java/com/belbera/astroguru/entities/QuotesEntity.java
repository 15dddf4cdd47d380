/*
 * Names the database table and columns for quotes stored per date and language, with BaseColumns
 * adding the standard _ID and _COUNT names.
 */
package com.belbera.astroguru.entities;

import android.provider.BaseColumns;

public class QuotesEntity {
    public static abstract class QuotesEntry implements BaseColumns {
        public static final String TABLE_NAME = "quotes";
        public static final String COLUMN_NAME_TODAYS_DATE = "todays_date";
        public static final String COLUMN_NAME_TODAYS_QUOTES = "todays_quotes";
        public static final String COLUMN_NAME_LANG = "lang";
    }
}
