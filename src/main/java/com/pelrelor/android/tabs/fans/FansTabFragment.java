/*
 * Builds the fans tab by inflating the list layout and attaching a FansTabsAdapter, which supplies
 * and renders the fan users.
 */
package com.pelrelor.android.tabs.fans;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelor.android.R;
import com.pelrelor.android.tabs.BaseFragment;

public class FansTabFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_followback, container, false);
        this.list = rootView.findViewById(R.id.list);

        // The adapter reads its users from the main activity's sorted users.
        this.adapter = new FansTabsAdapter(getMainActivity());
        list.setAdapter(adapter);
        return rootView;
    }
}
