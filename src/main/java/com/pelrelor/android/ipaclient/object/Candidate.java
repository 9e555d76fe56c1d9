/*
 * A single image candidate whose only exposed value is its URL.
 */
package com.pelrelor.android.ipaclient.object;

public class Candidate {

    private String url;

    public String getUrl() {
        return url;
    }
}
