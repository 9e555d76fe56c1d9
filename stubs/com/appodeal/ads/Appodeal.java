/*
 * Stand-in for Appodeal, an ad service: no ad is ever loaded, so none is shown.
 */
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
