/*
 * Main screen: a ViewPager of four tab fragments fed from data held in AppMain. onCreate builds
 * the pager, routes every search edit to the visible tab, and either opens the login dialog or
 * loads users, depending on whether the API client has a session. loadUsers stores the sorted
 * lists in AppMain and calls updateTabs, which refreshes each tab that has a view; the tabs read
 * back through getSortedUsers, getGhostList and getCommentsList. A refused session or a failed
 * login leads back to showLogin, which keeps reopening until a login succeeds.
 */
package com.pelrelor.android.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrelor.android.FavManager;
import com.pelrelor.android.R;
import com.pelrelor.android.history.HistManager;
import com.pelrelor.android.ipaclient.callback.LoginCallback;
import com.pelrelor.android.ipaclient.callback.UsersCallback;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.LoginResponse;
import com.pelrelor.android.ipaclient.object.SortedUsersApiResponse;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.repost.InstaUtils;
import com.pelrelor.android.tabs.BaseFragment;
import com.pelrelor.android.tabs.BaseRefreshFragment;
import com.pelrelor.android.tabs.comment.CommentsTabFragment;
import com.pelrelor.android.tabs.fans.FansTabFragment;
import com.pelrelor.android.tabs.following.FollowingTabFragment;
import com.pelrelor.android.tabs.ghost.GhostTabFragment;

import java.util.List;

/**
 * Hosts the four tabs, the search field and the refresh action. Asks for a login when there is no
 * session.
 */
public class MainActivity extends BaseActivity {

    /**
     * String ids of the tab titles; their order must match the positions in getItem, and their
     * count sets the tab count and the offscreen limit.
     */
    private static final int[] TITLES = {R.string.tab_following, R.string.tab_fans, R.string.tab_ghosts, R.string.tab_comments};

    private EditText search;

    private ViewPager pager;

    private FragmentPagerAdapter tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_activity);

        pager = findViewById(R.id.pager);
        tabs = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Position 3 and anything past it fall to the default, the comments tab.
                switch (position) {
                    case 0: return new FollowingTabFragment();
                    case 1: return new FansTabFragment();
                    case 2: return new GhostTabFragment();
                    default: return new CommentsTabFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        };
        // With four tabs the limit is 3, so every tab stays created once made and updateTabs can
        // refresh tabs other than the current one.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        pager.setAdapter(tabs);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // instantiateItem returns the fragment already added for the current position rather
            // than a new one, so the search runs on the visible tab.
            @Override
            public void afterTextChanged(Editable s) {
                ((BaseFragment) tabs.instantiateItem(pager, pager.getCurrentItem())).search();
            }
        });

        // A session restored from disk by InstagramApi lets the screen skip the login dialog.
        if (getInstagram().getSession() == null) {
            showLogin();
        } else {
            loadUsers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.refresh)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu.FIRST is the id given to the single refresh item in onCreateOptionsMenu.
        if (item.getItemId() == Menu.FIRST) {
            loadUsers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The search text in lower case, or null when the field is empty. */
    public String getSearchQuery() {
        String text = search.getText().toString().toLowerCase();
        return text.isEmpty() ? null : text;
    }

    /** Shows what was loaded on every tab. */
    public void updateTabs() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments with no view yet, or with a destroyed one, are skipped; only refresh
            // fragments also get updateTip.
            if (fragment instanceof BaseFragment && fragment.getView() != null) {
                ((BaseFragment) fragment).update();
                if (fragment instanceof BaseRefreshFragment) {
                    ((BaseRefreshFragment) fragment).updateTip();
                }
            }
        }
    }

    /** Login required: asks for username and password, logs in, then loads the users. */
    public void showLogin() {
        // Inflated with a null parent because the dialog supplies the container.
        View form = LayoutInflater.from(this).inflate(R.layout.login, null);
        // Not cancelable, so the only way out is a login; each failure shows a message and opens a
        // fresh dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_title)
                .setView(form)
                .setCancelable(false)
                .setPositiveButton(R.string.login, (dialog, which) -> {
                    String username = ((EditText) form.findViewById(R.id.username)).getText().toString();
                    String password = ((EditText) form.findViewById(R.id.password)).getText().toString();
                    // login works on a worker thread and calls back on the main thread, so the
                    // snackbar and dialog calls below run on the UI thread.
                    getInstagram().login(username, password, new LoginCallback() {
                        @Override
                        public void onResult(LoginResponse result) {
                            // The client sets a session only for an ok response with a logged-in
                            // user, so a missing session here means the server refused and its
                            // message is shown.
                            if (getInstagram().getSession() != null) {
                                loadUsers();
                            } else {
                                showSnakBar(result.getMessage());
                                showLogin();
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            showSnakBar(getString(R.string.connection_problem_msg));
                            showLogin();
                        }

                        @Override
                        public void onFeedbackException(Exception e) {
                            // Handled like any other exception: the connection message, then the
                            // dialog again.
                            onException(e);
                        }
                    });
                })
                .show();
    }

    private void loadUsers() {
        // Indeterminate and shown until a callback dismisses it; every path dismisses it,
        // feedbackException by going through exception.
        ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true);
        getInstagram().users(new UsersCallback() {
            @Override
            public void onResult(SortedUsersApiResponse result) {
                progress.dismiss();
                // Stored on the Application so the tabs can read the lists after this callback
                // returns.
                getAppMain().setSortedUsers(result);
                updateTabs();
            }

            @Override
            public void loginRequired() {
                progress.dismiss();
                showLogin();
            }

            @Override
            public void feedbackException(Exception e) {
                exception(e);
            }

            @Override
            public void connectionException() {
                progress.dismiss();
                showSnakBar(getString(R.string.connection_problem_msg));
            }

            @Override
            public void exception(Exception e) {
                progress.dismiss();
                showSnakBar(getString(R.string.try_later));
            }
        });
    }

    public AppMain getAppMain() {
        return (AppMain) getApplication();
    }

    public FavManager getFavoriteManager() {
        return getAppMain().getFavManager();
    }

    public SortedUsersApiResponse getSortedUsers() {
        return getAppMain().getSortedUsers();
    }

    public List<User> getGhostList() {
        return getAppMain().getGhosts();
    }

    public List<Comment> getCommentsList() {
        return getAppMain().getComments();
    }

    public void openInstagramApp() {
        // Null when that package is not installed, in which case a toast asks the user to install
        // it.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (intent != null) {
            startActivity(intent);
        } else {
            InstaUtils.toast(this, getString(R.string.please_install));
        }
    }

    /** Called on a worker thread. */
    public void addUserToHistory(User user) {
        // Needs a live session, since the history is keyed by the logged-in user's pk, and
        // getSession is null once a request came back login_required.
        new HistManager(this, getInstagram().getSession().getPk()).addToHistory(user);
    }
}
