/*
 * Base screen that hands subclasses the API client held by AppMain and shows a long Snackbar on
 * the window's content view via the UI thread. getInstagram requires the Application to be
 * AppMain.
 */
package com.pelrelor.android.act;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.pelrelor.android.ipaclient.a.InstagramApi;

/**
 * Base of the screens.
 */
public class BaseActivity extends AppCompatActivity {

    public InstagramApi getInstagram() {
        return ((AppMain) getApplication()).getInstagram();
    }

    /** Callable from any thread. */
    public void showSnakBar(String text) {
        runOnUiThread(() -> Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show());
    }

    public int wow() {
        return 1;
    }
}
