/*
 * Builds a ranked list of followers by how much they engaged with the user's recent posts, and
 * shows it in a list tab. Pressing refresh opens a dialog that sets how many recent posts to scan
 * (5, 10 or 20), and its Next button calls load, which shows a progress dialog and does the
 * network work on a new thread. That thread counts likers and commenters per post, turns every
 * follower into a Ghost carrying those counts, puts the followed ones first, sorts each group by
 * total engagement, highest first, and stores the result in the app object. loadCanceled is shared
 * between the progress dialog's cancel button and the worker thread.
 */
package com.pelrelor.android.tabs.ghost;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.pelrelor.android.R;
import com.pelrelor.android.ipaclient.a.LoginRequiredException;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.FeedResponse;
import com.pelrelor.android.ipaclient.object.Item;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.tabs.BaseRefreshFragment;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GhostTabFragment extends BaseRefreshFragment {

    /**
     * Number of most recent feed posts to scan. It starts at 5 and only the choice made in
     * openDialog replaces it, so the choice carries over between refreshes while the fragment
     * lives.
     */
    private int scanningSize = 5;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ghost, container, false);

        initRefresh(view);

        list = view.findViewById(R.id.list);
        // The adapter is built from the main activity and the row layout, and it reads its rows
        // from the activity, not from this fragment.
        adapter = new GhostTabsAdapter(getMainActivity(), R.layout.row_ghost);
        list.setAdapter(adapter);

        updateTip();

        return view;
    }

    @Override
    public int wow() {
        return 0;
    }

    @Override
    public boolean isContentEmpty() {
        // Content counts as empty when no ranking has been stored yet (null) or the stored ranking
        // has no entries.
        return getApp().getGhosts() == null || getApp().getGhosts().isEmpty();
    }

    @Override
    public void updateTipAndAdapter() {
        updateTip();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshPressed() {
        // Refresh does not load directly: the scan-size dialog runs first, and its Next button
        // starts load.
        openDialog();
    }

    /**
     * Must run on the UI thread, because it builds and shows the progress dialog before starting
     * the worker thread. loadCanceled is reset first because the flag outlives an earlier
     * cancelled run; left set, the new scan would stop at its first post.
     */
    protected void load() {
        loadCanceled = false;
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle(getString(R.string.like_counting));
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        // The cancel button only raises the flag. The worker checks it at the start of each post,
        // so requests already running for the current post still finish.
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadCanceled = true;
            }
        });
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The post count is unknown until the feed arrives, so the maximum starts at 0 and the
        // worker sets it once the count is known.
        pd.setMax(0);
        pd.setIndeterminate(false);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    YandexMetrica.reportEvent("load ghosts");
                    FeedResponse feedResponse = getInstagram().getUserFeed();

                    // Scans at most scanningSize posts, and fewer when the feed is shorter: with
                    // scanningSize 20 and a feed of 12 items, max is 12.
                    final int max = Math.min(scanningSize, feedResponse.getItems().size());

                    // Dialog updates are posted to the UI thread because this code runs on the
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.setMax(max);
                        }
                    });

                    // Both tallies are seeded with every follower at 0, so a follower who neither
                    // liked nor commented still gets a count of 0 rather than a missing entry.
                    final Map<User, Integer> likesMap = createMapFromFollowers();
                    final Map<User, Integer> commentsMap = createMapFromFollowers();

                    for (int i = 0; i < max; i++) {
                        final Item item = feedResponse.getItems().get(i);

                        // One-based for display, so the first post shows progress 1 of max.
                        final int currentItem = i + 1;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.setProgress(currentItem);
                                pd.setMessage(getString(R.string.processing, currentItem));
                            }
                        });

                        // Checked before this post's requests. On a cancel the remaining posts are
                        // skipped, the break leaves the loop, and the ranking step below does
                        // nothing.
                        if (loadCanceled) {
                            toast(getString(R.string.counting_canceled));
                            break;
                        }

                        // Likers who are not followers are also counted, with inc starting them at
                        // 1. Only followers become Ghosts below, so those extra entries are never
                        // read.
                        for (User likers : getInstagram().getLikers(item.getId())) {
                            inc(likesMap, likers);
                        }

                        // Each comment adds one for its author, so a follower with three comments
                        // on one post gains 3 from that post.
                        for (Comment comment : getInstagram().getComments(item.getId())) {
                            inc(commentsMap, comment.getUser());
                        }
                    }

                    final List<User> weLikeArray = new ArrayList<>();
                    final List<User> weDontLikeArray = new ArrayList<>(0);

                    // After a cancel both lists stay empty and are not stored below, so an
                    // earlier ranking stays.
                    if (!loadCanceled) {
                        // Each follower becomes a Ghost and goes into exactly one list: the first
                        // if they are in the following set or were already flagged, otherwise the
                        // second.
                        for (Ghost user : createGhosts()) {
                            user.setCommentsCount(commentsMap.get(user));
                            user.setLikesCount(likesMap.get(user));

                            if (getApp().getSortedUsers().getFollowing().contains(user)) {
                                user.setiFollow(true);
                            }

                            if (user.isiFollow()) {
                                weLikeArray.add(user);
                            } else {
                                weDontLikeArray.add(user);
                            }
                        }
                    }

                    // Sorts by likes plus comments, highest first. The comparator compares the
                    // right-hand total to the left-hand one, so a follower with 3 likes and 1
                    // comment (total 4) sorts ahead of one with 2 likes and 0 comments (total 2).
                    Collections.sort(weLikeArray, new Comparator<User>() {
                        @Override
                        public int compare(User lhs, User rhs) {
                            Integer lhsn = ((Ghost) lhs).getLikesCount() + ((Ghost) lhs).getCommentsCount();
                            return Integer.valueOf(((Ghost) rhs).getLikesCount() + ((Ghost) rhs).getCommentsCount()).compareTo(lhsn);
                        }
                    });

                    // Same highest-first order for the followers the user does not follow.
                    Collections.sort(weDontLikeArray, new Comparator<User>() {
                        @Override
                        public int compare(User lhs, User rhs) {
                            Integer lhsn = ((Ghost) lhs).getLikesCount() + ((Ghost) lhs).getCommentsCount();
                            return Integer.valueOf(((Ghost) rhs).getLikesCount() + ((Ghost) rhs).getCommentsCount()).compareTo(lhsn);
                        }
                    });

                    // Followed users come first and each group keeps its own order. This combined
                    // list is what gets stored.
                    weLikeArray.addAll(weDontLikeArray);

                    if (!loadCanceled) getApp().setGhosts(weLikeArray);
                } catch (LoginRequiredException ae) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading(pd);
                            getMainActivity().showLogin();
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    YandexMetrica.reportError("ghost error", e);
                    toast("Counting error");
                }

                endLoad(pd);
            }
        }).start();


    }

    /**
     * Adds one to the user's count, treating a missing key as 0, so a user seen here for the first
     * time ends at 1.
     */
    private void inc(Map<User, Integer> map, User u) {
        Integer cnt = map.get(u);
        if (cnt == null) {
            cnt = 0;
        }

        cnt += 1;

        map.put(u, cnt);
    }

    /**
     * Called twice per load to get two separate maps with the same follower keys.
     */
    private Map<User, Integer> createMapFromFollowers() {
        final Map<User, Integer> result = new HashMap<>();
        for (User user : getApp().getSortedUsers().getFollowers()) {
            result.put(user, 0);
        }
        return result;
    }

    /**
     * Capacity is the follower count, since exactly one Ghost is made per follower, in follower
     * order.
     */
    private List<Ghost> createGhosts() {
        final List<Ghost> result = new ArrayList<>(getApp().getSortedUsers().getFollowers().size());
        for (User user : getApp().getSortedUsers().getFollowers()) {
            result.add(new Ghost(user));
        }
        return result;
    }

    /**
     * Uses a custom layout with no title and three radio buttons. Closing it with Cancel or Back
     * leaves scanningSize unchanged and does not load.
     */
    public void openDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_ghost_size);

        dialog.setCancelable(true);

        final RadioButton scanSize5 = dialog.findViewById(R.id.scanningSize5);
        final RadioButton scanSize10 = dialog.findViewById(R.id.scanningSize10);
        final RadioButton scanSize20 = dialog.findViewById(R.id.scanningSize20);

        Button dialogButton = dialog.findViewById(R.id.next);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no button is checked, the previous size stays. If more than one were checked,
                // the later check wins, so 20 beats 10 and 10 beats 5.
                if (scanSize5.isChecked()) scanningSize = 5;
                if (scanSize10.isChecked()) scanningSize = 10;
                if (scanSize20.isChecked()) scanningSize = 20;
                YandexMetrica.reportEvent("ghost scan size: " + scanningSize);
                dialog.dismiss();
                load();
            }
        });

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
