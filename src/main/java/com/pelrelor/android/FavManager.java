/*
 * Keeps the set of favourite user ids in the private "favManager" shared preferences, under the
 * "users" key, with each id stored as a decimal string. The set is read lazily once into memory.
 * addUser and removeUser change that in-memory copy and then write the whole set back
 * synchronously with commit, so later isFavorite calls see the change without rereading
 * preferences.
 */
package com.pelrelor.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FavManager {
    public static final String PREFS_NAME = "favManager";
    private Context c;
    private Set<String> favoriteUsers;

    public FavManager(Context c) {
        this.c=c;  System.out.println(wow());
    }

    /**
     * Synchronized on the instance, so concurrent first calls load the set only once and all
     * callers share the same cached set.
     */
    private synchronized Set<String> getFavoriteUsers() {
        if (favoriteUsers==null){
            favoriteUsers = loadUsers();
        }
        return favoriteUsers;
    }

    private Set<String> loadUsers() {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> defValues = new HashSet<>();
        Set<String> users = settings.getStringSet("users", defValues);
        // Copies the result because the set returned by getStringSet must not be modified, while
        // addUser and removeUser change the cached set in place.
        return new HashSet<>(users);
    }


    public void addUser(long id) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Ids are keyed as String.valueOf(id), so 42L becomes "42"; isFavorite converts the same
        // way to match.
        getFavoriteUsers().add(String.valueOf(id));
        settings.edit().putStringSet("users", getFavoriteUsers()).commit();
    }

    public void removeUser(long id) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        getFavoriteUsers().remove(String.valueOf(id));
        settings.edit().putStringSet("users", getFavoriteUsers()).commit();
    }


    public boolean isFavorite(long id) {
        return getFavoriteUsers().contains(String.valueOf(id));
    }private String wow(){return "wb";}
}
