/*
 * Static file helpers. They turn a gallery Uri into a path, read a whole file into memory, and sum
 * or empty a directory tree recursively. They also format byte counts, including the free space on
 * external storage, as short strings.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileUtil {

    /** 图库返回的图片的文件路径 */
    public static String getPicturePath(Context context, Uri uri) {
        // A file Uri already holds the path. Any other Uri is resolved through the MediaStore DATA
        // column, giving null when there is no cursor or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /** 读取文件的全部字节 */
    public static byte[] LoadFilebyte(String path) throws IOException {
        // The whole file is held in memory. The stream is closed in finally even when a read
        // fails.
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** 文件夹下所有文件的大小 */
    public static long getFileDirSize(String path) {
        long size = 0;
        // listFiles is null when the path is not a readable directory, so that case and an empty
        // directory both count as 0.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFileDirSize(f.getAbsolutePath()) : f.length();
            }
        }
        return size;
    }

    /** 删除文件夹下的文件 */
    public static void deleteFileDir(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                // A subdirectory is emptied first because File.delete fails on a non-empty
                // directory. The directory at path itself is kept.
                if (f.isDirectory()) {
                    deleteFileDir(f.getAbsolutePath());
                }
                f.delete();
            }
        }
    }

    /** 文件大小的简短显示，如 "0B"、"12.5KB"、"3.2MB"、"1.1GB" */
    public static String showFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        // Examples: 1023 gives "1023B", 1536 gives "1.5KB" and 5000000 gives "4.8MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        } else {
            return df.format(size / (1024d * 1024 * 1024)) + "GB";
        }
    }

    /** SD卡剩余空间，没有SD卡时为"" */
    public static String showFileAvailable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast makes the product long. Example: 1000000 blocks of 4096 bytes exceed the int
        // range and show as "3.8GB".
        return showFileSize((long) stat.getAvailableBlocks() * stat.getBlockSize());
    }
}
