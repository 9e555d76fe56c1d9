/*
 * HTTP client for the JSON API at BASE, built on OkHttp with Gson decoding. Every request goes
 * through call, which first decodes the body as Response to detect login_required and then as the
 * wanted type; user and comment lists are fetched page by page with a max_id cursor. Cookies live
 * in the shared cookies list through the custom CookieJar; login clears them, and a successful
 * login writes the pk and cookies to the session file that the constructor reads back. login,
 * users and removeFollower run on new threads and deliver results to the UI thread, while
 * unfollow, getUserFeed, getLikers and getComments block and must run off the main thread.
 */
package com.pelrelor.android.ipaclient.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelrelor.android.ipaclient.callback.ErrorCallback;
import com.pelrelor.android.ipaclient.callback.LoginCallback;
import com.pelrelor.android.ipaclient.callback.ResponseCallback;
import com.pelrelor.android.ipaclient.callback.UsersCallback;
import com.pelrelor.android.ipaclient.cookie.SerializableCookie;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.Comments;
import com.pelrelor.android.ipaclient.object.FeedResponse;
import com.pelrelor.android.ipaclient.object.LoginResponse;
import com.pelrelor.android.ipaclient.object.Response;
import com.pelrelor.android.ipaclient.object.SortedUsersApiResponse;
import com.pelrelor.android.ipaclient.object.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The API client. Talks JSON over HTTP to the base URL that the setting api.base names. The
 * session is the logged-in user's pk and the cookies login set, kept in the private file "session"
 * so that it survives a restart. A request the server refuses for want of a session ends it and
 * throws LoginRequiredException.
 */
public class InstagramApi {

    /**
     * Default prefix for every path; a system property named api.base replaces it in call.
     */
    public static final String BASE = "https://i.instagram.com/api/v1/";

    private final Gson gson = new Gson();

    private final File file;

    /**
     * Held as Apache cookies, which save wraps in SerializableCookie; the CookieJar converts to
     * and from OkHttp cookies on each response and request.
     */
    private final List<Cookie> cookies = new ArrayList<>();

    private final OkHttpClient http;

    /**
     * Null when logged out; set by login or load and cleared by call on login_required.
     */
    private Session session;

    public InstagramApi(Context context) {
        file = new File(context.getFilesDir(), "session");
        http = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<okhttp3.Cookie> list) {
                for (okhttp3.Cookie received : list) {
                    BasicClientCookie cookie = new BasicClientCookie(received.name(), received.value());
                    cookie.setDomain(received.domain());
                    cookie.setPath(received.path());
                    cookie.setSecure(received.secure());
                    // Session cookies get no expiry date, so isExpired never drops them while the
                    // process lives.
                    if (received.persistent()) {
                        cookie.setExpiryDate(new Date(received.expiresAt()));
                    }
                    // A cookie replaces any held one with the same name and domain, ignoring path,
                    // so a cookie the server sets again is updated instead of duplicated.
                    cookies.removeIf(old -> old.getName().equals(cookie.getName()) && old.getDomain().equals(cookie.getDomain()));
                    cookies.add(cookie);
                }
            }

            @Override
            public List<okhttp3.Cookie> loadForRequest(HttpUrl url) {
                List<okhttp3.Cookie> sent = new ArrayList<>();
                for (Cookie cookie : cookies) {
                    // Expired cookies are skipped when sending but stay in the list, so save still
                    // writes them.
                    if (!cookie.isExpired(new Date())) {
                        okhttp3.Cookie.Builder builder = new okhttp3.Cookie.Builder().name(cookie.getName())
                                .value(cookie.getValue()).domain(cookie.getDomain()).path(cookie.getPath());
                        if (cookie.isSecure()) {
                            builder.secure();
                        }
                        if (cookie.getExpiryDate() != null) {
                            builder.expiresAt(cookie.getExpiryDate().getTime());
                        }
                        okhttp3.Cookie built = builder.build();
                        // matches checks domain, path and the secure flag against the request URL,
                        // so each request carries only the cookies for its host and path.
                        if (built.matches(url)) {
                            sent.add(built);
                        }
                    }
                }
                return sent;
            }
        }).build();
        // Restores any saved session before the first request.
        load();
    }

    public Session getSession() {
        return session;
    }

    /** Logs in on a worker thread; the callback runs on the main thread. */
    public void login(String username, String password, LoginCallback callback) {
        new Thread(() -> {
            try {
                // Starts from no cookies, so those of an earlier account are neither sent with
                // this login nor saved after it.
                cookies.clear();
                LoginResponse response = call("accounts/login/", new String[]{"username", username, "password", password}, LoginResponse.class);
                // Only an ok status with a logged-in user creates a session; any other response is
                // handed to the callback with no session change.
                if ("ok".equals(response.getStatus()) && response.getLogged_in_user() != null) {
                    session = new Session(response.getLogged_in_user().getPk());
                    // Persists the pk and the cookies this login set, so load restores them on the
                    // next start.
                    save();
                }
                onMain(() -> callback.onResult(response));
            } catch (Exception e) {
                onMain(() -> callback.onException(e));
            }
        }).start();
    }

    /** Loads every page of the logged-in user's followers and following and sorts them. */
    public void users(UsersCallback callback) {
        new Thread(() -> {
            try {
                // Requires a session: without one getPk throws a NullPointerException, which
                // reaches the callback through exception.
                List<User> followers = pages("friendships/" + session.getPk() + "/followers/");
                List<User> following = pages("friendships/" + session.getPk() + "/following/");
                // Sets give fast membership tests and rely on User's equals and hashCode.
                Set<User> followerSet = new HashSet<>(followers);
                Set<User> followingSet = new HashSet<>(following);
                SortedUsersApiResponse sorted = new SortedUsersApiResponse();
                sorted.setFollowers(followers);
                sorted.setFollowing(following);
                sorted.setMutual(new ArrayList<>());
                sorted.setUnfollowers(new ArrayList<>());
                sorted.setFans(new ArrayList<>());
                // Each followed user lands in mutual if they follow back, else in unfollowers;
                // each follower not followed back goes to fans. Example: following {a, b} and
                // followers {b, c} give mutual {b}, unfollowers {a} and fans {c}.
                for (User user : following) {
                    (followerSet.contains(user) ? sorted.getMutual() : sorted.getUnfollowers()).add(user);
                }
                for (User user : followers) {
                    if (!followingSet.contains(user)) {
                        sorted.getFans().add(user);
                    }
                }
                onMain(() -> callback.onResult(sorted));
            } catch (Exception e) {
                onMain(() -> fail(callback, e));
            }
        }).start();
    }

    /** Unfollows the user. */
    public Response unfollow(long pk) throws LoginRequiredException, IOException {
        // An empty form makes call send a POST with an empty body rather than a GET.
        return call("friendships/destroy/" + pk + "/", new String[0], Response.class);
    }

    /** Removes the user from the followers on a worker thread; the callback runs on the UI thread. */
    public void removeFollower(Activity activity, long pk, ResponseCallback callback) {
        new Thread(() -> {
            try {
                Response response = call("friendships/remove_follower/" + pk + "/", new String[0], Response.class);
                activity.runOnUiThread(() -> callback.onResult(response));
            } catch (Exception e) {
                activity.runOnUiThread(() -> fail(callback, e));
            }
        }).start();
    }

    /** The logged-in user's posts. */
    public FeedResponse getUserFeed() throws LoginRequiredException, IOException {
        // A null form makes this a GET; like users, it needs a session.
        return call("feed/user/" + session.getPk() + "/", null, FeedResponse.class);
    }

    /** Who liked the post. */
    public List<User> getLikers(String mediaId) throws LoginRequiredException, IOException {
        return call("media/" + mediaId + "/likers/", null, Page.class).users;
    }

    /** Every comment on the post, page by page. */
    public List<Comment> getComments(String mediaId) throws LoginRequiredException, IOException {
        List<Comment> all = new ArrayList<>();
        String cursor = null;
        do {
            // query adds the encoded max_id cursor on every page after the first.
            Comments page = call("media/" + mediaId + "/comments/" + query(cursor), null, Comments.class);
            if (page.getComments() != null) {
                all.addAll(page.getComments());
            }
            // The loop ends once a page yields no cursor.
            cursor = page.parseNextMaxId();
        } while (cursor != null);
        return all;
    }

    private List<User> pages(String path) throws LoginRequiredException, IOException {
        List<User> all = new ArrayList<>();
        String cursor = null;
        do {
            Page page = call(path + query(cursor), null, Page.class);
            // Each page's cursor fetches the next; an absent next_max_id decodes to null and ends
            // the loop. Example: a first page with cursor X and a second with none make two
            // requests, the second ending in ?max_id=X.
            all.addAll(page.users);
            cursor = page.next_max_id;
        } while (cursor != null);
        return all;
    }

    private static String query(String cursor) throws IOException {
        // The first page, with a null cursor, gets no query; later cursors are UTF-8 URL-encoded
        // so any character survives in the query string.
        return cursor == null ? "" : "?max_id=" + URLEncoder.encode(cursor, "UTF-8");
    }

    /** A GET without form, else a POST of the name, value pairs in form. */
    private <T> T call(String path, String[] form, Class<T> type) throws LoginRequiredException, IOException {
        // When set, the api.base system property replaces BASE as the prefix of path.
        Request.Builder request = new Request.Builder().url(System.getProperty("api.base", BASE) + path);
        if (form != null) {
            FormBody.Builder body = new FormBody.Builder();
            // form alternates names and values, so its length must be even: {"username", u,
            // "password", p} adds two fields, and an odd length throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            request.post(body.build());
        }
        // execute blocks until the response arrives; try-with-resources closes the response and
        // its body.
        try (okhttp3.Response response = http.newCall(request.build()).execute()) {
            String body = response.body().string();
            // A login_required message ends the session both in memory and on disk before
            // throwing, so getSession is null afterwards and callers routed through fail reach
            // loginRequired.
            if ("login_required".equals(gson.fromJson(body, Response.class).getMessage())) {
                session = null;
                file.delete();
                throw new LoginRequiredException();
            }
            return gson.fromJson(body, type);
        }
    }

    private static void fail(ErrorCallback callback, Exception e) {
        // LoginRequiredException is tested first, so it is never reported as a connection failure
        // even if it extends IOException; a malformed body makes Gson throw a runtime exception,
        // which lands in exception.
        if (e instanceof LoginRequiredException) {
            callback.loginRequired();
        } else if (e instanceof IOException) {
            callback.connectionException();
        } else {
            callback.exception(e);
        }
    }

    private static void onMain(Runnable r) {
        // Posts to the main looper so callbacks can touch views.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void save() throws IOException {
        List<SerializableCookie> kept = new ArrayList<>();
        for (Cookie cookie : cookies) {
            kept.add(new SerializableCookie(cookie));
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Writes the pk first, then the cookie list; load reads them back in exactly this
            // order.
            out.writeLong(session.getPk());
            out.writeObject(kept);
        }
    }

    private void load() {
        if (file.exists()) {
            // A missing file leaves the client logged out, and any read failure is printed and
            // also leaves session null, because session is set only after the pk and every cookie
            // were read.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                long pk = in.readLong();
                for (SerializableCookie cookie : (List<SerializableCookie>) in.readObject()) {
                    cookies.add(cookie.getCookie());
                }
                session = new Session(pk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A page of users: followers, following or likers. */
    private static class Page extends Response {
        /**
         * Field names match the JSON keys, since Gson maps by field name; a missing key leaves the
         * field null.
         */
        List<User> users;
        String next_max_id;
    }
}
