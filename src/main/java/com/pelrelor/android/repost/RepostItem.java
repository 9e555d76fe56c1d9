/*
 * Mutable record of a saved post: the picture's file URI, caption, author and video URL, each set
 * independently. Whether the item is a video is not stored. isVideo works it out on each call from
 * videoUrl through StringUtils.isEmpty, so setting or clearing videoUrl changes the answer.
 */
package com.pelrelor.android.repost;

import com.pelrelor.android.utils.StringUtils;

/**
 * A saved post: its picture file, caption, author and video URL.
 */
public class RepostItem {

    private String imageUri;
    private String comment;
    private String author;
    private String videoUrl;

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isVideo() {
        return !StringUtils.isEmpty(videoUrl);
    }
}
