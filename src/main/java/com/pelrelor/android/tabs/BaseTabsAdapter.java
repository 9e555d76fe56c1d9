/*
 * Base list adapter for the tabs, keeping the host MainActivity and holding the helpers rows call:
 * a spinner dialog for unfollow work, error snackbars and alerts, a remove-follower confirmation
 * and opening a user's profile. Subclasses map a clicked view back to its User through
 * getSelectedRow. openInstagramPage shares a static counter across all adapters, so every third
 * tap shows a loaded ad instead of opening the profile. The constructor requires the context to be
 * a MainActivity.
 */
package com.pelrelor.android.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.pelrelor.android.R;
import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.ipaclient.object.Response;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.repost.InstaUtils;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTabsAdapter extends ArrayAdapter<String> {

    public abstract int wow();

    /**
     * Static, so profile taps are counted across all adapter instances; it starts at 1.
     */
    private static int counter = 1;

    public BaseTabsAdapter(Context context, int resource) {
        super(context, resource);
        // The cast throws if the adapter is built with any other kind of context.
        activity = (MainActivity) context;

        System.out.println(wow());
    }

    public MainActivity activity;

    /** The same MainActivity as activity, set by the subclasses. */
    public MainActivity mainActivity;

    public abstract User getSelectedRow(View v);

    protected static int unfollowPressedCount = 0;

    /**
     * Only one dialog is tracked: a second showLoading replaces the reference, so hideLoading
     * closes only the latest dialog.
     */
    protected ProgressDialog progress;

    /**
     * Any exception, including a null activity or a null getSortedUsers() result, is treated as "not
     * following".
     */
    protected boolean isFollowing(User user) {
        try {
            return activity.getAppMain().getSortedUsers().isFollowing(user);
        } catch (Exception e) {
        }
        return false;
    }

    public void showLoading() {
        showLoading("Unfollowing...");
    }

    /**
     * Any failure while building or showing the dialog is printed and ignored rather than thrown
     * to the caller.
     */
    public void showLoading(String optTitle) {
        try {
            progress = new ProgressDialog(activity);
            progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            progress.setTitle(optTitle);
            progress.setMessage("Please wait");
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only while the dialog is showing and swallows errors, so it can be called after a
     * failed or already closed showLoading.
     */
    public void hideLoading() {
        if (progress != null) {
            try {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The OK handler only reports an analytics event.
     */
    public void connectionErrorAlert() {
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Connection problem!")
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.connection_problem_msg))
                    .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            YandexMetrica.reportEvent("connection_error_single_unf_pressed");
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openInstagramPage(View v) {
        Map<String, Object> params = new HashMap<>();
        params.put("counter", counter);
        params.put("isLoaded", Appodeal.isLoaded(3));
        YandexMetrica.reportEvent("counter", params);

        // The counter is bumped before the check, so taps starting from 1 see 2, 3, 4 and so on.
        // The second tap (counter 3) and every third tap after it show an ad if one is loaded, and
        // those taps do not open the profile.
        counter++;

        if (counter % 3 == 0 && Appodeal.isLoaded(3)) {
            Appodeal.show(activity, 3);
        } else {
            // getSelectedRow may return null, in which case the tap does nothing.
            User user = getSelectedRow(v);
            if (user != null) {
                InstaUtils.openUserPage(activity, user);
            }
        }
    }

    protected void processException() {
        hideLoading();
        activity.showSnakBar("Try again later or " + getContext().getString(R.string.connection_problem_msg));
    }

    protected void showError(Response r) {
        // Falls back to a fixed text when the response or its message is missing, so the contains
        // check below never sees null.
        final String message = r != null && r.getMessage() != null ? r.getMessage() : "11";
        YandexMetrica.reportEvent("unfollow er: " + message);
        activity.showSnakBar(activity.getString(R.string.try_later));

        // A message that contains "checkpoint" also opens the Instagram app through MainActivity,
        // in addition to the snackbar.
        if (message.contains("checkpoint")) {
            YandexMetrica.reportEvent("error: checkpoint");

            activity.openInstagramApp();
        }
    }

    public void showError() {
        activity.showSnakBar(activity.getString(R.string.try_later));
    }

    public interface ConfirmRemoveListener {
        void onConfirm();
    }

    /**
     * The username fills the placeholder in the confirmation text; the listener runs only when
     * Remove is pressed.
     */
    public void showConfirmRemoveDialog(String username, final ConfirmRemoveListener listener) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.remove_follower_confirm_title))
                .setMessage(activity.getString(R.string.remove_follower_confirm_text, username))
                .setPositiveButton(activity.getString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public String getSearchQuery() {
        return activity.getSearchQuery();
    }

    /**
     * Plain holder for one row's views; it has no logic of its own, so filling and reading it is
     * left to the subclasses.
     */
    public static class RowViewHolder {
        public ImageView userPicture, favorite;
        public Button followButton, unfollow;
        public View rootView;
        public TextView username, fullname;

        public ImageButton removeFollower;
    }
}
