/*
 * Groups the image candidates of a post, exposed as a list.
 */
package com.pelrelor.android.ipaclient.object;

import java.util.List;

public class ImageVersions {

    private List<Candidate> candidates;

    public List<Candidate> getCandidates() {
        return candidates;
    }
}
