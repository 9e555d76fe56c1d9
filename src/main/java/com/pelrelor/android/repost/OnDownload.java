/*
 * Callback pair for a download: one method for success and one that receives the failure's
 * exception.
 */
package com.pelrelor.android.repost;

public interface OnDownload {

    void onImageDownloaded();

    void onException(Exception e);
}
