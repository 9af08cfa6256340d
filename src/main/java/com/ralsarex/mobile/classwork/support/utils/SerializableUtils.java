/*
 * Round-trips objects through Java serialization in memory. Both directions log and return null on
 * any failure, such as a non-serializable object or unreadable bytes, so a null result may mean
 * either failure or null input.
 */
package com.ralsarex.mobile.classwork.support.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java序列化：对象与字节数组互转
 */
public class SerializableUtils {

    public static byte[] toByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing flushes the object stream's buffered data into bos before the bytes are
            // taken.
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            L.e("SerializableUtils", e);
            return null;
        }
    }

    /** 字节数组还原为对象，null时返回null */
    public static Object formBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (Exception e) {
            L.e("SerializableUtils", e);
            return null;
        }
    }
}
