/*
 * Shows one conversation, chosen by the LastMessage passed in the intent, as a list of messages
 * under the contact's name and hint. go starts the screen with that extra, and onCreate reads it
 * back and wires the send box and the list. It then loads up to 100 messages through the inherited
 * loadMessagesAsynch and starts the in-app review flow. Sending and loading come from
 * LoginActivity; this class fills the adapter and keeps the list scrolled to the last message.
 * When needToPay reports true, the title and hint are drawn blurred.
 */
package ask.followers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ask.followers.data.Msg;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.List;

public class ChatActivity extends LoginActivity {

    public static final String TAG = "ChatActivity";

    /**
     * Conversation shown on this screen; it is set in onCreate from the intent extra and supplies
     * the title, the hint, the adapter contact and the loading key.
     */
    private LastMessage lastMessage;

    private EditText messageEditText;

    private View sendButton;

    private RecyclerView recyclerView;

    private LinearLayoutManager manager;

    private ChatAdapter adapter;

    private ReviewManager rw;

    /**
     * Cached after the first successful request so that later review calls launch the flow
     * directly.
     */
    private ReviewInfo reviewInfo;

    public static void go(Activity activity, LastMessage m) {
        Intent intent = new Intent(activity, ChatActivity.class);
        // putExtra with an object needs it to be Serializable or Parcelable; onCreate reads it
        // back under the same key.
        intent.putExtra("lastMessage", m);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        // Throws NullPointerException if the activity starts without extras, so start it through
        // go.
        lastMessage = (LastMessage) getIntent().getExtras().get("lastMessage");

        setCustomBackButton();

        // Runs 100 ms later on the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ((TextView)findViewById(R.id.title)).setText(lastMessage.getContact());
                ((TextView)findViewById(R.id.hint)).setText(lastMessage.getMessage().getHint());

                if (needToPay()) {
                    TextView title = findViewById(R.id.title);
                    // The view is switched to a software layer because the blur mask filter is
                    // drawn reliably only in software rendering.
                    title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // The radius is a third of the text size: 48 px text gives a 16 px blur, and
                    // the same filter object is reused for the hint.
                    float radius = title.getTextSize() / 3;
                    BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                    title.getPaint().setMaskFilter(filter);

                    TextView hint = findViewById(R.id.hint);
                    hint.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    hint.getPaint().setMaskFilter(filter);
                }
            }
        }, 100);

        messageEditText = findViewById(R.id.text);
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The smooth scroll to the last message starts 300 ms after the field gains
                    // focus.
                    messageEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollDownSmooth();
                        }
                    }, 300);
                }
            }
        });
        sendButton = findViewById(R.id.send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEditText.getText().toString();
                // Input that StringUtils.isEmpty rejects marks the field with an error, and
                // nothing is sent.
                if (StringUtils.isEmpty(message)) {
                    messageEditText.setError(getString(R.string.empty));
                    return;
                }

                // Sent to this conversation's contact; the box is cleared as soon as the call
                // returns, without waiting for any outcome.
                sendMessage(message, lastMessage.getContact());
                messageEditText.setText("");
                hideKeyboard();

                scrollDown();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        adapter = new ChatAdapter(this, lastMessage.getContact());

        recyclerView.setAdapter(adapter);

        showMessages();

        review();
    }

    private ReviewManager getRW() {
        if (rw == null) {
            rw = ReviewManagerFactory.create(this);
        }

        return rw;
    }

    /**
     * Requests ReviewInfo once and launches the review flow with it. If the request fails, nothing
     * is shown and the next call asks again; once cached, the ReviewInfo is reused directly. The
     * outcome of the flow is not acted on.
     */
    public void review() {
        ReviewManager rw = getRW();

        if (reviewInfo == null) {
            final Task<ReviewInfo> flowRequest = rw.requestReviewFlow();
            flowRequest.addOnCompleteListener(request -> {
                if (!request.isSuccessful()) {
                    return;
                }

                reviewInfo = request.getResult();
                Task<Void> flow = rw.launchReviewFlow(this, reviewInfo);
                flow.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });

                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
            });
        } else {
            Task<Void> flow = rw.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    System.out.println(task);
                }
            });
        }
    }

    private void scrollDownSmooth() {
        // Math.max keeps the target at 0 for an empty list, where the count minus one would be -1.
        int lastPos = Math.max(0, adapter.getItemCount() - 1);
        recyclerView.smoothScrollToPosition(lastPos);
    }

    private void scrollDown() {
        int lastPos = Math.max(0, adapter.getItemCount() - 1);
        recyclerView.scrollToPosition(lastPos);
    }

    @Override
    public void showContent() {

    }

    public void showMessages() {
        // Asks for 100 messages of this contact. On load, the adapter list is replaced and redrawn
        // through runUI and the list jumps to the end; on cancel, the message is toasted.
        loadMessagesAsynch(lastMessage.getContact(), 100, new LoadMessagesListener() {

            @Override
            public void onLoad(List<Msg> all) {
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setAll(all);
                        adapter.notifyDataSetChanged();
                        scrollDown();
                    }
                });
            }

            @Override
            public void onCancelled(String message) {
                toast(message);
            }
        });
    }

    /**
     * Returns true for a null or empty list, or as soon as any message has a sender; it returns
     * false only when every message lacks one.
     */
    private boolean isInboundMessageHere(List<Msg> messages) {
        if (messages == null || messages.size() == 0) return true;

        for (Msg message : messages) {
            if (message.getFrom() != null) return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK result clears the message box, whatever the request code.
        if (resultCode == Activity.RESULT_OK && null != messageEditText) {
            messageEditText.setText("");
        }
    }
}
