/*
 * Pairs a User with an unfollow Date; plain getters and setters, and both fields stay null until
 * set.
 */
package com.pelrelor.android.history;

import com.pelrelor.android.ipaclient.object.User;

import java.util.Date;

public class HistItem {

    private User user;
    private Date unfollowDate;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getUnfollowDate() {
        return unfollowDate;
    }

    public void setUnfollowDate(Date unfollowDate) {
        this.unfollowDate = unfollowDate;
    }
}
