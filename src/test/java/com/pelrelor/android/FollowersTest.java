/*
 * Robolectric tests of the followers app against a stub server started fresh for each test on a
 * free port, with its API base passed through the api.base property. They cover login and session
 * persistence, batch unfollow with a whitelist and history, cancelling, the history screen, fan
 * rows, search, the ghost scan, removing followers and the comments tab. Most tests start from
 * loggedIn, which opens MainActivity, fills the login dialog and waits until the sorted users
 * exist. The UI is driven by clicks and read back as joined text. restartServer swaps in a new
 * server, so the server refuses the app's old session.
 */
package com.pelrelor.android;

import static ask.followers.MainLooper.settle;
import static ask.followers.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.history.HistActivity;
import com.pelrelor.android.history.HistItem;
import com.pelrelor.android.history.HistManager;
import com.pelrelor.android.ipaclient.a.InstagramApi;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.tabs.comment.CommentsTabFragment;
import com.pelrelor.android.tabs.fans.FansTabFragment;
import com.pelrelor.android.tabs.following.FollowingTabFragment;
import com.pelrelor.android.tabs.ghost.Ghost;
import com.pelrelor.android.tabs.ghost.GhostTabFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class FollowersTest {

    private InstagramServer server;

    @Before
    public void startServer() throws Exception {
        server = InstagramServer.fromBundledData();
        // start(0) binds a free port and returns it, and the base URL the app reads from api.base
        // is built from that port.
        System.setProperty("api.base", "http://127.0.0.1:" + server.start(0) + "/api/v1/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginLoadsUsersKeepsSessionAndComesBackWhenRefused() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(10);
        // With no saved session, startup must show the login dialog.
        assertTrue(text(dialog()).contains("Log in to Instagram"));

        // A wrong password keeps the session null and leaves the login dialog up.
        logIn("me", "wrong");
        waitFor(() -> text(main.getWindow().getDecorView()).contains("The password you entered is incorrect"));
        assertNull(main.getInstagram().getSession());
        assertTrue(text(dialog()).contains("Log in to Instagram"));

        logIn("me", "secret");
        waitFor(() -> main.getSortedUsers() != null);
        settle(10);
        // Counts from the bundled data: 24 following split into 15 mutual and 9 unfollowers, plus
        // 10 fans, so there are 25 followers in all.
        assertEquals(24, tab(main, FollowingTabFragment.class).getCount());
        assertEquals(10, tab(main, FansTabFragment.class).getCount());
        assertEquals(15, main.getSortedUsers().getMutual().size());
        assertEquals(9, main.getSortedUsers().getUnfollowers().size());

        // A new API object built from the application must pick up the stored session for pk 1 and
        // fetch 7 feed items with it.
        InstagramApi restarted = new InstagramApi(RuntimeEnvironment.getApplication());
        assertEquals(1, restarted.getSession().getPk());
        assertEquals(7, restarted.getUserFeed().getItems().size());

        // The new server does not know the old session, so clicking the Menu.FIRST item must end
        // in the login dialog and a cleared session.
        restartServer();
        shadowOf(main).clickMenuItem(Menu.FIRST);
        waitFor(() -> dialog() != null && text(dialog()).contains("Log in to Instagram"));
        assertNull(main.getInstagram().getSession());
    }

    @Test
    public void batchUnfollowSkipsWhitelistFromTopAndBottomAndFillsHistory() {
        MainActivity main = loggedIn();
        ListView following = tab(main, FollowingTabFragment.class);
        // Copied before unfollowing, because the batches change the sorted following list.
        List<User> users = new ArrayList<>(main.getSortedUsers().getFollowing());
        // Starring rows 0 and 23 whitelists the first and last users, so both batches must skip
        // them.
        star(following, 0);
        star(following, 23);
        assertTrue(text(main.getWindow().getDecorView()).contains(users.get(23).getUsername() + " added to whitelist"));

        // From the top, the batch unfollows rows 1 to 20 and skips starred row 0, which leaves 0,
        // 21, 22 and 23; from the bottom it then removes 22 and 21 and skips 23.
        unfollowBatch(main, R.id.unfollow_from_top);
        assertEquals(List.of(users.get(0), users.get(21), users.get(22), users.get(23)), main.getSortedUsers().getFollowing());
        unfollowBatch(main, R.id.unfollow_from_bottom);
        assertEquals(List.of(users.get(0), users.get(23)), main.getSortedUsers().getFollowing());
        assertEquals(2, following.getCount());

        // History read newest first from a HistManager built with 1: 22 entries, with row 21, the
        // last one unfollowed, first and row 1 last.
        List<HistItem> history = new HistManager(main, 1).loadHistoryReverse();
        assertEquals(22, history.size());
        assertEquals(users.get(21), history.get(0).getUser());
        assertEquals(users.get(1), history.get(21).getUser());
        assertTrue(new FavManager(main).isFavorite(users.get(23).getPk()));

        // After the batches row 1 holds users.get(23), so starring it again takes that user off
        // the whitelist.
        star(following, 1);
        assertTrue(!new FavManager(main).isFavorite(users.get(23).getPk()));
    }

    @Test
    public void cancelStopsTheBatchBetweenRequests() {
        MainActivity main = loggedIn();
        AlertDialog progress = (AlertDialog) confirmBatch(main, R.id.unfollow_from_top);
        HistManager history = new HistManager(main, 1);
        // Cancel is pressed only after at least two unfollows are recorded, so it lands while the
        // batch is running.
        waitFor(() -> history.loadHistoryReverse().size() >= 2);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The count must stay below a full batch of 20 and be unchanged 30 rounds later, so no
        // unfollow happened after cancel; following shrinks by the same number.
        settle(50);
        int unfollowed = history.loadHistoryReverse().size();
        assertTrue(unfollowed < 20);
        settle(30);
        assertEquals(unfollowed, history.loadHistoryReverse().size());
        assertEquals(24 - unfollowed, main.getSortedUsers().getFollowing().size());
    }

    @Test
    public void batchWithoutLoadedUsersAsksForRefresh() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(10);
        // Without login no users are loaded, so confirming the batch leads to a dialog asking for
        // a refresh.
        assertTrue(text(confirmBatch(main, R.id.unfollow_from_top)).contains("Refresh please!"));
    }

    @Test
    public void historyListsUnfollowedNewestFirst() throws Exception {
        MainActivity main = loggedIn();
        Intent intent = openHistory(main);
        // Before anything is unfollowed, the history screen shows its empty view.
        HistActivity empty = Robolectric.buildActivity(HistActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());

        List<User> users = main.getSortedUsers().getFollowing();
        main.addUserToHistory(users.get(4));
        // The pause records the second entry at a later time than the first, so newest-first order
        // is unambiguous.
        Thread.sleep(5);
        main.addUserToHistory(users.get(7));
        // A new HistActivity is built because the first one was started before the entries
        // existed.
        HistActivity history = Robolectric.buildActivity(HistActivity.class, openHistory(main)).setup().get();
        assertEquals(View.GONE, history.findViewById(R.id.empty).getVisibility());
        ListView list = history.findViewById(R.id.list);
        assertTrue(text(list.getAdapter().getView(0, null, list)).contains("@" + users.get(7).getUsername()));
        assertTrue(text(list.getAdapter().getView(1, null, list)).contains("@" + users.get(4).getUsername()));
    }

    @Test
    public void fansOpenTheProfileFromRowFollowAndRemove() {
        MainActivity main = loggedIn();
        ListView fans = tab(main, FansTabFragment.class);
        User fan = main.getSortedUsers().getFans().get(2);
        View row = fans.getAdapter().getView(2, null, fans);
        assertTrue(text(row).contains("@" + fan.getUsername()));

        // The row, its follow button and, after confirming, the remove button each open the user's
        // profile as an http link with path _u/username; a later tap on the row still works.
        row.findViewById(R.id.non_follower_root_row).performClick();
        assertProfileOpened(main, fan);
        row.findViewById(R.id.follow).performClick();
        assertProfileOpened(main, fan);
        row.findViewById(R.id.removeFollower).performClick();
        assertTrue(text(dialog()).contains(fan.getUsername() + " will no longer follow you."));
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertProfileOpened(main, fan);
        row.findViewById(R.id.non_follower_root_row).performClick();
        assertProfileOpened(main, fan);
    }

    @Test
    public void searchHighlightsAndSelectsFirstMatch() {
        MainActivity main = loggedIn();
        ListView following = tab(main, FollowingTabFragment.class);
        EditText search = main.findViewById(R.id.search);

        // With the bundled data, the first case-insensitive match for the query is row 3, which
        // scrolls to the top with its full name highlighted through spans.
        search.setText("KOWAL".toLowerCase());
        settle(10);
        assertEquals(3, following.getFirstVisiblePosition());
        TextView fullname = following.getChildAt(0).findViewById(R.id.fullname);
        assertTrue(fullname.getText() instanceof Spanned);

        // A query with no match leaves the list where it was.
        search.setText("nobody-like-this");
        settle(10);
        assertEquals(3, following.getFirstVisiblePosition());

        search.setText("hugo");
        settle(10);
        assertEquals(7, following.getFirstVisiblePosition());
    }

    @Test
    public void ghostsRankFollowersOverTheChosenDepthFollowedFirst() {
        MainActivity main = loggedIn();
        Fragment ghosts = fragment(main, GhostTabFragment.class);
        assertEquals(View.VISIBLE, ghosts.getView().findViewById(R.id.swipe_tip).getVisibility());
        swipe(ghosts);
        // Choosing depth 10 and pressing next starts the scan; the progress maximum of 7 matches
        // the 7 feed items, fewer than the chosen depth.
        dialog().findViewById(R.id.scanningSize10).performClick();
        dialog().findViewById(R.id.next).performClick();
        ProgressDialog progress = (ProgressDialog) dialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(7, progress.getMax());
        // All 25 followers, pks 2 to 26, must appear, with seven of them first in their ranked
        // order and the rest by pk; pk 2 leads with 5 likes and 3 comments.
        assertEquals(List.of(2L, 3L, 5L, 6L, 4L, 8L, 7L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L, 22L, 23L, 24L, 25L, 26L),
                main.getGhostList().stream().map(User::getPk).collect(Collectors.toList()));
        Ghost first = (Ghost) main.getGhostList().get(0);
        assertEquals(5, first.getLikesCount());
        assertEquals(3, first.getCommentsCount());
        assertEquals(View.GONE, ghosts.getView().findViewById(R.id.swipe_tip).getVisibility());
        ListView list = tab(main, GhostTabFragment.class);
        // Each row starts with the handle and the full name, one per line as text joins them.
        assertTrue(text(list.getAdapter().getView(0, null, list)).startsWith("@anna_2\nAnna Smith\n"));
    }

    @Test
    public void ghostScanCancelsFromEitherDialogAndAsksForLoginWhenRefused() throws Exception {
        MainActivity main = loggedIn();
        Fragment ghosts = fragment(main, GhostTabFragment.class);
        swipe(ghosts);
        Dialog depth = dialog();
        // Cancel on the depth dialog closes it without scanning, and no new dialog follows.
        depth.findViewById(R.id.cancel).performClick();
        settle(10);
        assertTrue(!depth.isShowing() && dialog() == depth && main.getGhostList() == null);

        swipe(ghosts);
        ProgressDialog progress;
        // Start and cancel run inside one synchronized block on the server object, so no other
        // thread that takes that monitor can proceed between the two clicks.
        synchronized (server) {
            dialog().findViewById(R.id.next).performClick();
            progress = (ProgressDialog) dialog();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        waitFor(() -> !progress.isShowing());
        settle(10);
        assertNull(main.getGhostList());
        // A cancelled scan leaves no ghost list and shows a cancellation message.
        assertTrue(text(main.getWindow().getDecorView()).contains("Counting canceled"));

        // After the restart the old session is refused, so the scan must end in the login dialog.
        restartServer();
        swipe(ghosts);
        dialog().findViewById(R.id.next).performClick();
        waitFor(() -> text(dialog()).contains("Log in to Instagram"));
    }

    @Test
    public void removeFollowerLeavesGhostsAndFollowersOrSaysTryLater() throws Exception {
        MainActivity main = loggedIn();
        swipe(fragment(main, GhostTabFragment.class));
        dialog().findViewById(R.id.next).performClick();
        waitFor(() -> main.getGhostList() != null);
        ListView list = tab(main, GhostTabFragment.class);
        // The ghost in row 2 is removed through the UI and must leave both the ghost list and the
        // followers.
        User removed = main.getGhostList().get(2);
        removeFollower(list, 2);
        waitFor(() -> !main.getGhostList().contains(removed));
        assertTrue(!main.getSortedUsers().getFollowers().contains(removed));

        User gone = main.getGhostList().get(2);
        // Next, the ghost now in row 2 is removed directly on the server, using a separate login
        // and the name=value part of its cookie, so the app's own request for it fails and the row
        // must stay with a "Try again later" message.
        OkHttpClient http = new OkHttpClient();
        String base = System.getProperty("api.base");
        String cookie = http.newCall(new Request.Builder().url(base + "accounts/login/")
                .post(new FormBody.Builder().add("username", "me").add("password", "secret").build()).build()).execute().header("Set-Cookie");
        http.newCall(new Request.Builder().url(base + "friendships/remove_follower/" + gone.getPk() + "/").header("Cookie", cookie.split(";")[0])
                .post(new FormBody.Builder().build()).build()).execute().close();
        removeFollower(list, 2);
        waitFor(() -> text(main.getWindow().getDecorView()).contains("Try again later"));
        assertEquals(gone, main.getGhostList().get(2));

        // The refresh reloads the followers: 25 minus the two removed leaves 23, with neither of
        // them present.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        waitFor(() -> main.getSortedUsers().getFollowers().size() == 23);
        assertTrue(!main.getSortedUsers().getFollowers().contains(removed) && !main.getSortedUsers().getFollowers().contains(gone));
    }

    @Test
    public void commentsTabListsNewestCommentsOfAllPagesAndOpensTheirPost() {
        MainActivity main = loggedIn();
        Fragment comments = fragment(main, CommentsTabFragment.class);
        View tip = comments.getView().findViewById(R.id.swipe_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        swipe(comments);
        waitFor(() -> main.getCommentsList() != null);
        settle(10);
        assertEquals(View.GONE, tip.getVisibility());
        // Comments from every feed page, newest first.
        assertEquals(List.of("First!", "Wow", "Great shot", "Nice light", "Comment number 8", "Comment number 7", "Comment number 6",
                        "Comment number 5", "Comment number 4", "Comment number 3", "Comment number 2", "Comment number 1", "Where is this?", "Lovely!"),
                main.getCommentsList().stream().map(Comment::getText).collect(Collectors.toList()));
        // The first comment's item image URL, set by the app, points at the file of post Bpost7.
        assertTrue(main.getCommentsList().get(0).getItemImageUrl().endsWith("/files/Bpost7.jpg"));

        ListView list = comments.getView().findViewById(R.id.list);
        View first = list.getAdapter().getView(0, null, list);
        // A row shows the author's handle and the comment text on one line.
        assertEquals("@anna_2 First!\n", text(first));
        first.findViewById(R.id.comment_root_row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Tapping a comment opens its post by code, addressed to the external app's package.
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("http://instagram.com/p/Bpost7", intent.getDataString());
    }

    /**
     * Shared login path: open the screen, submit the right password in the login dialog, wait
     * until the users are sorted, then give the tabs ten more rounds to fill.
     */
    private MainActivity loggedIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(10);
        logIn("me", "secret");
        waitFor(() -> main.getSortedUsers() != null);
        settle(10);
        return main;
    }

    private void restartServer() throws Exception {
        server.stop();
        server = InstagramServer.fromBundledData();
        System.setProperty("api.base", "http://127.0.0.1:" + server.start(0) + "/api/v1/");
        // The recorded dialogs are reset as well, so dialog() returns only dialogs shown after the
        // restart.
        ShadowDialog.reset();
    }

    private void logIn(String username, String password) {
        // Works on the latest dialog, so the login dialog must be the one shown most recently.
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void unfollowBatch(MainActivity main, int button) {
        Dialog progress = confirmBatch(main, button);
        waitFor(() -> !progress.isShowing());
    }

    /** Presses the batch button and confirms; returns the dialog that follows. */
    private static Dialog confirmBatch(MainActivity main, int button) {
        // Click, then confirm the AlertDialog that appears; one settle lets the next dialog show
        // before it is returned.
        main.findViewById(button).performClick();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        return dialog();
    }

    private static void star(ListView list, int position) {
        // A fresh row view is built for the position instead of reading a visible child, so
        // positions off screen, such as 23, can still be clicked.
        list.getAdapter().getView(position, null, list).findViewById(R.id.favorite).performClick();
        settle(10);
    }

    private static void swipe(Fragment fragment) {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle(1);
    }

    private static void removeFollower(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.removeFollower).performClick();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Intent openHistory(MainActivity main) {
        main.findViewById(R.id.history).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HistActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertProfileOpened(MainActivity main, User user) {
        settle(10);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals("com.instagram.android", intent.getPackage());
        // A profile opens as an http link with path _u/username, addressed to the external app's
        // package.
        assertEquals("http://instagram.com/_u/" + user.getUsername(), intent.getDataString());
    }

    private static ListView tab(MainActivity main, Class<? extends Fragment> type) {
        return fragment(main, type).getView().findViewById(R.id.list);
    }

    private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        // Fails the test when no fragment of that type is attached.
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    private static String text(View view) {
        // Depth-first join of every TextView's text, each followed by a newline, hidden views
        // included; the tests search it with contains.
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
