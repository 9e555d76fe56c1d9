/*
 * Builds the following tab: inflates the unfollowers layout, attaches a FollowingTabsAdapter
 * listing the accounts the user follows, and then sets up the unfollow controls on the same view.
 */
package com.pelrelor.android.tabs.following;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelor.android.R;
import com.pelrelor.android.tabs.BaseFragment;

public class FollowingTabFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.unfollowers, container, false);
		this.list = v.findViewById(R.id.list);

		this.adapter = new FollowingTabsAdapter(getMainActivity());
		list.setAdapter(adapter);

		System.out.println(wow());
		// Runs after the adapter is attached, so the controls are set up against a list that
		// already has its adapter.
		initUnfollowControls(v);
		return v;
	}

	private long wow() { return System.currentTimeMillis(); }

}
