/*
 * Builds the parameter Bundles that the request tasks in this package send. Each static method
 * makes a new Bundle, stores its arguments under fixed key names and returns it, with no network
 * work. Numbers are mostly turned into text with String.valueOf, so readers fetch them as strings.
 * The methods share no state and can be called in any order.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;
import android.text.TextUtils;

public class RequestUtils {

    /**
     * Stores name and password as given, with null kept as null, and adds the fixed client_id
     * value.
     */
    public static Bundle createLoginParams(String name, String password) {
        Bundle params = new Bundle();
        params.putString("login_name", name);
        params.putString("password", password);
        params.putString("client_id", "YOUR_CLIENT_ID");
        return params;
    }

    /**
     * The type number is stored as text, so 2 becomes "2" under fetch_members.
     */
    public static Bundle createContactsParams(int type) {
        Bundle params = new Bundle();
        params.putString("fetch_members", String.valueOf(type));
        return params;
    }

    /**
     * Paging values are sent as decimal strings, so max_id 120 and count 20 become "120" and "20".
     */
    public static Bundle createHomeWorkListParams(long max_id, int count) {
        Bundle params = new Bundle();
        params.putString("max_id", String.valueOf(max_id));
        params.putString("count", String.valueOf(count));
        return params;
    }

    /**
     * attachments passes through as one prebuilt string, while send_sms is an int sent as text,
     * for example 1 becomes "1".
     */
    public static Bundle createHomeWorkCreateParams(String subject, String class_id, String attachments, int send_sms) {
        Bundle params = new Bundle();
        params.putString("subject", subject);
        params.putString("class_id", class_id);
        params.putString("attachments", attachments);
        params.putString("send_sms", String.valueOf(send_sms));
        return params;
    }

    /**
     * Both ids become decimal text, so id 7 and max_id 0 become "7" and "0".
     */
    public static Bundle createHomeWorkCommentListParams(long id, long max_id) {
        Bundle params = new Bundle();
        params.putString("id", String.valueOf(id));
        params.putString("max_id", String.valueOf(max_id));
        return params;
    }

    public static Bundle createHomeWorkCommentAddParams(long id, String content) {
        Bundle params = new Bundle();
        params.putString("id", String.valueOf(id));
        params.putString("content", content);
        return params;
    }

    /**
     * The file path goes under "pic", the same key UploadPhotoTask sets as its upload file key, so
     * the two must change together.
     */
    public static Bundle createUploadPhotoParams(String filepath, String saveinfo, String aid, String desc, String clazzid, String userName) {
        Bundle params = new Bundle();
        params.putString("pic", filepath);
        params.putString("album_id", saveinfo);
        params.putString("aid", aid);
        // A space is always added, so "Trip" becomes "Trip " and a null desc becomes "null ".
        params.putString("caption", desc + " ");
        params.putString("clazz_id", clazzid);
        params.putString("username", userName);
        params.putString("sendorigin", "a01");
        return params;
    }

    /**
     * Sends username and password with a fixed grant_type of "password", a fixed scope and fixed
     * client values, so callers supply only the two credentials.
     */
    public static Bundle createOAuthParams(String username, String password) {
        Bundle params = new Bundle();
        params.putString("username", username);
        params.putString("password", password);
        params.putString("grant_type", "password");
        params.putString("scope", "code");
        params.putString("client_id", "YOUR_CLIENT_ID");
        params.putString("client_secret", "YOUR_CLIENT_SECRET");
        return params;
    }

    public static Bundle createFeedbackParams(String content) {
        Bundle params = new Bundle();
        params.putString("content", content);
        return params;
    }

    public static Bundle createPwdsetParams(String original_pwd, String new_pwd) {
        Bundle params = new Bundle();
        params.putString("original_pwd", original_pwd);
        params.putString("new_pwd", new_pwd);
        return params;
    }

    /**
     * The "pic" key matches the upload file key that UploadAvatarTask sets.
     */
    public static Bundle createUploadAvatarParams(String filepath) {
        Bundle params = new Bundle();
        params.putString("pic", filepath);
        return params;
    }

    public static Bundle createVersioonInfoParams(String city, String modileModel, String version) {
        Bundle params = new Bundle();
        // Joins the three parts with hyphens, so "A", "B" and "1.0" give "A-B-1.0". A null part
        // becomes "null", and a part that holds a hyphen can't be split back out.
        params.putString("clientInfo", city + "-" + modileModel + "-" + version);
        return params;
    }

    public static Bundle createUploadAttachmentParams(String filepath, String contentType) {
        Bundle params = new Bundle();
        params.putString("file", filepath);
        params.putString("contentType", contentType);
        return params;
    }

    public static Bundle createUpdateVersionParams(String version) {
        Bundle params = new Bundle();
        // The app name is fixed, and only the version string varies, sent under "code".
        params.putString("app", "classwork");
        params.putString("code", version);
        return params;
    }

    public static Bundle createChangeUserInfoParams(String avatarPath, String name) {
        Bundle params = new Bundle();
        // The file key is added only for a non-null, non-empty path, so a name-only change sends
        // just "name".
        if (!TextUtils.isEmpty(avatarPath)) {
            params.putString("file", avatarPath);
        }
        params.putString("name", name);
        return params;

    }

    public static Bundle createChangeUserPasswordParams(String oldPsw, String newPsw) {
        Bundle params = new Bundle();
        params.putString("oldPassword", oldPsw);
        params.putString("newPassword", newPsw);
        return params;
    }

    public static Bundle xxt_loginParams(String loginname, String password, String province) {
        Bundle params = new Bundle();
        params.putString("loginname", loginname);
        params.putString("password", password);
        params.putString("province", province);
        return params;

    }

    /**
     * saveUserInfo and saveOrg are stored with putInt, unlike the rest of this class, so anything
     * reading them needs getInt rather than getString.
     */
    public static Bundle add_user(int saveUserInfo, int saveOrg, String key, String province, String loginName, String password, String name, String dn, String user_img) {
        Bundle params = new Bundle();
        params.putInt("saveUserInfo", saveUserInfo);
        params.putInt("saveOrg", saveOrg);
        params.putString("key", key);
        params.putString("province", province);
        params.putString("loginName", loginName);
        params.putString("password", password);
        params.putString("name", name);
        params.putString("dn", dn);
        params.putString("client_id", "YOUR_CLIENT_ID");
        // "pic" is left out when user_img is null or empty, so the other fields are sent alone.
        if (!TextUtils.isEmpty(user_img)) {
            params.putString("pic", user_img);
        }
        return params;
    }

}
