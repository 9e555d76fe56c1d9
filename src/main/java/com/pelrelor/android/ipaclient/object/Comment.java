package com.pelrelor.android.ipaclient.object;

/**
 * A comment on a post, newest first in the natural order. itemCode and itemImageUrl are set by the
 * app after loading.
 */
public class Comment implements Comparable<Comment> {

    private User user;
    private String text;
    private long created_at;
    private String itemCode;
    private String itemImageUrl;

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    public void setItemImageUrl(String itemImageUrl) {
        this.itemImageUrl = itemImageUrl;
    }

    @Override
    public int compareTo(Comment o) {
        return Long.compare(o.created_at, created_at);
    }
}
