/*
 * Forwards isEmpty unchanged to the StringUtils of package ask.followers.
 */
package com.pelrelor.android.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return ask.followers.StringUtils.isEmpty(s);
    }
}
