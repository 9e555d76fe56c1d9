/*
 * A single Robolectric test used as a command-line harness and driven only by system properties.
 * It asserts nothing and only prints what it finds. Control runs from an optional service start
 * and notification scan, to choosing the activity, to idling the main looper, and then to a
 * recursive walk of the view tree through print.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part: boots the manifest's Application, starts the activity named by
 * -Dactivity (with -Dlink as its "link" extra), lets the main looper settle and prints the text
 * the screen shows. With -Dservice it first starts that service as the platform does, copies
 * -Dclip to the clipboard, prints the notifications posted and, with no -Dactivity, taps the
 * newest one.
 *   mvn -q test -Dtest=Start -Dactivity=ask.followers.MainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The intent is built even when link is unset; putExtra then stores a null value under
        // "link".
        Intent intent = new Intent().putExtra("link", System.getProperty("link"));
        if (System.getProperty("service") != null) {
            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            Robolectric.buildService(Class.forName(System.getProperty("service")).asSubclass(Service.class)).create().startCommand(0, 1);
            Context context = RuntimeEnvironment.getApplication();
            context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", System.getProperty("clip", "")));
            // Idling runs the work the service and the clipboard change posted to the main looper
            // before the notifications are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("== notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT));
                // Each pass overwrites intent, so after the loop it holds the content intent of
                // the last notification returned; with none posted, the link intent stays.
                intent = shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        // An explicit -Dactivity wins; otherwise the notification intent's component is used, and
        // with no component MainActivity.
        String name = System.getProperty("activity", intent.getComponent() == null ? "ask.followers.MainActivity" : intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Thirty rounds of 100 ms advance both simulated and real time by about three seconds, so
        // background threads can post their results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Hidden views are skipped along with their whole subtree, since isShown checks every
        // ancestor.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in parentheses, so a hint "Name" gives "(Name)"
            // and a missing hint gives "(null)"; other empty text views print nothing.
            String shown = text.getText().length() == 0 && text instanceof EditText ? "(" + text.getHint() + ")" : text.getText().toString();
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
