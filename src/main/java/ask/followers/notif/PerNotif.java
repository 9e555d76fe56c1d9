/*
 * Declares a static start method taking a Context; its body does nothing.
 */
package ask.followers.notif;

import android.content.Context;

public class PerNotif {

    public static void start(Context context) {
    }
}
