package com.pelrelor.android.ipaclient.a;

/**
 * The server refused a request for want of a session: the user has to log in.
 */
public class LoginRequiredException extends Exception {

    public LoginRequiredException() {
        super("login required");
    }
}
