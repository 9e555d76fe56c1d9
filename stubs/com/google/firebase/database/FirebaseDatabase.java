/*
 * Stand-in for Firebase Realtime Database, a server that can't be had here: one in-memory tree per
 * process. A listener hears the current value at once and again after every write under its path,
 * on the main thread, until it is removed. The tree starts from database.json in the folder named
 * by the setting firebase.dir, when that file exists.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Keys sort as plain strings, so "10" comes before "9", while Firebase puts keys that parse as
     * integers first, in numeric order.
     */
    private final Map<String, Object> root = new TreeMap<>();

    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            File seed = new File(System.getProperty("firebase.dir", System.getProperty("java.io.tmpdir") + "/firebase"), "database.json");
            if (seed.exists()) {
                try (Reader reader = new FileReader(seed)) {
                    Map<?, ?> tree = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(reader, Map.class);
                    instance.write(new ArrayList<>(), tree);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + seed, e);
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing here, while Firebase keeps data on disk and throws if this call comes after the
     * instance is first used.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public void setPersistenceCacheSizeBytes(long cacheSizeInBytes) {
    }

    public DatabaseReference getReference(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new DatabaseReference(this, keys);
    }

    synchronized void write(List<String> path, Object value) {
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (String key : path.subList(0, Math.max(0, path.size() - 1))) {
            parents.add(node);
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        Object stored = normalize(value);
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) {
                root.putAll((Map<String, Object>) stored);
            }
        } else if (stored == null) {
            node.remove(path.get(path.size() - 1));
            // Firebase keeps no empty nodes.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(path.get(path.size() - 1), stored);
        }
        for (Object[] registration : listeners) {
            List<String> at = (List<String>) registration[0];
            if (startsWith(at, path) || startsWith(path, at)) {
                deliver(at, (ValueEventListener) registration[1]);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        deliver(path, listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.removeIf(registration -> registration[1] == listener);
    }

    private void deliver(List<String> path, ValueEventListener listener) {
        Object value = root;
        for (String key : path) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(value));
        main.post(() -> listener.onDataChange(snapshot));
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** Stored values: maps sorted by key, lists, strings, booleans, and numbers as Long or Double. */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                // Nulls stay in lists here, while Firebase stores a list as a map by index and
                // drops null entries.
                list.add(normalize(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    /** What a snapshot hands out: a copy, with maps as HashMaps in key order. */
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
