/*
 * Holds one page of comments together with the raw next_max_id paging value. parseNextMaxId reads
 * that value as JSON and returns its server_cursor through NextMaxId.
 */
package com.pelrelor.android.ipaclient.object;

import com.google.gson.Gson;

import java.util.List;

public class Comments {

    private List<Comment> comments;
    private String next_max_id; //request next page

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public String getNext_max_id() {
        return next_max_id;
    }

    public void setNext_max_id(String next_max_id) {
        this.next_max_id = next_max_id;
    }

    public String parseNextMaxId() {
        // A null or empty next_max_id yields null without parsing, meaning there is no further
        // page cursor.
        if (next_max_id != null && next_max_id.length() > 0) {
            return new Gson()
                    .fromJson(next_max_id, NextMaxId.class)
                    .getServer_cursor();
        }
        return null;
    }
}
