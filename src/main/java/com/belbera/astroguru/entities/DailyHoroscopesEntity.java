/*
 * Defines the database table and column name constants for daily horoscope rows keyed by zodiac,
 * with BaseColumns adding _ID and _COUNT.
 */
package com.belbera.astroguru.entities;

import android.provider.BaseColumns;

public class DailyHoroscopesEntity {
    public static abstract class DailyHoroscopeEntry implements BaseColumns {
        public static final String TABLE_NAME = "daily_horoscope_{lang}";

        public static final String COLUMN_NAME_ZODIAC = "zodiac";
        public static final String COLUMN_NAME_HOROSCOPES = "horoscopes";
    }
}
