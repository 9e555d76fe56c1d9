/*
 * Supplies the accounts the user follows, taken from the main activity's sorted users, to the
 * shared follower-list adapter with the unfollower row layout; row binding is inherited from
 * BaseFollowersAdapter.
 */
package com.pelrelor.android.tabs.following;

import com.pelrelor.android.R;
import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.tabs.BaseFollowersAdapter;

import java.util.List;

public class FollowingTabsAdapter  extends BaseFollowersAdapter {

    public FollowingTabsAdapter(MainActivity activity) {
        super(activity, R.layout.row_unfollower);
        mainActivity = activity;
    }

    @Override
    public int wow() {
        return 0;
    }

    @Override
    public List<User> getUsers() {
        try {
            // Any exception from this lookup is swallowed and reported as null instead of being
            // thrown.
            return mainActivity.getSortedUsers().getFollowing();
        } catch (Exception e) {
            return null;
        }
    }

}
