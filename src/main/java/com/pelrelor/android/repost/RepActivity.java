/*
 * Activity that lists the locally saved repost items through RepAdapter, filled from
 * RepManager.repostItemList. When started with a "link" extra, it shows a non-cancelable spinner
 * and has RepManager download that link. On success it refreshes the list on the UI thread and
 * hides the spinner. onResume refreshes the list again. showLoading and hideLoading are also
 * called by RepAdapter while it fetches videos.
 */
package com.pelrelor.android.repost;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrelor.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RepActivity extends Activity {
    private RepManager repostManager;

    private RepAdapter adapter;
    private ProgressDialog progress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before updateAdapter below, which reads the items through it.
        repostManager = new RepManager(this);

        setContentView(R.layout.repost_activity);

        adapter = new RepAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);

        updateAdapter();
        // The count is taken once, after the first refresh, so items added later by the download
        // are not reflected in the title.
        setTitle("Unfollowers - Repost (" + adapter.getCount() + ")");

        String link = getIntent().getStringExtra("link");
        if (link != null) {
            showLoading();
            // The download uses a separate RepManager built on the application context.
            // onImageDownloaded moves its work to the UI thread because updateAdapter changes list
            // views. The failure path calls hideLoading directly, since that method posts itself
            // to the UI thread.
            new RepManager(getApplicationContext()).download(link, new OnDownload() {
                @Override
                public void onImageDownloaded() {
                    RepActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAdapter();
                            hideLoading();
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    e.printStackTrace();
                    hideLoading();
                }
            });
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so the list picks up items saved while the activity was in the
        // background.
        if (adapter != null) {
            updateAdapter();
        }
    }

    /**
     * Each call creates a new dialog and overwrites progress, so hideLoading only dismisses the
     * most recent one.
     */
    public void showLoading() {
        try {
            progress = new ProgressDialog(this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setTitle("Downloading");
            progress.setMessage("Please wait...");
            progress.setIndeterminate(true);
            // With cancel by back or touch turned off, only hideLoading can close the dialog.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        // Posting to the UI thread lets worker threads call this method, as
        // RepAdapter.downloadVideo does after its background download.
        RepActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (progress != null) {
                    try {
                        if (progress.isShowing()) {
                            // Dismissal is delayed by 500 ms. The Handler is created inside the
                            // UI-thread runnable, so it posts to the main looper, and any
                            // exception from dismiss is swallowed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progress.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            }, 500);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void toast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches and decodes the page object's image on the calling thread, so it must run off the
     * main thread, where Android forbids network access. It returns null for a null object or URL,
     * on I/O failure, or when BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(PageObject pageObject) {
        try {
            if (pageObject == null) return null;
            if (pageObject.getImageUrl() == null) return null;
            URL url = new URL(pageObject.getImageUrl());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the adapter's list with a fresh one from RepManager and notifies the ListView; it
     * must run on the UI thread.
     */
    private void updateAdapter() {
        adapter.setItems(repostManager.repostItemList());
        adapter.notifyDataSetChanged();
        System.out.println("updateAdapter");
    }

    /**
     * Get the text from the Clipboard (may be null)
     *
     * @return text contents, or null if there is no plain text on the clipboard.
     */
    private String getTextFromClipboard() {
        String text = null;

        // Gets a handle to the clipboard service.
        final ClipboardManager clipboard =
                (ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip()) {
            // Get the first item from the clipboard
            ClipData clipData = clipboard.getPrimaryClip();
            ClipDescription clipDescription = clipData.getDescription();

            // Only plain-text clips are read, and only their first item.
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                text = clipData.getItemAt(0).getText().toString();
            }
        }
        return text;
    }

    /**
     * Returns the clipboard text only when isInstagramURL accepts it, otherwise null.
     */
    private String getIntaLinkFromClip() {
        String textFromClipboard = getTextFromClipboard();
        if (InstaUtils.isInstagramURL(textFromClipboard)) {
            return textFromClipboard;
        }
        return null;
    }

}
