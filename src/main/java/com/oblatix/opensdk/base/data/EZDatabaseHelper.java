package com.oblatix.opensdk.base.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's own database file. No table is used by the SDK's present code, so none is made.
 */
public class EZDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ezopensdk.db";
    private static final int DATABASE_VERSION = 1;

    public EZDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
