package com.pelrelor.android.ipaclient.a;

/**
 * The server refused a request for want of a session: the user has to log in.
 */
public class c extends Exception {

    public c() {
        super("login required");
    }
}
