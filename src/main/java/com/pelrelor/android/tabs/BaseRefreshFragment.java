/*
 * Extends the tab base with pull-to-refresh: initRefresh connects the layout's SwipeRefreshLayout
 * to the subclass's refreshPressed and finds the tip view that updateTip shows while the content
 * is empty. endLoad finishes a background load by updating the tip and adapter and closing its
 * progress dialog on the UI thread.
 */
package com.pelrelor.android.tabs;

import android.app.ProgressDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;

import com.pelrelor.android.R;

public abstract class BaseRefreshFragment extends BaseFragment {
    abstract public int wow();

    public BaseRefreshFragment() {
        System.out.println(wow());
    }

    private View tip;

    abstract public boolean isContentEmpty();

    abstract public void refreshPressed();

    protected void initRefresh(View view) {
        final SwipeRefreshLayout swipe = view.findViewById(R.id.swipe_refresh);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The swipe spinner is hidden before refreshPressed runs, so any progress display
                // is left to the subclass.
                swipe.setRefreshing(false);

                refreshPressed();
            }
        });

        tip = view.findViewById(R.id.swipe_tip);
    }

    /**
     * initRefresh must run first, because tip stays null until then.
     */
    public void updateTip() {
        if (isContentEmpty()) {
            tip.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
        }
    }

    protected boolean loadCanceled;

    public abstract void updateTipAndAdapter();

    protected void endLoad(final ProgressDialog pd) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateTipAndAdapter();
                hideLoading(pd);
            }
        });
    }

}
