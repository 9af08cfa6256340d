package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天联系人
 */
public class Contact {

    private long id;
    private String name;
    private int type;
    private String status;
    private long groupId;
    private String groupName;
    private String avatarUrl;

    public static Contact fromJson(JSONObject obj) throws JSONException {
        Contact c = new Contact();
        c.id = obj.getLong("id");
        c.name = obj.optString("name");
        c.type = obj.optInt("type");
        c.status = obj.optString("status");
        c.groupId = obj.optLong("group_id");
        c.groupName = obj.optString("group_name");
        c.avatarUrl = obj.optString("avatar_url");
        return c;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
