package com.pelrelor.android.ipaclient.a;

/**
 * The logged-in session: getPk() is the logged-in user's pk.
 */
public class Session {

    private final long pk;

    Session(long pk) {
        this.pk = pk;
    }

    public long getPk() {
        return pk;
    }
}
