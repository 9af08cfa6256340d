package com.ralsarex.mobile.classwork.app;

/**
 * 常量接口，由各基类实现；结果码仍是 TaskManager 发出的数字
 */
public interface Constants {

    /**
     * 数据类型
     */
    public interface DATA_TYPE {
    }
}
