/*
 * Receives a login response, a general exception, or a feedback exception, each through its own
 * method.
 */
package com.pelrelor.android.ipaclient.callback;

import com.pelrelor.android.ipaclient.object.LoginResponse;

public interface LoginCallback {
    void onResult(LoginResponse result);

    void onException(Exception e);

    void onFeedbackException(Exception e);
}
