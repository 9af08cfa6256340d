package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人状态变化：{"type":"status","id":..,"status":".."}
 */
public class Status extends MessageIn {

    private long id;
    private String status;

    public static Status fromJson_2(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Status s = new Status();
        s.type = obj.getString("type");
        s.id = obj.getLong("id");
        s.status = obj.optString("status");
        return s;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
