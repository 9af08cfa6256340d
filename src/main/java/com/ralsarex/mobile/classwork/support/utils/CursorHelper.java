/*
 * Reads the cursor's current row by column name. The caller moves and closes the cursor.
 * getColumnIndexOrThrow makes a missing column throw IllegalArgumentException instead of reading
 * index -1.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.database.Cursor;

/**
 * 按列名读取Cursor当前行
 */
public class CursorHelper {

    /**
     * Never moved or closed here.
     */
    private Cursor mCursor;

    public CursorHelper(Cursor cursor) {
        mCursor = cursor;
    }

    public String getString(String columnName) {
        return mCursor.getString(mCursor.getColumnIndexOrThrow(columnName));
    }

    public int getInt(String columnName) {
        return mCursor.getInt(mCursor.getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return mCursor.getLong(mCursor.getColumnIndexOrThrow(columnName));
    }

    public byte[] getBlob(String columnName) {
        return mCursor.getBlob(mCursor.getColumnIndexOrThrow(columnName));
    }
}
