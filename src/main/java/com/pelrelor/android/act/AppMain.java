package com.pelrelor.android.act;

import ask.followers.App;

import com.pelrelor.android.FavManager;
import com.pelrelor.android.ipaclient.a.InstagramApi;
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

    private InstagramApi instagram;

    private SortedUsersApiResponse sortedUsers;

    private List<Comment> comments;

    private List<User> ghosts;

    @Override
    public void onCreate() {
        super.onCreate();
        favManager = new FavManager(this);
        instagram = new InstagramApi(this);
    }

    public FavManager getFavManager() {
        return favManager;
    }

    public InstagramApi getInstagram() {
        return instagram;
    }

    /** The followers and following, null until loaded. */
    public SortedUsersApiResponse getSortedUsers() {
        return sortedUsers;
    }

    public void setSortedUsers(SortedUsersApiResponse sortedUsers) {
        this.sortedUsers = sortedUsers;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    /** The followers ranked by likes and comments; the elements are Ghosts. */
    public List<User> getGhosts() {
        return ghosts;
    }

    public void setGhosts(List<User> ghosts) {
        this.ghosts = ghosts;
    }
}
