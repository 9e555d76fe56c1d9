/*
 * Static helpers for handing off to the Instagram app. toast posts a long toast through
 * runOnUiThread, so it can be called from any thread. openUserPage and openMedia build an
 * instagram.com link and fire a VIEW intent restricted to the com.instagram.android package, and
 * they fall back to a toast when that fails. isInstagramURL checks whether text looks like a post
 * link.
 */
package com.pelrelor.android.repost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pelrelor.android.R;
import com.pelrelor.android.ipaclient.object.User;

public class InstaUtils {

    public static void toast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }


    public static void openUserPage(Activity context, User user) {
        Uri uri = Uri.parse("http://instagram.com/_u/" + user.getUsername());
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        System.out.println("vvf");
        likeIng.setPackage("com.instagram.android");
        // With the intent pinned to one package, startActivity throws when that app is missing,
        // and the catch turns that into the please_install toast.
        try {
            context.startActivity(likeIng);
        } catch (Exception e) {
            toast(context, context.getString(R.string.please_install));
        }
    }

    public static void openMedia(Activity context, String mediaId) {
        Uri uri = Uri.parse("http://instagram.com/p/" + mediaId);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        likeIng.setPackage("com.instagram.android");
        try {
            context.startActivity(likeIng);
        } catch (Exception e) {
            toast(context, context.getString(R.string.please_install));
        }
    }

    public static boolean isInstagramURL(String urlStr) {
        if (urlStr == null) return false;
        String lower = urlStr.trim().toLowerCase();
        return lower.contains("instagram.com/" + "p");
    }

}
