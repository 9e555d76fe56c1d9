/*
 * Starts RepostService whenever a broadcast reaches this receiver, but only on Android versions
 * below N; on N and newer it does nothing.
 */
package com.pelrelor.android.repost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent i = new Intent(context, RepostService.class);
            context.startService(i);
        }
    }
}
