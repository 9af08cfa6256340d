package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 发往聊天服务器的消息，键值对
 */
public class MessageOut {

    private Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        mValues.put(key, value);
    }

    /**
     * 消息的JSON文本
     */
    public static String json(MessageOut out) {
        return new JSONObject(out.mValues).toString();
    }
}
