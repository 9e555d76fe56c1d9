/*
 * Shows the latest comments left on the user's own feed posts in a refreshable list. A refresh
 * press runs load, which opens a progress dialog and starts a worker thread. The worker fetches
 * the feed, requests comments for up to the first 20 posts, tags each comment with its post's code
 * and first image candidate URL, sorts them and stores at most 50 through getApp().setComments. It
 * posts its progress updates through runOnUiThread and finishes with endLoad, except after a
 * LoginRequiredException, where it hides the dialog and shows the login screen instead.
 */
package com.pelrelor.android.tabs.comment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelor.android.R;
import com.pelrelor.android.ipaclient.a.LoginRequiredException;
import com.pelrelor.android.ipaclient.object.Candidate;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.FeedResponse;
import com.pelrelor.android.ipaclient.object.Item;
import com.pelrelor.android.tabs.BaseRefreshFragment;
import com.pelrelor.android.tabs.BaseTabsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentsTabFragment extends BaseRefreshFragment {

    /**
     * Set in onCreateView, so updateTipAndAdapter must not run before the view has been created.
     */
    BaseTabsAdapter adapter;
    @Override
    public int wow() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        this.initRefresh(rootView);

        this.list = rootView.findViewById(R.id.list);
        this.adapter = new CommentsTabsAdapter(getMainActivity(), R.layout.row_comment);
        list.setAdapter(adapter);

        this.updateTip();

        return rootView;
    }

    @Override
    public boolean isContentEmpty() {
        // A null list means nothing has been loaded yet; an empty list from a load that found no
        // comments does not count as empty content.
        return getApp().getComments() == null;
    }

    @Override
    public void updateTipAndAdapter() {
        this.updateTip();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshPressed() {
        this.load();
    }

    protected void load() {
        // Cleared before each run so that a cancel from an earlier load does not stop this one;
        // the Cancel button sets it and the worker checks it once per post.
        this.loadCanceled = false;

        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle(getString(R.string.comments_loading));
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        // This later call overrides the setCancelable(true) above, so a back press does not
        // dismiss the dialog and the Cancel button is the way to stop the load.
        pd.setCancelable(false);
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadCanceled = true;
                pd.setMessage("Canceled");
            }
        });
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum stays 0 until the worker knows how many posts it will scan and posts setMax.
        pd.setMax(0);
        pd.setIndeterminate(false);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FeedResponse feed = getInstagram().getUserFeed();
                    // Caps the scan at 20 posts: a feed of 35 items gives 20, a feed of 7 gives 7,
                    // and an empty feed gives 0, so the loop is skipped and an empty list is
                    // stored.
                    final int maxObj = Math.min(20, feed.getItems().size());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.setMax(maxObj);
                        }
                    });

                    List<Comment> allLatestComments = new ArrayList<Comment>();
                    for(int i=0; i < maxObj; i++) {
                        final Item item = feed.getItems().get(i);

                        // Progress is shown 1-based, so the first post (i = 0) appears as 1 of
                        // maxObj.
                        final int currentItem = i + 1;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.setProgress(currentItem);
                                pd.setMessage(getString(R.string.processing, currentItem));
                            }
                        });

                        // The flag is read after the progress update but before the comments
                        // request, so a cancel stops before the next network call; comments
                        // already collected are still sorted and stored below.
                        if(loadCanceled) {
                            toast(getString(R.string.counting_canceled));
                            break;
                        }

                        List<Comment> itemComments = getInstagram().getComments(item.getId());
                        if(itemComments != null) {
                            for(Comment comment : itemComments) {
                                comment.setItemCode(item.getCode());

                                // Posts without image versions leave the comment's image URL
                                // unset, and the adapter then clears that row's image.
                                if(item.getImage_versions2() != null) {
                                    comment.setItemImageUrl(item.getImage_versions2().getCandidates().get(0).getUrl());
                                }
                            }

                            allLatestComments.addAll(itemComments);
                        }
                    }

                    // Orders by Comment's own compareTo, which decides which 50 comments are kept.
                    Collections.sort(allLatestComments);

                    // Keeps the first 50 after sorting: 120 collected comments give indices 0 to
                    // 49, and 12 give all 12. subList returns a view backed by allLatestComments.
                    List<Comment> limitedComments = allLatestComments.subList(0, Math.min(50, allLatestComments.size()));
                    getApp().setComments(limitedComments);
                }
                catch (LoginRequiredException ipaException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading(pd);
                            getMainActivity().showLogin();
                        }
                    });
                    // Returning here skips endLoad; the dialog is hidden by the runnable posted
                    // above.
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Any other failure leaves the previously stored comments unchanged, and
                    // endLoad still runs below.
                    toast("Loading comments error");
                }

                endLoad(pd);
            }
        }).start();
    }


}
