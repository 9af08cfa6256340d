/*
 * Builds a login message: the action set to the login value, the given token under "token", and a
 * fixed platform marker under "from".
 */
package com.ralsarex.mobile.classwork.im.bean;

/**
 * 通讯登录对象
 */
public class LoginAction extends Action {

    public LoginAction(String access_token) {
        super();

        // action
        put(KEY_ACTION, VALUE_LOGIN);
        // token
        put("token", access_token);
        // from，值为android
        put("from", "android");
    }
}
