package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表：friends 个人，class_friends 班级
 */
public class FriendList extends MessageIn {

    private List<Contact> friends;
    private List<Contact> classFriends;

    public static FriendList fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        FriendList list = new FriendList();
        list.type = obj.getString("type");
        list.friends = parseContacts(obj.optJSONArray("friends"));
        list.classFriends = parseContacts(obj.optJSONArray("class_friends"));
        return list;
    }

    private static List<Contact> parseContacts(JSONArray array) throws JSONException {
        List<Contact> contacts = new ArrayList<Contact>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                contacts.add(Contact.fromJson(array.getJSONObject(i)));
            }
        }
        return contacts;
    }

    public List<Contact> getFriends() {
        return friends;
    }

    public List<Contact> getClassFriends() {
        return classFriends;
    }
}
