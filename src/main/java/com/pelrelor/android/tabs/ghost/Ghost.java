/*
 * Wraps a copy of a User with two counters, likes and comments, which start at zero, and an
 * iFollow flag that starts false. Equality stays User's pk check, so a Ghost matches the plain
 * User it copies in contains and remove.
 */
package com.pelrelor.android.tabs.ghost;

import com.pelrelor.android.ipaclient.object.User;

/**
 * A follower with the likes and comments counted on the scanned posts.
 */
public class Ghost extends User {

    private int likesCount;
    private int commentsCount;
    private boolean iFollow;

    public Ghost(User user) {
        super(user);
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public boolean isiFollow() {
        return iFollow;
    }

    public void setiFollow(boolean iFollow) {
        this.iFollow = iFollow;
    }
}
