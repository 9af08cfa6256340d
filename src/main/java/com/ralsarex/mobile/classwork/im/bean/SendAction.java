package com.ralsarex.mobile.classwork.im.bean;

/**
 * 发送消息动作：发给个人时带 to，发给班级时带 group_id
 */
public class SendAction extends Action {

    private SendAction(String key, long id, String content, String contentType) {
        super();
        put(KEY_ACTION, VALUE_SEND);
        put(key, id);
        put("content", content);
        put("content_type", contentType);
    }

    /** 文本消息 */
    public static String sendText(long toId, String content) {
        return json(new SendAction("to", toId, content, "txt"));
    }

    public static String sendTextToGroup(long groupId, String content) {
        return json(new SendAction("group_id", groupId, content, "txt"));
    }

    /** 图片消息，内容为图片url */
    public static String sendPicture(long toId, String url) {
        return json(new SendAction("to", toId, url, "picture"));
    }

    public static String sendPictureToGroup(long groupId, String url) {
        return json(new SendAction("group_id", groupId, url, "picture"));
    }

    /** 语音消息，内容为 "秒数,url" */
    public static String sendAudio(long toId, String content) {
        return json(new SendAction("to", toId, content, "audio"));
    }

    public static String sendAudioToGroup(long groupId, String content) {
        return json(new SendAction("group_id", groupId, content, "audio"));
    }
}
