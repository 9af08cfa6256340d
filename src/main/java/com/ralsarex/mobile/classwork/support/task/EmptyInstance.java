/*
 * Shared zero-length String and Object arrays, reusable as empty values.
 */
package com.ralsarex.mobile.classwork.support.task;

public interface EmptyInstance {

    static final String[] EMPTY_STRINGS = new String[0];

    static final Object[] EMPTY_ARRAY = new Object[0];
}
