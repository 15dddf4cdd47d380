/*
 * Names the database table and columns holding qualities text per language, with BaseColumns
 * adding the standard _ID and _COUNT names.
 */
package com.belbera.astroguru.entities;

import android.provider.BaseColumns;

public class QualitiesEntity {
    public static abstract class QualitiesEntry implements BaseColumns {
        public static final String TABLE_NAME = "qualities";
        public static final String COLUMN_NAME_QUALITIES = "qualities";
        public static final String COLUMN_NAME_LANG = "lang";
    }
}
