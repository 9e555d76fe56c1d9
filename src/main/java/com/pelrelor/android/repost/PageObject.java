/*
 * Mutable holder for what one post page yields. The page url is fixed at construction. The image
 * URL, author, caption and video URL start null and are each set independently through their
 * setters, so a caller may read any of them before it has been filled.
 */
package com.pelrelor.android.repost;

/**
 * What a post page at url gives: the picture, the author, the caption and the video.
 */
public class PageObject {

    private final String url;
    private String imageUrl;
    private String author;
    private String comment;
    private String videoUrl;

    public PageObject(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
