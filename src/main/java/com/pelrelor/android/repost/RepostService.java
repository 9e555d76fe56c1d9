/*
 * Watches the clipboard and posts a notification when the copied text passes
 * InstaUtils.isInstagramURL; tapping it opens RepActivity with the link. The clipboard listener is
 * added in onCreate and removed in onDestroy, so checks happen only while the service exists, and
 * onStartCommand asks the system to restart the service after it is killed.
 */
package com.pelrelor.android.repost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.pelrelor.android.R;

/**
 * Listening to clipboard.
 * When copied text is an Instagram URL shows notification
 * If user tapped the notification - launches editor
 */
public class RepostService extends Service {

    /**
     * Kept in a field so the same instance can be handed to removePrimaryClipChangedListener in
     * onDestroy.
     */
    private ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            performClipboardCheck();
        }
    };


    @Override
    public void onCreate() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.addPrimaryClipChangedListener(listener);
    }

    @Override
    public void onDestroy() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.removePrimaryClipChangedListener(listener);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    private void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks only at the first clip item, coerced to text; exceptions are logged and do not leave
     * the clipboard callback.
     */
    private void performClipboardCheck() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
                try {
                    if (clipboard.hasPrimaryClip()) {
                        ClipData primaryClip = clipboard.getPrimaryClip();
                        if (primaryClip.getItemCount() > 0) {
                            CharSequence text = primaryClip.getItemAt(0).coerceToText(this);
                            if (text != null && InstaUtils.isInstagramURL(text.toString()))
                                showNotif(text.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The fixed notification id makes a newly copied link replace the earlier notification instead
     * of stacking; auto-cancel removes it once tapped.
     */
    private void showNotif(String text) {
        Intent intentRep = createIntentRepostActivity(text);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle("Unfollowers Followers - Repost, save")
                        .setContentText("1 new SHARE URL")
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("1 new SHARE URL"))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);

        // Sets the same "link" key with the same value already placed in the bundle by
        // createIntentRepostActivity.
        intentRep.putExtra("link", text);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the newest
        // extras, so a tap opens the last copied URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentRep, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(59340, mBuilder.build());
    }

    @NonNull
    private Intent createIntentRepostActivity(String text) {
        System.out.println(ergre());
        Intent intentRep = new Intent(getApplicationContext(), RepActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("link", text);
        intentRep.putExtras(bundle);
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        intentRep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentRep;
    }

    public String ergre() {
        return "be";
    }
}
