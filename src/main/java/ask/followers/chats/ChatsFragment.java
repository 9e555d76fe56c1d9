/*
 * Shows the signed-in user's latest message per contact, read live from the Firebase Realtime
 * Database node "last/<uid>", in a RecyclerView. A database listener is registered on a task
 * handed to AppData's executor and removed in onDestroyView. Each data change rebuilds the list,
 * and updateEmptyLabel then switches between the "no matches" view and the unlock button.
 * showPayDialog opens a bottom sheet that shows the first purchase option's subscription price,
 * built by formatPrice and formatTime.
 */
package ask.followers.chats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ask.followers.AppData;
import ask.followers.BaseFragment;
import ask.followers.LastAdapter;
import ask.followers.LastMessage;
import ask.followers.R;
import ask.followers.data.Msg;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ChatsFragment extends BaseFragment {

    /**
     * Shown only when the list is empty or the database read is cancelled.
     */
    private View noMatches;
    private View root;
    /**
     * Both are assigned inside the executor task, so they stay null until that task runs;
     * onDestroyView uses the pair to detach the listener.
     */
    private DatabaseReference lastRef;
    private ValueEventListener lastListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.chats, container, false);
        noMatches = root.findViewById(R.id.no_matches);

        // The uid lookup and the listener registration run through AppData's executor rather than
        // directly in onCreateView.
        AppData.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final String uid = getBaseActivity().getUid();
                // addValueEventListener fires again on every change under this node, until
                // onDestroyView removes it. Each time, the list and the adapter are rebuilt from
                // scratch.
                lastRef = FirebaseDatabase.getInstance().getReference("last").child(uid);
                lastListener = lastRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        List<LastMessage> list = new ArrayList<>();
                        Iterator<DataSnapshot> iterator = snapshot.getChildren().iterator();
                        while (iterator.hasNext()) {
                            DataSnapshot ch = iterator.next();
                            String key = ch.getKey();
                            // Each child of "last/<uid>" is expected to be a map of message
                            // fields, keyed by the contact it belongs to.
                            HashMap<String, Object> value = (HashMap<String, Object>) ch.getValue();
                            Msg msg = Msg.parse(value);
                            LastMessage last = new LastMessage();
                            last.setMessage(msg);
                            last.setContact(key);
                            list.add(last);
                        }
                        // The order comes from LastMessage's own compareTo.
                        Collections.sort(list);

                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                // A fresh layout manager and adapter are set on every change, so
                                // no state from earlier snapshots is carried over.
                                RecyclerView pager = root.findViewById(R.id.recyclerView);
                                pager.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
                                LastAdapter adapter = new LastAdapter(getBaseActivity());
                                adapter.setAll(list);
                                pager.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                int size = list != null ? list.size() : 0;
                                updateEmptyLabel(size);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // A cancelled read is shown the same as an empty list.
                        updateEmptyLabel(0);
                    }
                });
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lastListener != null) {
            lastRef.removeEventListener(lastListener);
        }
    }

    /**
     * A size of 0 shows the empty view and hides unlock1. Any other size hides the empty view and,
     * only when needToPay is true, shows unlock1 and wires it to showPayDialog. When needToPay is
     * false, unlock1's visibility is left as it was.
     */
    private void updateEmptyLabel(int size) {
        runUI(new Runnable() {
            @Override
            public void run() {
                if (size == 0) {
                    noMatches.setVisibility(View.VISIBLE);
                    root.findViewById(R.id.unlock1).setVisibility(View.GONE);
                } else {
                    noMatches.setVisibility(View.GONE);
                    if (getMainActivity().needToPay()) {
                        root.findViewById(R.id.unlock1).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.unlock1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPayDialog();

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Logs an analytics event, then builds the sheet from R.layout.bottom_pro. The sheet is shown
     * only when formatPrice returns text; otherwise a toast appears and the dialog is never shown.
     */
    public void showPayDialog() {
        FirebaseAnalytics.getInstance(getActivity()).logEvent("show_pay_dialog", null);

        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(R.layout.bottom_pro);
        dialog.findViewById(R.id.unlock2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // needToPay is checked again at click time, so pay is started only if payment is
                // still required then.
                if (getBaseActivity().needToPay()) {
                    getBaseActivity().pay(AppData.getInstance().getPurchaseOption1());
                }
            }
        });

        TextView price = dialog.findViewById(R.id.price);
        String fp = formatPrice(AppData.getInstance().getPurchaseOption1());
        if (fp != null) {
            price.setText(fp);
            dialog.show();
        } else {
            getMainActivity().toast("price is null");
        }
    }

    /**
     * Reads only the first subscription offer and walks its pricing phases in order. With a single
     * phase, "P1M" at "$4.99" gives "1 months  for $4.99". With two phases, "P1W" free and "P1M"
     * at "$4.99" give " Next 1 weeks  for free, next 1 months  for $4.99". Null details, or any
     * exception such as a missing offer, yields null.
     */
    private String formatPrice(ProductDetails details) {
        if (details == null) {
            return null;
        }

        try {
            StringBuilder text = new StringBuilder();
            int size = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size();
            for (int i=0; i<size; i++) {
                ProductDetails.PricingPhase phase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(i);
                if (size > 1) {
                    if (i == 0) {
                        text.append(" Next ");
                    } else {
                        System.out.println("fffe");
                        text.append(", next ");
                    }

                }
                // Each phase is appended as period, " for ", then the price in lower case.
                text.append(formatTime(phase.getBillingPeriod()));
                text.append(" for ");
                text.append(phase.getFormattedPrice().toLowerCase(Locale.ROOT));
            }

            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the ISO 8601 "P" marker and turns each unit letter into a word with spaces around
     * it, so "P3D" becomes "3 days " and "P1Y2M" becomes "1 years 2 months ".
     */
    private String formatTime(String str) {
        return str.replace("P", "").replace("D", " days ").replace("M", " months ").replace("Y", " years ").replace("W", " weeks ");
    }
}
