/*
 * Stores one account's unfollow history as a JSON-lines file in the app's files directory, with
 * one Gson-serialised HistItem per line. addToHistory appends a line stamped with the current
 * date. On about one call in eleven it first rewrites the file to keep only the newest
 * HISTORY_SIZE entries, so the file can grow past that limit between trims. loadHistoryReverse
 * reads every line, reverses them to newest first and returns at most HISTORY_SIZE items. Read and
 * write failures are printed and swallowed, which yields an empty or partial list instead of an
 * error.
 */
package com.pelrelor.android.history;

import android.content.Context;
import androidx.annotation.NonNull;

import com.pelrelor.android.ipaclient.object.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class HistManager {
    public static final int HISTORY_SIZE = 31;
    private long userId;
    private Random random = new Random();
    private Context c;

    public HistManager(Context c, long userId) {
        this.c = c;
        this.userId = userId;
        System.out.println(wow());
    }

    private int wow() {
        return 3;
    }

    /**
     * Lines are appended oldest first, so reversing puts the newest first. With 40 stored entries
     * this returns entries 40 down to 10, which is 31 items, as a subList view of the reversed
     * list.
     */
    public List<HistItem> loadHistoryReverse() {
        List<HistItem> result = loadHistory();
        Collections.reverse(result);
        result = result.subList(0, Math.min(HISTORY_SIZE, result.size()));
        return result;
    }


    /**
     * If the file is missing, the open throws and an empty list comes back. A line that fails to
     * parse stops the loop, and the items read before it are returned.
     */
    private List<HistItem> loadHistory() {
        List<HistItem> res = new ArrayList<>();

        BufferedReader br = null;
        try {

            Gson gson = new GsonBuilder().create();

            File file = historyFile(c);

            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                res.add(gson.fromJson(line, HistItem.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Keeps only the newest lines. With 45 entries, subList(14, 45) keeps the last 31 and save
     * rewrites the file with them; a file at or under the limit is left untouched.
     */
    private void deleteOldest() {
        List<HistItem> history = loadHistory();
        if (history.size() > HISTORY_SIZE) {
            history = history.subList(Math.max(0, history.size() - HISTORY_SIZE), history.size());
            save(history);
        }
    }

    private void save(List<HistItem> history) {
        PrintWriter out = null;
        try {
            Gson gson = new GsonBuilder().create();
            File historyFile = historyFile(c);
            // FileWriter opened without append truncates the file, so the given list becomes the
            // entire history.
            out = new PrintWriter(new FileWriter(historyFile));
            for (HistItem h : history) {
                out.println(gson.toJson(h));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int nextRandom() {
        // Returns 0 to 10 with equal chance, so the == 0 check in addToHistory trims once per
        // eleven additions on average.
        return random.nextInt(11);
    }

    /**
     * Synchronized so that a trim rewrite and an append made through this instance cannot
     * interleave.
     */
    public synchronized void addToHistory(User user) {
        try {
            // Now and then trim the file down to the newest entries
            if (nextRandom() == 0) {
                deleteOldest();
            }
            HistItem item = new HistItem();
            item.setUnfollowDate(new Date());
            item.setUser(user);

            Gson gson = new GsonBuilder().create();
            String jsonString = gson.toJson(item);
            if (jsonString != null) {
                File historyFile = historyFile(c);
                if (!historyFile.exists()) {
                    historyFile.createNewFile();
                }
                appendLine(jsonString,historyFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens in append mode and writes UTF-8 text ending in "\n", so each item stays on its own
     * line for loadHistory's readLine loop.
     */
    public void appendLine(String line, File historyFile) {
        Writer outputStream = null;
        try {
            outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(historyFile, true), "UTF-8"));
            outputStream.append(line).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    private File historyFile(Context c) {
        // The user id in the name gives each account its own file; id 42 gives
        // "history_activity-42".
        return new File(c.getFilesDir(), "history_activity" + "-" + userId);
    }
}
