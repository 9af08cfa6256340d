package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新消息：content_type 为 txt、picture、audio、homework 或 notice；发给个人时 group_id 为0
 */
public class NewMessage extends MessageIn {

    private Contact from;
    private String content;
    private String contentType;
    private long timestamp;
    private long groupId;

    public static NewMessage fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        NewMessage msg = new NewMessage();
        msg.type = obj.getString("type");
        msg.from = Contact.fromJson(obj.getJSONObject("from"));
        msg.content = obj.getString("content");
        msg.contentType = obj.getString("content_type");
        msg.timestamp = obj.getLong("timestamp");
        msg.groupId = obj.optLong("group_id");
        return msg;
    }

    public Contact getFrom() {
        return from;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getGroupId() {
        return groupId;
    }
}
