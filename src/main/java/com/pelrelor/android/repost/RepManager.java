/*
 * Turns a shared post link into a stored picture with metadata, and lists what has been stored.
 * download runs on its own thread: parsePage fetches the HTML and reads og:image, og:description,
 * og:video and an embedded "text" field into a PageObject, createFilename derives a name,
 * downloadFile writes the image into getDownloadDirectory, and author, comment and video URL go
 * into Metadata under that file name. repostItemList reads the same directory back newest first,
 * trims the oldest files beyond SIZE and joins each picture with its Metadata entries by file
 * name.
 */
package com.pelrelor.android.repost;

import android.content.Context;
import android.os.Environment;

import com.pelrelor.android.utils.NetUtils;
import com.pelrelor.android.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages:
 * <ul>
 *     <li>parse web pages</li>
 *     <li>download images and meta data for later reposting</li>
 *     <li>remove old downloaded files</li>
 * </ul>
 */
public class RepManager {

    /**
     * Only read by removeOldest, which deletes a file only while the list holds more than this
     * many.
     */
    public static final int SIZE = 21; //images count which we keep in downloaded dir


    //download image
    private void downloadFile(String url, File target) throws Exception {
        URL link = new URL(url);
        URLConnection uconn = link.openConnection();
        InputStream in = uconn.getInputStream();

        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            int result = bis.read();
            while(result != -1) {
                byte b = (byte)result;
                buf.write(b);
                result = bis.read();
            }
        } finally {
            bis.close();
        }
        FileOutputStream os = new FileOutputStream(target);
        try {
            os.write(buf.toByteArray());
            os.flush();
        } finally {
            os.close();
        }
    }

    /**
     * Created in the constructor and used both from download's background thread and from
     * repostItemList; entries are keyed by the picture's file name.
     */
    private Metadata metadata;

    //async download image and meta info
    public void download(final String link, final OnDownload listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    PageObject pageObject = parsePage(link);
                    if (pageObject == null) throw new Exception("PageObject is empty");
                    String name = createFilename(pageObject);
                    File directory = getDownloadDirectory();
                    File file = new File(directory, name);
                    // Rejects the name unless the resolved file lies directly inside the download
                    // directory, so names with path separators or ".." fail.
                    File parent = file.getCanonicalFile().getParentFile();
                    if (parent == null || !parent.equals(directory.getCanonicalFile()))
                        throw new Exception("Invalid file name: " + name);
                    // createNewFile returns false when the file already exists; created records
                    // this so the cleanup below deletes only a file this call made.
                    boolean created = file.createNewFile();
                    try {
                        downloadFile(pageObject.getImageUrl(), file);
                    } catch (Exception e) {
                        // Removes the file made for this download, so no empty picture is listed.
                        if (created) file.delete();
                        throw e;
                    }

                    metadata.setAuthor(name, pageObject.getAuthor());
                    metadata.setComment(name, pageObject.getComment());
                    metadata.setVideoUrl(name, pageObject.getVideoUrl());

                    listener.onImageDownloaded();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onException(e);
                }
            }
        }).start();
    }



    private static String createFilename(final PageObject pageObject) {
        StringBuilder sb = new StringBuilder();
        if (pageObject.getAuthor() != null) {
            sb.append(pageObject.getAuthor().substring(1));
            sb.append("_");
        }
        sb.append(pageObject.getImageUrl().hashCode());
        sb.append(".jpeg");
        return sb.toString();
    }


    /**
     * Any exception, including a directory that cannot be listed, is caught and the items built so
     * far are returned, possibly none.
     */
    public List<RepostItem> repostItemList()  {
        List<RepostItem> list = new ArrayList<>();
        try {
            File path = getDownloadDirectory();
            List<File> files = new ArrayList<>(Arrays.asList(path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith("jpeg");
                }
            })));

            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // Compares file2 against file1, so the order is newest first and the oldest
                    // file sits last, where removeOldest takes it.
                    return ((Long)file2.lastModified()).compareTo(file1.lastModified());
                }
            });

            //remove 2 last file
            removeOldest(files);
            // Each call removes at most one file: 25 files become 23, and 22 become 21.
            removeOldest(files);

            for (File file : files) {
                RepostItem item = new RepostItem();
                item.setComment(metadata.getComment(file.getName()));
                item.setAuthor(metadata.getAuthor(file.getName()));
                item.setVideoUrl(metadata.getVideoUrl(file.getName()));
                item.setImageUri(file.getAbsolutePath());
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    //delete last file in files list
    private void removeOldest(List<File> files) {
        if (files.size() > SIZE) {
            File file = files.get(files.size() - 1);
            if (file.delete()) {
                files.remove(files.size() - 1);
                //then remove the video file for that too
                File videoFile = new File(file.getPath() + ".mp4");
                videoFile.delete();
            }
        }
    }

    public RepManager(Context context) {
        this.metadata = new Metadata(context);
    }

    /**
     * Replaces the text after the last '.': "/p/a.jpeg" with "mp4" gives "/p/a.mp4". With no '.',
     * lastIndexOf gives -1, the kept prefix is empty and the result is just ext.
     */
    public static File changeExt(File file, String ext) {
        String ab = file.getAbsolutePath();
        ab = ab.substring(0, ab.lastIndexOf(".")  + 1 ) + ext;
        return new File(ab);
    }

    //make sure dir exists
    public static File getDownloadDirectory() {
        System.out.println("getDownloadDirectory");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "UnfollowersRepostData");
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    /**
     * Returns null when fetching fails or no og:image was found; author, comment and video are
     * optional and errors reading them are only logged.
     */
    private PageObject parsePage(String url) {
        PageObject pageObject = null;
        try {
            pageObject = new PageObject(url);
            String html = NetUtils.getHTML(url);

            for (Meta meta : PageObjectParser.findMeta(html)) {
                if ("og:image".equals(meta.getProperty())) {
                    pageObject.setImageUrl(meta.getContent());
                }

                if ("og:description".equals(meta.getProperty())) {
                    try {
                        String desc = meta.getContent();
                        // The author runs from the first '@' up to, not including, the next ')':
                        // "... (@abc) ..." gives "@abc". A missing '@' or ')' makes substring
                        // throw and leaves the author unset.
                        int idx = desc.indexOf("@");
                        String author = desc.substring(idx, desc.indexOf(")", idx));
                        pageObject.setAuthor(author);
                    } catch (Exception f) {
                        f.printStackTrace();
                    }
                }

                if ("og:video".equals(meta.getProperty())) {
                    if (!StringUtils.isEmpty(meta.getContent()))
                        pageObject.setVideoUrl(meta.getContent());
                }
            }

            try {
                String search = "\"text\":\"";
                String endSearch = "\"}";
                int i = html.indexOf(search);
                // Only the first "text":" match is used, and only above index 0; the comment ends
                // at the next "} after it, and a missing end marker throws into the catch below.
                if (i > 0)  {
                    int comentEnd = html.indexOf(endSearch, i + search.length());
                    String coment = html.substring(i + search.length(), comentEnd );
                    if (pageObject.getAuthor() != null)
                        pageObject.setComment("Repost " + pageObject.getAuthor() + " " + decode(coment));
                    else
                        pageObject.setComment(decode(coment));
                }
            } catch (Exception a) {
                a.printStackTrace();
            }

            if (pageObject.getImageUrl() == null) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pageObject;
    }

    private static final String decode(final String in) {
        if (in == null) return "";
        String working = in;
        int index;
        index = working.indexOf("\\u");
        while (index > -1) {
            int length = working.length();
            if (index > (length - 6))
                break;
            int numStart = index + 2;
            int numFinish = numStart + 4;
            String substring = working.substring(numStart, numFinish);
            int number = Integer.parseInt(substring, 16);
            String stringStart = working.substring(0, index);
            String stringEnd = working.substring(numFinish);
            working = stringStart + ((char) number) + stringEnd;
            index = working.indexOf("\\u");
        }
        working = working.replaceAll("\\\\n","\n");
        return working;
    }



}
