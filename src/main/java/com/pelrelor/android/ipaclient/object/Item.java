/*
 * A feed post exposing its id, short code and image versions; the versions hold the candidates
 * that carry the picture URLs.
 */
package com.pelrelor.android.ipaclient.object;

/**
 * A post of the feed.
 */
public class Item {

    private String id;
    private String code;
    private ImageVersions image_versions2;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public ImageVersions getImage_versions2() {
        return image_versions2;
    }
}
