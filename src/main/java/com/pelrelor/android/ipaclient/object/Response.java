/*
 * Base reply carrying a status and a message; subclasses such as FeedResponse add their payload.
 */
package com.pelrelor.android.ipaclient.object;

public class Response {

    protected String status;
    protected String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
