package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天服务器发来的消息，按 type 区分
 */
public class MessageIn {

    protected String type;

    public static MessageIn fromJson(String json) throws JSONException {
        MessageIn in = new MessageIn();
        in.type = new JSONObject(json).getString("type");
        return in;
    }

    public String getType() {
        return type;
    }
}
