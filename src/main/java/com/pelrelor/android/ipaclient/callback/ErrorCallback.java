/*
 * Error hooks shared by result callbacks: login required, feedback, connection and general
 * exceptions.
 */
package com.pelrelor.android.ipaclient.callback;

public interface ErrorCallback {
    void loginRequired();

    void feedbackException(Exception e);

    void connectionException();

    void exception(Exception e);
}
