package com.ralsarex.mobile.classwork.app;

import com.ralsarex.mobile.classwork.data.bean.Account;

/**
 * 提供当前账号信息的组件（Activity、Fragment）
 */
public interface ISchoolComponent {

    /** 当前用户账号 */
    Account getAccount();

    /** 是否是老师 */
    boolean isTeacher();

    /** 是否是家长 */
    boolean isParent();

    /** 当前用户登录名 */
    String getAccountName();

    /** 用户认证已过期 */
    void onTokenExpires();
}
