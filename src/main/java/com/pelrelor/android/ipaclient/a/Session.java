package com.pelrelor.android.ipaclient.a;

/**
 * The logged-in session: d() is the logged-in user's pk.
 */
public class Session {

    private final long pk;

    Session(long pk) {
        this.pk = pk;
    }

    public long d() {
        return pk;
    }
}
