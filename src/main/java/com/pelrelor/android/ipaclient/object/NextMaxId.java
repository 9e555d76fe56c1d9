/*
 * Carries the server_cursor value that Comments.parseNextMaxId extracts from the next_max_id JSON.
 */
package com.pelrelor.android.ipaclient.object;

public class NextMaxId {
    private String server_cursor;

    public String getServer_cursor() {
        return server_cursor;
    }

    public void setServer_cursor(String server_cursor) {
        this.server_cursor = server_cursor;
    }
}
