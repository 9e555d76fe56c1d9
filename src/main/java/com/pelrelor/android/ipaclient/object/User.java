/*
 * Account record with pk, username, full name and picture URL. The protected copy constructor lets
 * a subclass wrap an existing User with all four fields copied. Equality and hashing look at pk
 * alone, so a subclass instance and a plain User with the same pk are equal and land in the same
 * hash bucket.
 */
package com.pelrelor.android.ipaclient.object;

/**
 * An account. Two users are equal when their pk is, whatever their subclass.
 */
public class User {

    private long pk;
    private String username;
    private String full_name;
    private String profile_pic_url;

    public User() {
    }

    protected User(User other) {
        pk = other.pk;
        username = other.username;
        full_name = other.full_name;
        profile_pic_url = other.profile_pic_url;
    }

    public long getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getFull_name() {
        return full_name;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).pk == pk;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pk);
    }
}
