package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人状态变化：{"type":"status","id":..,"status":".."}（ChatService.notifyNewStatus 不读其中的内容）
 */
public class Status extends MessageIn {

    public static Status fromJson(String json) throws JSONException {
        Status s = new Status();
        s.type = new JSONObject(json).getString("type");
        return s;
    }
}
