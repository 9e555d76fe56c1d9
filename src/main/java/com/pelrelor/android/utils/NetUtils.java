/*
 * Blocking URL helpers. getHTML reads the whole UTF-8 body as one Scanner token through the \A
 * delimiter and returns "" for an empty body. downloadFile passes the opened stream to
 * FileUtils.copyInputStreamToFile.
 */
package com.pelrelor.android.utils;

import ask.followers.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class NetUtils {

    public static String getHTML(String url) throws IOException {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    public static void downloadFile(String url, File file) throws IOException {
        FileUtils.copyInputStreamToFile(new URL(url).openStream(), file);
    }
}
