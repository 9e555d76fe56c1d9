/*
 * Combines the ErrorCallback hooks with an onResult carrying a SortedUsersApiResponse.
 */
package com.pelrelor.android.ipaclient.callback;

import com.pelrelor.android.ipaclient.object.SortedUsersApiResponse;

public interface UsersCallback extends ErrorCallback {
    void onResult(SortedUsersApiResponse result);
}
