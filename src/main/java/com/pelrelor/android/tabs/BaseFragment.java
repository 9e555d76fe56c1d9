/*
 * Shared base for list tabs that hold a follower adapter and a ListView, giving subclasses helpers
 * for the host activity, snackbar messages, ads and a batch unfollow flow. initUnfollowControls
 * wires the top, bottom and history buttons, and the two unfollow buttons go through
 * showConfirmUnfollowDialog. After confirmation, unfollowAll gets a NextForUnfollow that picks an
 * adapter index by scanning from the top or from the bottom. unfollowAll then runs a worker thread
 * that unfollows up to PARTION_SIZE users and posts progress and list updates back to the UI
 * thread. endUnfollowProcess then hides the dialog, refreshes the tabs and tries to show an ad.
 * Subclasses must set adapter and list before these methods run.
 */
package com.pelrelor.android.tabs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.appodeal.ads.Appodeal;
import com.pelrelor.android.FavManager;
import com.pelrelor.android.R;
import com.pelrelor.android.act.AppMain;
import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.act.BaseActivity;
import com.pelrelor.android.history.HistActivity;
import com.pelrelor.android.ipaclient.a.InstagramApi;
import com.pelrelor.android.ipaclient.a.LoginRequiredException;
import com.pelrelor.android.ipaclient.object.Response;
import com.pelrelor.android.ipaclient.object.User;
import com.yandex.metrica.YandexMetrica;

public abstract class BaseFragment extends Fragment {

    /**
     * Supplies the adapter index of the next user to unfollow, or null when none is left; a null
     * ends the loop in unfollowAll.
     */
    public interface NextForUnfollow {
        Integer next();
    }

    /**
     * Upper bound on how many users one unfollowAll call unfollows; the actual batch is the
     * smaller of this and the adapter's row count.
     */
    public static final int PARTION_SIZE = 20;
    protected BaseFollowersAdapter adapter;
    protected ListView list;

    /**
     * Static, so it counts successful unfollows across all fragment instances for the life of the
     * process; once it reaches 80, every new batch starts with a rate tip.
     */
    private static int unfollowed = 0;

    public void update() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public FavManager getFavoriteManager() {
        return getApp().getFavManager();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Shows an ad only when one is already loaded and returns whether it was shown; nothing is
     * queued otherwise.
     */
    public boolean showAd() {
        if (Appodeal.isLoaded(3)) {
            Appodeal.show(getActivity(), 3);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks the calling thread, so call it only off the UI thread; an interrupt is printed and
     * swallowed, which cuts the wait short.
     */
    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the runnable without running it when the fragment is detached, so updates posted from
     * worker threads are lost instead of crashing.
     */
    public void runOnUiThread(Runnable r) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Throws if the fragment is detached, because getActivity() then returns null.
     */
    public AppMain getApp() {
        return (AppMain) getActivity().getApplication();
    }

    public void toast(String msg) {
        // The hosting activity must be a BaseActivity; otherwise the cast throws.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showSnakBar(msg);
        }
    }

    public InstagramApi getInstagram() {
        return getApp().getInstagram();
    }

    /**
     * Non-cancelable prompt shown when no sorted user data exists yet; the OK handler does nothing
     * beyond closing the dialog.
     */
    private void pleaseUseRefreshButton() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle("Refresh please!")
                .setIcon(R.drawable.ic_action_refresh)
                .setMessage("Use refresh button")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int arg1) {

                    }
                }).show();
    }

    /**
     * Set by the progress dialog's Cancel button and read by the worker loop before each user, so
     * a cancel takes effect only after the current unfollow request returns.
     */
    protected boolean unfollowingCanceled;

    protected void unfollowAll(final NextForUnfollow source) {
        YandexMetrica.reportEvent("unfollowAll button");

        // Nothing is unfollowed until the app's sorted user data exists; the user is asked to
        // refresh instead.
        if (getApp().getSortedUsers() == null) {
            pleaseUseRefreshButton();
            return;
        }

        // Reset on every run so that a cancel from an earlier batch does not stop this one.
        unfollowingCanceled = false;

        if (unfollowed >= 80) {
            toast("Tip: Don't unfollow more than 200 people per hour, 1000 per day");
        }

        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Unfollowing...");
        pd.setMessage("Please wait");
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new ProgressDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unfollowingCanceled = true;
            }
        });
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Fixes the batch size and the progress maximum before the loop starts: with 7 rows it is
        // min(20, 7) = 7, and with 50 rows it is 20. With 0 rows the loop ends at once.
        final int currentPartionSize = Math.min(PARTION_SIZE, adapter.getCount());
        pd.setMax(currentPartionSize);
        pd.setIndeterminate(false);
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                // i counts attempted unfollows, not successes. It advances after each request
                // whatever the status, so a run of failures still stops after currentPartionSize
                // tries.
                for (int i = 0; i < currentPartionSize && !unfollowingCanceled;) {
                    try {
                        Integer index = source.next();
                        if (index != null) {
                            // The index is used in the adapter's list right away, so the source
                            // must return an index that is valid for that list at this moment.
                            final User u = adapter.getUsers().get(index);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.setMessage("Unfollow: " + u.getUsername());
                                }
                            });

                            // Network call made on this worker thread; a LoginRequiredException or
                            // any other exception ends the whole batch in the catch blocks below.
                            Response r = getInstagram().unfollow(u.getPk());

                            i++;

                            // Only an "ok" status records the user in history, bumps the static
                            // counter and updates the shared data and the progress bar; any other
                            // status shows a retry message and moves on to the next user.
                            if ("ok".equals(r.getStatus())) {
                                getMainActivity().addUserToHistory(u);
                                unfollowed++;

                                // Copied into a final local because the UI runnable needs the
                                // value of i at this moment, not after later increments.
                                final int fi = i;

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Checked again on the UI thread, since the check made at
                                        // the start of the batch says nothing about later moments.
                                        if (getApp().getSortedUsers() != null) {
                                            getApp().getSortedUsers().unfollow(u);
                                        }
                                        pd.setProgress(fi);
                                        adapter.notifyDataSetChanged();
                                        updateAdapter();
                                    }
                                });

                            } else {
                                toast(getString(R.string.try_later));
                            }

                            // Pause between requests, failed ones included, to space out calls to
                            // the API.
                            Thread.sleep(150);
                        } else {
                            // nobody left to unfollow
                            break;
                        }
                    } catch (final LoginRequiredException ie) {
                        // On a login error the dialog is closed and the login screen is shown;
                        // returning here skips endUnfollowProcess, so no ad follows.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideLoading(pd);
                                getMainActivity().showLogin();
                            }
                        });
                        return;
                    } catch (final Exception e) {
                        // Any other error is reported with its message and shown to the user, and
                        // it ends the batch without endUnfollowProcess.
                        YandexMetrica.reportEvent("error unfollow " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                toast(getString(R.string.try_later) + ": " + e.getMessage());
                                hideLoading(pd);
                                updateAdapter();
                            }
                        });

                        return;
                    }
                }
                // Reached when the batch size is hit, when the user cancels, or when the source
                // returns null.
                endUnfollowProcess(pd);
            }
        }).start();
    }

    /**
     * Index of the first row that is not a favorite, or null if the list is empty or every row is
     * a favorite; favorites are never picked, so they survive a batch.
     */
    public Integer nextForUnfollowFromTop() {
        for (int i = 0; i < adapter.getCount(); i++) {
            User user = adapter.getUsers().get(i);
            if (!getFavoriteManager().isFavorite(user.getPk())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Same scan as nextForUnfollowFromTop, but from the last row upward.
     */
    public Integer nextForUnfollowFromBottom() {
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            User user = adapter.getUsers().get(i);
            if (!getFavoriteManager().isFavorite(user.getPk())) {
                return i;
            }
        }
        return null;
    }

    private void endUnfollowProcess(final ProgressDialog pd) {
        // should'be some delay.
        runOnUiThread(new Runnable() {
            // On the UI thread this refreshes the list, closes the dialog and rebuilds the tabs. A
            // helper thread then waits 500 ms before trying to show an ad, so the ad comes after
            // the dialog is gone.
            public void run() {

                adapter.notifyDataSetChanged();

                hideLoading(pd);
                updateAdapter();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sleep(500);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 showAd();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Calls both dismiss and cancel and ignores any exception, so it can be called on a dialog
     * that is already closed.
     */
    protected void hideLoading(ProgressDialog progress) {
        if (progress != null) {
            try {
                progress.dismiss();
                progress.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks MainActivity to update all tabs, not only this one; skipped when the fragment is
     * detached.
     */
    public void updateAdapter() {
        if (getMainActivity() != null) {
            getMainActivity().updateTabs();
        }
    }

    public interface ConfirmUnfollowListener {
        void onConfirm();
    }

    /**
     * The listener runs only when Yes is pressed; No just closes the dialog.
     */
    public void showConfirmUnfollowDialog(final ConfirmUnfollowListener listener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_unfollow_title))
                .setMessage(getString(R.string.confirm_unfollow_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * The view must contain the unfollow_from_top, unfollow_from_bottom and history views;
     * otherwise findViewById returns null and setting the listener throws.
     */
    protected void initUnfollowControls(View view) {
        Button topUnf = view.findViewById(R.id.unfollow_from_top);
        topUnf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmUnfollowDialog(new ConfirmUnfollowListener() {
                    @Override
                    public void onConfirm() {
                        unfollowAll(new NextForUnfollow() {
                            @Override
                            public Integer next() {
                                return nextForUnfollowFromTop();
                            }
                        });
                    }
                });
            }
        });

        Button bottomUnf = view.findViewById(R.id.unfollow_from_bottom);
        bottomUnf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmUnfollowDialog(new ConfirmUnfollowListener() {
                    @Override
                    public void onConfirm() {
                        unfollowAll(new NextForUnfollow() {
                            @Override
                            public Integer next() {
                                return nextForUnfollowFromBottom();
                            }
                        });
                    }
                });
            }
        });

        ImageButton history = view.findViewById(R.id.history);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), HistActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    /**
     * adapter.search returns the row to jump to, or null, in which case the list stays where it
     * is.
     */
    public void search() {
        if (adapter != null) {
            Integer result = adapter.search();

            if (result != null) {
                adapter.notifyDataSetChanged();
                list.setSelection(result);
            }
        }
    }
}
