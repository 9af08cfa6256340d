/*
 * Declares an empty class in the speex package, with no members.
 */
package com.ralsarex.mobile.classwork.support.tools.speex;

public class speexutil {
}
