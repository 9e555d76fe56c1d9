/*
 * Adds an onResult for a plain Response to the ErrorCallback error hooks.
 */
package com.pelrelor.android.ipaclient.callback;

import com.pelrelor.android.ipaclient.object.Response;

public interface ResponseCallback extends ErrorCallback {

    void onResult(Response result);
}
