package com.pelrelor.android.act;

import ask.followers.App;

import com.pelrelor.android.FavManager;
import com.pelrelor.android.ipaclient.a.b;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.SortedUsersApiResponse;
import com.pelrelor.android.ipaclient.object.User;

import java.util.List;

/**
 * The Application: the program's start-up, then the whitelist, the API client and what the tabs
 * loaded.
 */
public class AppMain extends App {

    private FavManager favManager;

    private b instagram;

    private SortedUsersApiResponse sortedUsers;

    private List<Comment> comments;

    private List<User> ghosts;

    @Override
    public void onCreate() {
        super.onCreate();
        favManager = new FavManager(this);
        instagram = new b(this);
    }

    public FavManager e() {
        return favManager;
    }

    public b f() {
        return instagram;
    }

    /** The followers and following, null until loaded. */
    public SortedUsersApiResponse g() {
        return sortedUsers;
    }

    public void a(SortedUsersApiResponse sortedUsers) {
        this.sortedUsers = sortedUsers;
    }

    public List<Comment> c() {
        return comments;
    }

    public void b(List<Comment> comments) {
        this.comments = comments;
    }

    /** The followers ranked by likes and comments; the elements are Ghosts. */
    public List<User> d() {
        return ghosts;
    }

    public void c(List<User> ghosts) {
        this.ghosts = ghosts;
    }
}
