/*
 * Receives a feed response, a login-required signal, or a feedback exception.
 */
package com.pelrelor.android.ipaclient.callback;

import com.pelrelor.android.ipaclient.object.FeedResponse;

public interface FeedCallback {
    void onResult(FeedResponse result);

    void loginRequired();

    void feedBack(Exception e);
}
