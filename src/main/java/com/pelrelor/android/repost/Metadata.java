/*
 * Stores per-image strings keyed by the image URI in three private SharedPreferences files:
 * comment text, author and video URL. Each setter writes synchronously with commit. The comment
 * and author getters return an empty string when nothing is stored. getVideoUrl returns null
 * instead, so a missing video can be told apart from a stored empty value.
 */
package com.pelrelor.android.repost;

import android.content.Context;
import android.content.SharedPreferences;

public class Metadata {

    public static final String COMMENTS = "comment_name";
    private Context context;

    public Metadata(Context context) {
        this.context = context;
    }

    public String getComment(String imageUri) {
        return context.getSharedPreferences(COMMENTS, Context.MODE_PRIVATE)
                .getString(imageUri, "");
    }

    public void setComment(String imageUri, String comment) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(COMMENTS, Context.MODE_PRIVATE)
                .edit();
        editor.putString(imageUri, comment);
        // commit writes synchronously on the calling thread before returning, unlike apply.
        editor.commit();
    }

    public String getAuthor(String imageUri) {
        return context.getSharedPreferences("author", Context.MODE_PRIVATE)
                .getString(imageUri, "");
    }

    /**
     * The parameter named comment carries the author value here.
     */
    public void setAuthor(String imageUri, String comment) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("author", Context.MODE_PRIVATE)
                .edit();
        editor.putString(imageUri, comment);
        editor.commit();
    }

    public String getVideoUrl(String imageUri) {
        // The default is null here, unlike the other getters, so an image with no stored video URL
        // reads as null.
        return context.getSharedPreferences("videoUrl1", Context.MODE_PRIVATE)
                .getString(imageUri, null);
    }

    public void setVideoUrl(String imageUri, String comment) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("videoUrl1", Context.MODE_PRIVATE)
                .edit();
        editor.putString(imageUri, comment);
        editor.commit();
    }
}
