package com.ralsarex.mobile.classwork.data.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DBUtils {

    /**
     * 插入或替换一行
     *
     * @return 行ID，-1表示失败
     */
    public static long replaceValues(SQLiteDatabase db, String table, ContentValues values) {
        return db.replace(table, null, values);
    }
}
