package com.renvofen.malayalamtalkies.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Response cache: one row per code and page number. expiry and logTime are the decimal seconds of
 * SystemClock.elapsedRealtime that KTAPP writes and compares; they come back as the same strings.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newsCache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NEWS = "news";

    private static final String KEY_CODE = "code";
    private static final String KEY_PARENT_CODE = "parentCode";
    private static final String KEY_PAGE_NUMBER = "pagenumber";
    private static final String KEY_NEWS_DATA = "newsdata";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_LOG_TIME = "logTime";

    private static DatabaseHandler sInstance;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NEWS + " ("
                + KEY_CODE + " TEXT NOT NULL, "
                + KEY_PARENT_CODE + " TEXT, "
                + KEY_PAGE_NUMBER + " INTEGER NOT NULL, "
                + KEY_NEWS_DATA + " TEXT, "
                + KEY_EXPIRY + " INTEGER, "
                + KEY_LOG_TIME + " INTEGER, "
                + "UNIQUE (" + KEY_CODE + ", " + KEY_PAGE_NUMBER + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
        onCreate(db);
    }

    /**
     * Returns newsdata, expiry and logTime of the row, or null when there is none.
     */
    public HashMap<String, String> getNewsDataItem(String code, int pageNumber) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NEWS, new String[]{KEY_NEWS_DATA, KEY_EXPIRY, KEY_LOG_TIME},
                KEY_CODE + " = ? AND " + KEY_PAGE_NUMBER + " = ?",
                new String[]{code, String.valueOf(pageNumber)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            HashMap<String, String> item = new HashMap<String, String>();
            item.put(KEY_NEWS_DATA, cursor.getString(0));
            item.put(KEY_EXPIRY, cursor.getString(1));
            item.put(KEY_LOG_TIME, cursor.getString(2));
            return item;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the String values code, parentCode, pagenumber, newsdata, expiry and logTime of the
     * map, replacing any row of the same code and page.
     */
    public void insertNews(HashMap<String, Object> map) {
        ContentValues values = new ContentValues();
        values.put(KEY_CODE, (String) map.get(KEY_CODE));
        values.put(KEY_PARENT_CODE, (String) map.get(KEY_PARENT_CODE));
        values.put(KEY_PAGE_NUMBER, (String) map.get(KEY_PAGE_NUMBER));
        values.put(KEY_NEWS_DATA, (String) map.get(KEY_NEWS_DATA));
        values.put(KEY_EXPIRY, (String) map.get(KEY_EXPIRY));
        values.put(KEY_LOG_TIME, (String) map.get(KEY_LOG_TIME));
        getWritableDatabase().insertOrThrow(TABLE_NEWS, null, values);
    }

    public void deleteParentCode(String parentCode) {
        getWritableDatabase().delete(TABLE_NEWS, KEY_PARENT_CODE + " = ?", new String[]{parentCode});
    }

    public void clearCache() {
        getWritableDatabase().delete(TABLE_NEWS, null, null);
    }
}
