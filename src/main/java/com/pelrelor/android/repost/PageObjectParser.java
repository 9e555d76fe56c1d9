/*
 * Scans HTML text one line at a time for lines that start with <meta after trimming. For each such
 * line it records the content and property attribute values in a Meta. extractValueForAttr does
 * the quoted-value lookup. Because matching works per line, a meta tag that shares a line with
 * earlier markup is not found.
 */
package com.pelrelor.android.repost;

import java.util.ArrayList;
import java.util.List;

public class PageObjectParser {

    public static List<Meta> findMeta(String html) {
        // Null input gives an empty list rather than null, so callers can iterate the result
        // directly.
        if (html == null) return new ArrayList<Meta>();
        List<Meta> metaList = new ArrayList<>();
        String[] split = html.split("\n");
        for (String line : split) {
            String trimed = line.trim();
            if (trimed.startsWith("<meta")) {
                Meta meta = new Meta();
                // Either value may be null when the tag lacks that attribute; for example, <meta
                // charset="utf-8"> gives both content and property as null.
                meta.setContent(extractValueForAttr(trimed, "content"));
                meta.setProperty(extractValueForAttr(trimed, "property"));
                metaList.add(meta);
            }
            if (trimed.startsWith("efefgergr33")) {
                System.out.println("1");
            }
        }
        return metaList;
    }


    /**
     * Returns the quoted value after attr=", e.g. content="abc" gives abc. Returns null when the
     * attribute is missing or substring fails, for instance when no closing quote exists.
     */
    private static String extractValueForAttr(String next, String attr) {
        try {
            String searchAttr = attr + "=\"";
            int firstStart = next.indexOf(searchAttr);
            if (firstStart < 0) return null;
            int end = next.indexOf("\"", firstStart + searchAttr.length());
            return next.substring(firstStart + searchAttr.length(), end);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
