/*
 * Holds six user lists (recent, followers, unfollowers, fans, mutual, following) and updates them
 * in place when a follow, unfollow or removal happens. The mutation methods call methods on fans,
 * mutual, following, unfollowers and followers directly, so those lists must be non-null first.
 * Lookups and removals rely on User equality through contains and remove.
 */
package com.pelrelor.android.ipaclient.object;

import java.util.List;

public class SortedUsersApiResponse {

    private List<User> recent;

    private List<User> followers;
    private List<User> unfollowers;
    private List<User> fans;
    private List<User> mutual;
    private List<User> following;

    public List<User> getRecent() {
        return recent;
    }

    public void setRecent(List<User> recent) {
        this.recent = recent;
    }

    public List<User> getFollowers() {
        return followers;
    }

    public void setFollowers(List<User> followers) {
        this.followers = followers;
    }

    public List<User> getUnfollowers() {
        return unfollowers;
    }

    public void setUnfollowers(List<User> unfollowers) {
        this.unfollowers = unfollowers;
    }

    public List<User> getFans() {
        return fans;
    }

    public void setFans(List<User> fans) {
        this.fans = fans;
    }

    public List<User> getMutual() {
        return mutual;
    }

    public void setMutual(List<User> mutual) {
        this.mutual = mutual;
    }

    public List<User> getFollowing() {
        return following;
    }

    public void setFollowing(List<User> following) {
        this.following = following;
    }

    public void unfollow(User user) {
        // A mutual user still follows back after being unfollowed, so they move to the front of
        // fans. This check has to run before mutual.remove below, or it would always be false.
        if (mutual.contains(user)) {
            fans.add(0, user);
        }

        unfollowers.remove(user);
        mutual.remove(user);
        following.remove(user);
    }

    /**
     * Puts the user at the front of following and mutual and drops them from fans. Nothing checks
     * whether they are already present, so calling it twice leaves duplicates in both lists.
     */
    public void follow(User user) {
        following.add(0, user);
        fans.remove(user);
        mutual.add(0, user);
    }

    public void removeFollower(User user) {
        // Clears the user from fans and followers only; mutual, following and unfollowers are left
        // as they were.
        fans.remove(user);
        followers.remove(user);
    }

    public void removeFan(User user) {
        fans.remove(user);
    }

    public boolean isFollowing(User user) {
        return following.contains(user);
    }

}
