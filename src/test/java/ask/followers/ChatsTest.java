/*
 * Robolectric tests of the chat side of the app against a local Firebase backend, whose storage
 * files live under the firebase.dir property. They cover contact list ordering, the thread screen,
 * attachments loaded through a download URL or a cached URI, the paid and unpaid views, and
 * recovery from a failed review request. Each test starts signed in, with the last and messages
 * trees cleared and purchases off. Data is written through putLast and pushMessage. Then settle
 * pumps the main looper while database callbacks and worker threads deliver, before the views are
 * laid out and read.
 */
package ask.followers;

import static ask.followers.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ask.followers.chats.ChatsFragment;
import ask.followers.data.Msg;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    private final FirebaseDatabase db = FirebaseDatabase.getInstance();

    private String uid;

    @Before
    public void signInWithEmptyData() {
        // getCurrentUser must be non-null right after this block, or the uid lookup below throws.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FirebaseAuth.getInstance().signInAnonymously();
        }
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Clearing both trees gives each test an empty chat state whatever earlier tests wrote.
        db.getReference("last").setValue(null);
        db.getReference("messages").setValue(null);
        // Tests default to unpaid; paidSeesNoBlurAndNoUnlock turns purchases on.
        BillingClient.setTestPurchase(false);
    }

    @Test
    public void appStartCopiesStoryImage() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared/shared.jpg");
        byte[] asset = read(RuntimeEnvironment.getApplication().getAssets().open("story_image.jpg"));
        // The wait polls until the file reaches the asset's size; the byte comparison after it
        // still fails a file of the same size with different content.
        waitFor(() -> shared.length() == asset.length);
        assertArrayEquals(asset, Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void chatsListShowsContactsNewestFirstAndOpensThreadAndStopsListeningWhenGone() {
        // Baseline count of registered database listeners, read reflectively, so the later checks
        // measure only what this activity adds.
        int listening = listeners();
        // Times 1000 and 2000 make bob the newer contact, so the list must show bob before anna.
        putLast("anna", "hi", 1000);
        putLast("bob", "yo", 2000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("bob", "anna"), texts(list, R.id.contact));
        assertEquals(View.GONE, main.findViewById(R.id.no_matches).getVisibility());

        // A write made while the screen is open must reach the list live; carl at 3000 goes to the
        // top.
        putLast("carl", "new one", 3000);
        settle();
        list = main.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("carl", "bob", "anna"), texts(list, R.id.contact));
        assertEquals("new one", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Row 2 is anna, the oldest; clicking it must start ChatActivity carrying that contact's
        // LastMessage.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("anna", ((LastMessage) started.getSerializableExtra("lastMessage")).getContact());

        // After recreate, exactly one listener more than the baseline may remain; destroy must
        // then remove it, so the count returns to the baseline.
        controller.recreate();
        settle();
        assertEquals(listening + 1, listeners());
        controller.destroy();
        assertEquals(listening, listeners());
    }

    @Test
    public void emptyChatsShowNoMatches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_matches).getVisibility());
        // With no contacts the unlock button stays hidden, even though purchases are off.
        assertEquals(View.GONE, main.findViewById(R.id.unlock1).getVisibility());
    }

    @Test
    public void chatThreadListsOldestFirstAndSends() {
        // The messages are pushed out of order, second at 2000 before first at 1000, so the thread
        // must sort by time with the oldest first.
        pushMessage("anna", message("second", 2000, "anna"));
        pushMessage("anna", message("first", 1000, "anna"));
        ChatActivity chat = openChat("anna", "guess who");
        assertEquals("anna", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals("guess who", ((TextView) chat.findViewById(R.id.hint)).getText().toString());
        RecyclerView thread = chat.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("first", "second"), texts(thread, R.id.text));

        EditText text = input(chat);
        // Sending with an empty field must set the error and write nothing: the thread node still
        // holds only the two pushed messages.
        chat.findViewById(R.id.send).performClick();
        assertEquals(chat.getString(R.string.empty), text.getError().toString());
        settle();
        assertEquals(2, ((Map<?, ?>) read("messages/" + uid + "/anna")).size());

        text.setText("hello there");
        chat.findViewById(R.id.send).performClick();
        settle();
        assertEquals(Arrays.asList("first", "second", "hello there"), texts(thread, R.id.text));
        Map<?, ?> last = (Map<?, ?>) read("last/" + uid + "/anna");
        assertEquals("hello there", last.get("text"));
        // A message the user sends is stored in last with no from value.
        assertNull(last.get("from"));
    }

    @Test
    public void attachmentShowsThroughDownloadUrlAndIsCached() throws Exception {
        // Only the storage file exists here; the app must get a download URL, show the picture and
        // store that URL in Local under the attachment name.
        File picture = storagePicture("pic1.jpg");
        Msg msg = message("look", 1000, "anna");
        msg.addAttach("pic1.jpg");
        pushMessage("anna", msg);
        ChatActivity chat = openChat("anna", null);
        assertEquals(Uri.fromFile(picture).toString(), new Local(chat).getUri("pic1.jpg"));
        assertPictureShown(chat);
    }

    @Test
    public void attachmentShowsThroughCachedUri() throws Exception {
        File picture = storagePicture("pic2.jpg");
        new Local(RuntimeEnvironment.getApplication()).setUri("pic2.jpg", Uri.fromFile(picture).toString());
        // The cached URI is stored first, then the file at that path is deleted and replaced by a
        // renamed copy with the same bytes; the && makes the assertion fail if either step fails.
        assertTrue(picture.delete() && storagePicture("pic2-copy.jpg").renameTo(picture));
        Msg msg = message("look", 1000, "anna");
        msg.addAttach("pic2.jpg");
        pushMessage("anna", msg);
        assertPictureShown(openChat("anna", null));
    }

    @Test
    public void unpaidSeesBlurAndUnlockThatNeverPays() {
        putLast("anna", "hi", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View unlock = main.findViewById(R.id.unlock1);
        // An unpaid user with at least one contact sees the unlock button.
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The exact price string, spaces included, as the pay dialog formats it from the purchase
        // option.
        assertEquals(" Next 1 weeks  for free, next 1 months  for $4.99", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        // The second unlock starts a purchase that never completes, so needToPay stays true.
        dialog.findViewById(R.id.unlock2).performClick();
        settle();
        assertTrue(main.needToPay());

        // With no purchase option set, showPayDialog must toast "price is null" instead of showing
        // the dialog.
        AppData.getInstance().setPurchaseOption1(null);
        ((ChatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content)).showPayDialog();
        assertEquals("price is null", ShadowToast.getTextOfLatestToast());

        ChatActivity chat = openChat("anna", "hint");
        // For unpaid users the contact name and the hint are blurred through a BlurMaskFilter on
        // the text paint.
        assertTrue(((TextView) chat.findViewById(R.id.title)).getPaint().getMaskFilter() instanceof BlurMaskFilter);
        assertTrue(((TextView) chat.findViewById(R.id.hint)).getPaint().getMaskFilter() instanceof BlurMaskFilter);
    }

    @Test
    public void paidSeesNoBlurAndNoUnlock() {
        BillingClient.setTestPurchase(true);
        putLast("anna", "hi", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.unlock1).getVisibility());
        ChatActivity chat = openChat("anna", "hint");
        assertNull(((TextView) chat.findViewById(R.id.title)).getPaint().getMaskFilter());
    }

    @Test
    public void failedReviewRequestLeavesScreenUsable() {
        ChatActivity chat = openChat("anna", null);
        // review() is called directly; after its request fails the screen must stay open and still
        // send.
        chat.review();
        settle();
        assertFalse(chat.isFinishing());
        input(chat).setText("still here");
        chat.findViewById(R.id.send).performClick();
        settle();
        assertEquals(Arrays.asList("still here"), texts(chat.findViewById(R.id.recyclerView), R.id.text));
    }

    private ChatActivity openChat(String contact, String hint) {
        // Builds the extra the chat screen reads: a LastMessage whose message carries the hint
        // shown under the title.
        LastMessage last = new LastMessage();
        last.setContact(contact);
        last.setMessage(message("hi", 1, contact));
        last.getMessage().setHint(hint);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("lastMessage", last);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        settle();
        // A further 200 ms of simulated time on top of settle lets delayed main-thread work run
        // before the screen is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return chat;
    }

    /** The message field; the thread's rows hold views with the same id. */
    private static EditText input(ChatActivity chat) {
        return ((View) chat.findViewById(R.id.send).getParent()).findViewById(R.id.text);
    }

    private static Msg message(String text, long time, String from) {
        Msg msg = new Msg();
        msg.setText(text);
        msg.setTime(time);
        msg.setFrom(from);
        return msg;
    }

    /**
     * Converts by hand to the map written to the database, under the keys text, time, from and
     * attachments.
     */
    private static Map<String, Object> toMap(Msg msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("text", msg.getText());
        map.put("time", msg.getTime());
        map.put("from", msg.getFrom());
        map.put("attachments", msg.getAttachments());
        return map;
    }

    private int listeners() {
        // Reads the private listeners list of the database object by reflection, so this depends
        // on that field existing.
        return ((List<?>) ReflectionHelpers.getField(db, "listeners")).size();
    }

    private void putLast(String contact, String text, long time) {
        // Entries live at last/uid/contact, so a second write for the same contact replaces the
        // first.
        db.getReference("last").child(uid).child(contact).setValue(toMap(message(text, time, contact)));
    }

    private void pushMessage(String contact, Msg msg) {
        // push adds a child with a generated key under messages/uid/contact, so messages pile up
        // instead of replacing each other.
        db.getReference("messages").child(uid).child(contact).push().setValue(toMap(msg));
    }

    private Object read(String path) {
        Object[] value = new Object[1];
        // Returns whatever the listener received within one settle; it returns null both when
        // nothing arrived in time and when the node is absent.
        db.getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        settle();
        return value[0];
    }

    private static File storagePicture(String name) throws Exception {
        // Writes the story asset into storage/ under the firebase.dir directory, creating the
        // parent folders when needed.
        File file = new File(System.getProperty("firebase.dir"), "storage/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), read(RuntimeEnvironment.getApplication().getAssets().open("story_image.jpg")));
        return file;
    }

    private static void assertPictureShown(ChatActivity chat) {
        RecyclerView thread = chat.findViewById(R.id.recyclerView);
        // Called for its measure and layout, which create the row views; the returned texts are
        // ignored.
        texts(thread, R.id.text);
        ViewGroup attachments = thread.getChildAt(0).findViewById(R.id.attachments);
        assertEquals(1, attachments.getChildCount());
        ImageView image = (ImageView) attachments.getChildAt(0);
        // Passes once the image view's drawable is a BitmapDrawable, within waitFor's round limit.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    private static List<String> texts(RecyclerView list, int id) {
        // Lays the list out at 1080x5000 so the RecyclerView creates its rows; without a layout
        // getChildCount would be 0, and only rows that fit in 5000 px are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void settle() {
        // Ten rounds of 30 ms, about 300 ms of both looper time and real time.
        MainLooper.settle(10);
    }
}
