/*
 * A Response whose body also carries the list of feed items.
 */
package com.pelrelor.android.ipaclient.object;

import java.util.List;

public class FeedResponse extends Response {

    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }
}
