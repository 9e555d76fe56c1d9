/*
 * A WorkManager Worker whose doWork reports success right away, with helper methods kept beside
 * it. The helpers post a tapable notification that opens MainActivity, decode a Bitmap from a
 * content Uri, check whether the screen is interactive or the hour falls in daytime, and store
 * timestamps under string ids in the "refrg" SharedPreferences.
 */
package ask.followers.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ask.followers.MainActivity;
import ask.followers.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.Calendar;

public class NotificationWorker extends Worker {

    public static final String TAG = "werg4werh";

    /**
     * Id of the notification channel registered by createNotificationChannel and used by
     * showNotif.
     */
    public static final String CHANNEL_ID = "wefth675rty";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }

    /**
     * An interruption or other exception is printed and then ignored, so the call returns early
     * without failing.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs an analytics event, then posts a notification whose tap opens MainActivity with
     * "notification_interactive" set to true. The TaskStackBuilder adds MainActivity's parent
     * stack so Back goes through it. FLAG_IMMUTABLE meets the mutability flag that newer Android
     * versions require.
     */
    private void showNotif(Bitmap bitmap) {
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_show_gallery_new", null);

        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.putExtra("notification_interactive", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(mainIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_IMMUTABLE
                );


        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; older versions get an empty channel id
        String channelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        } else {
            channelId = "";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_baseline_camera_alt_24)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setOngoing(false)
                .setLargeIcon(bitmap)
                .setContentTitle(getApplicationContext().getString(R.string.new_message))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_EVENT);

        Notification notification = builder.build();



        // The fixed id 0 means each new notification replaces the previous one.
        notificationManager.notify(0, notification);
    }

    /**
     * Returns null when the stream can't be opened or read, and decodeStream also returns null for
     * data that is not an image. The finally block closes the stream again, which has no effect on
     * a stream that is already closed.
     */
    private Bitmap bitmapFromUri(Uri uri) {
        InputStream input = null;
        try {
            input = getApplicationContext().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(input);
        }
        return null;
    }

    private void closeInputStream(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether the device's screen is currently in its interactive (on) state.
     */
    public boolean isInteractive() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * The channel is created with high importance, then lowered to default before it is
     * registered, so default is what applies. Android does not raise the importance of a channel
     * that already exists when it is registered again.
     */
    public String createNotificationChannel(NotificationManager notificationManager){
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getApplicationContext().getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        return CHANNEL_ID;
    }

    /**
     * True for hours 8 through 22. A time of 07:59 gives hour 7 and returns false, 22:59 returns
     * true, and 23:00 returns false.
     */
    public static boolean isDay() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour > 7 && hour < 23;
    }

    /**
     * commit writes synchronously, so the stored time is in place before this returns.
     */
    public void setTime(String id) {
        getApplicationContext().getSharedPreferences("refrg", Context.MODE_PRIVATE).edit().putLong(id, System.currentTimeMillis()).commit();
    }

    public long getTime(String id) {
        // Returns -1 when the id has never been stored.
        return getApplicationContext().getSharedPreferences("refrg", Context.MODE_PRIVATE).getLong(id, -1);
    }


}
