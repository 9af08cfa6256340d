package com.ralsarex.mobile.classwork.im.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误消息：{"type":"error","code":403,"message":"..."}
 */
public class AuthError extends MessageIn {

    private int code;
    private String message;

    public static AuthError fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        AuthError error = new AuthError();
        error.type = obj.getString("type");
        error.code = obj.getInt("code");
        error.message = obj.optString("message");
        return error;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErroMessage() {
        return message;
    }
}
