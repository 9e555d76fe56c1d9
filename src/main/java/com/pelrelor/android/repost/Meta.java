package com.pelrelor.android.repost;

/**
 * A meta tag of a post page: its property and content.
 */
public class Meta {

    private String property;
    private String content;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
