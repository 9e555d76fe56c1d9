/*
 * Shows the signed-in account's unfollow history, newest first, in a list with an empty-state
 * view. It closes at once when there is no session, because HistManager names its file after the
 * session's pk. Up to HistManager.HISTORY_SIZE entries are loaded once in onCreate, and the list
 * is not reloaded while the screen is open.
 */
package com.pelrelor.android.history;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelrelor.android.R;
import com.pelrelor.android.act.BaseActivity;

import java.util.List;

public class HistActivity extends BaseActivity {

    private View empty;
    private HistAdapter adapter;
    private HistManager historyManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing before setContentView means no layout is built when there is no account to
        // read history for.
        if (getInstagram().getSession() == null) {
            finish();
            return;
        }
        setTitle(getString(R.string.unfollow_history_title));

        historyManager = new HistManager(this,getInstagram().getSession().getPk());

        List<HistItem> history = historyManager.loadHistoryReverse();

        setContentView(R.layout.history_activity);

        empty = findViewById(R.id.empty);

        adapter = new HistAdapter(this, R.layout.history_row);
        adapter.setItems(history);

        final ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        // The empty view is shown only when the adapter reports zero rows.
        if (adapter.getCount() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    public int wow() {
        return 0;
    }
}
