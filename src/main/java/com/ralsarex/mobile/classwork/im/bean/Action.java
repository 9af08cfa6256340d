/*
 * Holds the protocol key under which an outgoing message names its action, plus the action values;
 * subclasses such as LoginAction fill the message through put with these constants.
 */
package com.ralsarex.mobile.classwork.im.bean;

/**
 * 聊天协议动作对象
 */
@SuppressWarnings("ALL")
public class Action extends MessageOut {

    public final static String KEY_ACTION = "action"; // key action

    public final static String VALUE_SEND = "send"; // 发送文本消息
    public final static String VALUE_LOGIN = "login"; // 登录
    public final static String VALUE_HB = "hb"; // 心跳
    public final static String VALUE_CREATE_GROUP = "create_group"; // 创建讨论组
    public final static String VALUE_GET_CONTACT = "roster"; // 获取通讯录
    public final static String VALUE_EXIT_GROUP = "quit_group"; // 退出群组
}
