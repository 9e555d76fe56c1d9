/*
 * Robolectric tests of the repost flow, run against a local stub server that each test starts on a
 * new port. A clipboard-watching service posts a notification for a copied post link, and tapping
 * it opens RepActivity with that link. A boot broadcast starts the service only on an older SDK
 * level. RepActivity downloads the post, saves the picture and lists it with a caption. Each row's
 * buttons copy the caption and start send, view or chooser intents, and a video is fetched on its
 * first use.
 */
package com.pelrelor.android.repost;

import static ask.followers.MainLooper.settle;
import static ask.followers.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelor.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class RepostTest {

    /**
     * Reassigned in the video test after it is stopped, so that stopServer still has a running
     * server to stop.
     */
    private InstagramServer server;

    private String site;

    @Before
    public void startServer() throws Exception {
        server = InstagramServer.fromBundledData();
        site = "http://127.0.0.1:" + server.start(0) + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void copiedPostLinkNotifiesAndTheTapOpensRepActivityWithIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is started before any clip is set so it sees both changes: plain words post
        // nothing, and only the link posts a notification.
        Robolectric.buildService(RepostService.class).create().startCommand(0, 1);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "just some words"));
        settle(1);
        assertEquals(0, shadowOf(notifications).size());

        String link = site + "instagram.com/p/Canna1/";
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", link));
        settle(1);
        // The notification is looked up by the id the service posts it under.
        Notification notification = shadowOf(notifications).getNotification(59340);
        assertEquals("1 new SHARE URL", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The tap must reach RepActivity with the copied text in the "link" extra, which is the
        // same way downloaded() starts the activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RepActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(link, tap.getStringExtra("link"));
    }

    @Test
    public void bootStartsTheWatchOnlyBelowAndroid7() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(1);
        // At the runner's default SDK level the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M so the receiver takes its older-platform branch; the finally
        // block restores it so later tests see the real level even if the broadcast throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            settle(1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(RepostService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadSavesPictureAndCaptionAndListsItButPageWithoutOrWithBrokenPictureAddsNothing() throws Exception {
        RepActivity activity = downloaded("Canna1");
        File picture = saved("anna_2", "Canna1");
        assertTrue(picture.length() > 0);
        // The caption is "Repost @" plus the author, a space and the post text, with the emoji and
        // em dash kept.
        assertEquals("Repost @anna_2 Sunset at the lake \uD83C\uDF05\nGolden hour \u2014 it's my favourite", caption(activity, 0));
        assertNull(new Metadata(activity).getVideoUrl(picture.getName()));

        // A local page whose og:image points to a file the server lacks checks that a broken
        // picture adds no row.
        File page = File.createTempFile("page", ".html");
        Files.writeString(page.toPath(), "<meta property=\"og:image\" content=\"" + site + "files/Missing1.jpg\" />\n");
        // Neither an unknown post nor the broken page may add a row; each start shows a spinner,
        // and the loop waits until it hides.
        for (String link : List.of(site + "instagram.com/p/Nothing1/", page.toURI().toString())) {
            Robolectric.buildActivity(RepActivity.class, new Intent().putExtra("link", link)).setup();
            Dialog spinner = ShadowDialog.getLatestDialog();
            waitFor(() -> !spinner.isShowing());
        }
        // Started with no link, the activity only shows what was saved, so the count of one is
        // Canna1's row alone.
        RepActivity after = Robolectric.buildActivity(RepActivity.class).setup().get();
        assertEquals(1, ((ListView) after.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void pictureRowRepostsOpensAndShares() {
        RepActivity activity = downloaded("Canna1");
        File picture = saved("anna_2", "Canna1");
        View row = row(activity, 0);
        row.findViewById(R.id.repost).performClick();
        assertEquals(caption(activity, 0), activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Repost first copies the caption to the clipboard, then sends the saved file straight to
        // the Instagram package.
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row.findViewById(R.id.open).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + picture.getAbsolutePath(), view.getDataString());
        assertEquals("image/jpeg", view.getType());

        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(picture), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoIsDownloadedOnceBeforeItsIntentsAndAFailedDownloadStartsNone() throws Exception {
        RepActivity activity = downloaded("Cvideo1");
        View row = row(activity, 0);
        row.findViewById(R.id.repost).performClick();
        // A video repost starts its intent only after a background download, so the test polls for
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        // The video is saved under the picture's file name with ".mp4" appended.
        File video = new File(saved("carla_4", "Cvideo1").getPath() + ".mp4");
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
        assertEquals(20, video.length());

        // With the server down, open and share below must reuse the 20-byte file already saved
        // rather than fetch it again.
        server.stop();
        row.findViewById(R.id.open).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("file://" + video.getAbsolutePath(), view.getDataString());
        assertEquals(20, video.length());
        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Deleting the file forces a new download, which fails with the server down, so a toast
        // shows and no intent starts.
        assertTrue(video.delete());
        row.findViewById(R.id.repost).performClick();
        waitFor(() -> "Video download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A fresh server is started only so that stopServer has one to stop; its new port is not
        // used.
        server = InstagramServer.fromBundledData();
        server.start(0);
    }

    /** Starts RepActivity with the post's link, as the notification does, and waits for the row. */
    private RepActivity downloaded(String code) {
        RepActivity activity = Robolectric.buildActivity(RepActivity.class, new Intent().putExtra("link", site + "instagram.com/p/" + code + "/")).setup().get();
        ListView list = activity.findViewById(R.id.list);
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor(() -> list.getAdapter().getCount() == 1 && !spinner.isShowing());
        return activity;
    }

    /** The picture file a download of the post names after its author and picture address. */
    private File saved(String author, String code) {
        // The name is the author, "_", the hashCode of the full picture address and ".jpeg"; the
        // address holds the port, so the name differs from one test run to the next and is
        // computed per test.
        return new File(RepManager.getDownloadDirectory(), author + "_" + (site + "files/" + code + ".jpg").hashCode() + ".jpeg");
    }

    /**
     * A new row view is built from the adapter with no view to reuse, so clicks go to that view's
     * listeners.
     */
    private static View row(RepActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String caption(RepActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.comment)).getText().toString();
    }
}
