/*
 * Stand-in for AppMetrica, a reporting service: events and errors go to the log.
 */
package com.yandex.metrica;

import android.util.Log;

import java.util.Map;

public class YandexMetrica {

    private static final String TAG = "AppMetrica";

    public static void reportEvent(String eventName) {
        Log.i(TAG, eventName);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, eventName + " " + attributes);
    }

    public static void reportError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
