/*
 * onCreate reuses or creates an anonymous Firebase user, then connectBilling opens Play Billing. A
 * good connection leads to loadProducts, which fills AppData's two subscription slots, then
 * queries owned purchases to set paid, and only then posts showContent; a failed setup calls
 * showContent at once. paid is shared with the purchase listener, so needToPay can turn false
 * after a purchase made through pay. The message and storage helpers build Realtime Database and
 * Storage paths from getUid and so need the signed-in user.
 */
package ask.followers;

import android.content.Context;
import android.view.MenuItem;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import ask.followers.data.Msg;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the program's screens. Signs in, loads the two subscriptions into AppData and whether one
 * is paid, then calls showContent(). Messages live under "messages/<uid>/<contact>", each contact's
 * newest one also under "last/<uid>/<contact>".
 */
public abstract class LoginActivity extends AppCompatActivity {

    /**
     * Play product ids of the two subscriptions; loadProducts matches the returned details against
     * these to fill AppData's two slots.
     */
    public static final String PURCHASE_OPTION_1 = "unlock_month";

    public static final String PURCHASE_OPTION_2 = "unlock_year";

    private BillingClient billing;

    /**
     * Becomes true once any purchase in the PURCHASED state is seen; nothing in this class sets it
     * back to false.
     */
    private boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // An existing Firebase user skips sign-in. If anonymous sign-in fails only a toast shows,
        // so billing never starts and showContent is not called.
        if (auth.getCurrentUser() != null) {
            connectBilling();
        } else {
            auth.signInAnonymously()
                    .addOnSuccessListener(this, result -> connectBilling())
                    .addOnFailureListener(this, e -> toast(e.getMessage()));
        }
    }

    public abstract void showContent();

    /**
     * Without billing the content still shows, as unpaid and with no prices.
     */
    private void connectBilling() {
        // The purchase listener also receives purchases completed in the flow that pay launches,
        // so paid can change after showContent has run.
        billing = BillingClient.newBuilder(this)
                .setListener((result, purchases) -> updatePaid(purchases))
                .enablePendingPurchases()
                .build();
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProducts();
                } else {
                    showContent();
                }
            }

            // No reconnection is attempted here.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void loadProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : Arrays.asList(PURCHASE_OPTION_1, PURCHASE_OPTION_2)) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        // Details arrive asynchronously; an id the store does not return is absent from details,
        // so that AppData slot keeps whatever it held.
        billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    for (ProductDetails d : details) {
                        if (PURCHASE_OPTION_1.equals(d.getProductId())) {
                            AppData.getInstance().setPurchaseOption1(d);
                        } else if (PURCHASE_OPTION_2.equals(d.getProductId())) {
                            AppData.getInstance().setPurchaseOption2(d);
                        }
                    }
                    // Purchases are queried only after product details arrive, so when showContent
                    // runs both AppData slots and paid are settled; it runs whatever response
                    // codes the two queries gave.
                    billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (purchasesResult, purchases) -> {
                                updatePaid(purchases);
                                // runUI posts showContent to the main thread, where its fragment
                                // transaction is made.
                                runUI(this::showContent);
                            });
                });
    }

    private void updatePaid(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending or unspecified purchases do not count; a single PURCHASED entry in the
                // list is enough.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    paid = true;
                }
            }
        }
    }

    public boolean needToPay() {
        return !paid;
    }

    public void pay(ProductDetails details) {
        // Takes the first subscription offer's token, so the purchase is for whichever offer the
        // store lists first for that product.
        BillingFlowParams.ProductDetailsParams product = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build();
        // billing is null until connectBilling runs, so this must not be called before sign-in has
        // completed.
        billing.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(product))
                .build());
    }

    public String getUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Null before sign-in finishes; sendMessage and the load helpers pass the result straight
        // into a database path.
        return user == null ? null : user.getUid();
    }

    public void runUI(Runnable r) {
        runOnUiThread(r);
    }

    public void toast(String message) {
        runUI(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    public void hideKeyboard() {
        // Only a focused view has a window token to close the keyboard from; with no focus nothing
        // happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void setCustomBackButton() {
        // Pairs with onOptionsItemSelected, where the up arrow finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendMessage(String text, String contact) {
        Map<String, Object> msg = new HashMap<>();
        // Both writes store the same map: push adds a new child with a generated, time-ordered key
        // under the thread, while last/<uid>/<contact> is overwritten so it holds the most
        // recently sent message.
        msg.put("text", text);
        // Device clock in epoch milliseconds, which LastAdapter shows as a relative time.
        msg.put("time", System.currentTimeMillis());
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference("messages").child(getUid()).child(contact).push().setValue(msg);
        db.getReference("last").child(getUid()).child(contact).setValue(msg);
    }

    /**
     * Hands the listener the newest messages of the thread, at most limit, oldest first; again
     * after every change.
     */
    public void loadMessagesAsynch(String contact, int limit, LoadMessagesListener listener) {
        // The listener stays registered and nothing here removes it, so onDataChange fires again
        // with the whole thread on each change.
        FirebaseDatabase.getInstance().getReference("messages").child(getUid()).child(contact)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        List<Msg> all = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // Each child is expected to be the text and time map that sendMessage
                            // writes.
                            all.add(Msg.parse((Map<String, Object>) child.getValue()));
                        }
                        // Msg orders newest first.
                        Collections.sort(all, Collections.reverseOrder());
                        // Keeps the tail of the oldest-first list, the newest limit messages: with
                        // 5 messages and limit 3 the view is subList(2, 5), a limit of 0 gives an
                        // empty list and a limit above the size gives all of them.
                        listener.onLoad(all.subList(Math.max(0, all.size() - limit), all.size()));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        listener.onCancelled(error.getMessage());
                    }
                });
    }

    public StorageReference getStorage() {
        return FirebaseStorage.getInstance().getReference();
    }

    /**
     * Keeps the attachment's download URL in Local once Storage gives it.
     */
    public void loadUri(String name) {
        Local local = new Local(this);
        // A name with no stored URI triggers the Storage lookup, so each name is fetched once; a
        // failed lookup stores nothing and the next call tries again.
        if (local.getUri(name).isEmpty()) {
            getStorage().child(name).getDownloadUrl().addOnSuccessListener(uri -> local.setUri(name, uri.toString()));
        }
    }

    public void loadMetadata(String name) {
        getStorage().child(name).getMetadata();
    }
}
