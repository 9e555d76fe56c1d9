/*
 * List adapter that shows the ranked follower list held by the main activity, one row per Ghost
 * with avatar, names, like and comment counts and two action buttons. getView inflates a row and
 * wires its click listeners once. On every call it then rebinds the data and stores the row
 * position in the tags of the clickable views, and the listeners read that tag at click time to
 * find the clicked user. Removing a follower goes through a confirmation dialog and then
 * removeGhostAsynch, which calls the remote service. On an ok status it drops the user from the
 * activity's sorted users and ghost list and redraws the rows.
 */
package com.pelrelor.android.tabs.ghost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrelor.android.R;
import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.ipaclient.callback.ResponseCallback;
import com.pelrelor.android.ipaclient.object.Response;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.repost.InstaUtils;
import com.pelrelor.android.tabs.BaseFollowersAdapter;
import com.pelrelor.android.tabs.BaseTabsAdapter;
import com.pelrelor.android.view.CircleTransform;
import com.squareup.picasso.Picasso;
import com.yandex.metrica.YandexMetrica;

import java.util.List;

public class GhostTabsAdapter extends BaseFollowersAdapter {

    @Override
    public User getSelectedRow(View row) {
        // Reads the row position from the view tag set in getView. Any failure, such as a missing
        // tag or a position outside the current list, is logged and returns null.
        try {
            int position = (int) row.getTag();
            User selectedRow = mainActivity.getGhostList().get(position);
            return selectedRow;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public GhostTabsAdapter(MainActivity mainActivity, int textViewResourceId) {
        super(mainActivity, textViewResourceId);
        // the activity is kept in the field inherited from the base adapter
        this.mainActivity = mainActivity;
    }

    @Override
    public int wow() {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GhostViewHolder holder = null;

        // Listeners are attached only when a row is first inflated. Recycled rows reuse them
        // through the holder stored in the view tag.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_ghost, parent, false);

            holder = new GhostViewHolder();

            holder.rootView = convertView.findViewById(R.id.ghost_root_row);
            holder.username = convertView.findViewById(R.id.username);
            holder.fullname = convertView.findViewById(R.id.fullname);
            holder.userPicture = convertView.findViewById(R.id.user_picture);
            holder.unfollow = convertView.findViewById(R.id.unfollow);
            holder.likeCount = convertView.findViewById(R.id.likesCount);
            holder.commentCount = convertView.findViewById(R.id.commentsCount);
            holder.removeFollower = convertView.findViewById(R.id.removeFollower);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the clicked view's tag, not the captured position,
                    // because this listener stays with the view while the view is reused for other
                    // positions.
                    Ghost user = (Ghost) mainActivity.getGhostList().get((Integer) v.getTag());
                    InstaUtils.openUserPage(mainActivity, user);
                }
            });

            holder.unfollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the button itself, whose tag holds the row position.
                    openInstagramPage(v);
                }
            });

            holder.removeFollower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    YandexMetrica.reportEvent("removeFollower button pressed");

                    Ghost user = (Ghost) mainActivity.getGhostList().get((Integer) v.getTag());

                    // Nothing is removed until the user confirms.
                    showConfirmRemoveDialog(user.getUsername(), new BaseTabsAdapter.ConfirmRemoveListener() {
                        @Override
                        public void onConfirm() {
                            // On confirm the user is looked up again, this time in the app's
                            // stored ghost list, using the tag the button holds at that moment.
                            Ghost user = (Ghost) mainActivity.getAppMain().getGhosts().get((Integer) v.getTag());
                            removeGhostAsynch(user);
                        }
                    });

                }
            });

            convertView.setTag(holder);
        } else {
            holder = (GhostViewHolder) convertView.getTag();
        }

        // Cast to Ghost because the list holds User. A null entry skips all data binding, but the
        // tags below are still set.
        final Ghost ghost = (Ghost) mainActivity.getGhostList().get(position);

        if (ghost != null) {
            holder.username.setText("@" + ghost.getUsername());
            holder.fullname.setText(ghost.getFull_name());


            // The base adapter fills the fields shared with other follower tabs from this position
            // and holder.
            fillBaseFields(position, holder, ghost);

            if (ghost.isiFollow()) {
                holder.unfollow.setText(R.string.unfollow);
            } else {
                holder.unfollow.setText(R.string.unfollow);
            }

            // Avatar
            Picasso.with(mainActivity)
                    .load(ghost.getProfile_pic_url())
                    .noFade()
                    .transform(new CircleTransform())
                    .into(holder.userPicture);

            // Counts come from the last completed scan. A follower with no likes or comments shows
            // 0 because the tallies were seeded with 0.
            holder.commentCount.setText(String.valueOf(ghost.getCommentsCount()));
            holder.likeCount.setText(String.valueOf(ghost.getLikesCount()));

            // This check runs after the isiFollow branch, so the label shown is the one chosen
            // here from isFollowing.
            if (isFollowing(ghost)) {
                holder.unfollow.setText(mainActivity.getString(R.string.unfollow));
            } else {
                holder.unfollow.setText(mainActivity.getString(R.string.follow));
            }
        }

        // Tags are refreshed on every bind, new or recycled, so the listeners above always see
        // this row's current position.
        holder.rootView.setTag(position);
        holder.unfollow.setTag(position);
        holder.removeFollower.setTag(position);

        return convertView;
    }

    @Override
    public List<User> getUsers() {
        return mainActivity.getGhostList();
    }

    @Override
    public int getCount() {
        // A list not yet built counts as zero rows, so the list can be shown before the first
        // scan.
        if (mainActivity.getGhostList() == null) {
            return 0;
        }
        return mainActivity.getGhostList().size();
    }

    /**
     * Adds the count views and the remove button to the base row holder.
     */
    public static class GhostViewHolder extends BaseTabsAdapter.RowViewHolder {
        private TextView likeCount;
        private TextView commentCount;
        private ImageButton removeFollower;
    }

    /**
     * Shows a loading indicator, then sends the removal using the user's pk. Each outcome callback
     * decides how the indicator and errors are handled.
     */
    public void removeGhostAsynch(final Ghost user) {
        showLoading(mainActivity.getString(R.string.remove_follower));

        mainActivity.getInstagram().removeFollower(mainActivity, user.getPk(), new ResponseCallback() {
            @Override
            public void loginRequired() {
                hideLoading();
                mainActivity.showLogin();
            }

            @Override
            public void connectionException() {
                hideLoading();
                connectionErrorAlert();
            }

            @Override
            public void feedbackException(Exception e) {
                exception(e);
            }

            @Override
            public void exception(Exception e) {
                processException();
            }

            @Override
            public void onResult(Response resp) {
                hideLoading();
                // A null response or any status other than ok counts as a failure. Only ok removes
                // the user locally, from both the sorted users and the ghost list, before the rows
                // are redrawn.
                if (resp != null && "ok".equals(resp.getStatus())) {
                    mainActivity.getSortedUsers().removeFollower(user);
                    mainActivity.getGhostList().remove(user);

                    YandexMetrica.reportEvent("removeFollower event ok");
                    notifyDataSetChanged();
                } else {
                    showError();
                }
            }
        });

    }


}
