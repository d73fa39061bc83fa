/*
 * Stand-in for the billing client (com.android.billingclient.api.BillingClient), which is not
 * served here. There is no store, so it answers unpaid: setup OK; SKU details for the SKUs asked;
 * the purchase flow ends as cancelled by the user; purchase history and owned purchases empty;
 * consume and acknowledge OK. Only registerPurchase, called by a test, adds an owned purchase
 * (kept per application); the purchase flow for its SKU then ends OK with it. Answers come on the
 * main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class BillingClient {

    private static final Map<Context, List<Purchase>> OWNED = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<Purchase> owned;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.owned = ownedBy(context);
        this.listener = listener;
    }

    private static List<Purchase> ownedBy(Context context) {
        synchronized (OWNED) {
            List<Purchase> list = OWNED.get(context.getApplicationContext());
            if (list == null) {
                list = Collections.synchronizedList(new ArrayList<>());
                OWNED.put(context.getApplicationContext(), list);
            }
            return list;
        }
    }

    /**
     * Registers an owned purchase of {@code sku} ({@code type} "inapp" or "subs") for the
     * application of {@code context}. For tests only: nothing else calls it.
     */
    public static Purchase registerPurchase(Context context, String type, String sku, long purchaseTime) {
        Purchase purchase = new Purchase(type, sku, UUID.randomUUID().toString(), purchaseTime);
        ownedBy(context).add(purchase);
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult ok() {
        return new BillingResult(0, "");
    }

    private List<Purchase> ownedOfType(String type) {
        List<Purchase> result = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned)
                if (purchase.type.equals(type)) result.add(purchase);
        }
        return result;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Reports OK at once and never calls onBillingServiceDisconnected, whereas the real client
        // binds to the Play Store service and can lose that connection.
        handler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        // Answers with details for every SKU asked, holding only SKU and type, whereas the real
        // client returns details only for products set up in the store.
        for (String sku : params.skus) details.add(new SkuDetails(sku, params.type));
        handler.post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored. Without an owned purchase of
        // the SKU, the flow always ends with code 1, as if the user cancelled.
        Purchase bought = null;
        synchronized (owned) {
            for (Purchase purchase : owned)
                if (purchase.f().equals(params.skuDetails.sku)) bought = purchase;
        }
        if (bought != null) {
            List<Purchase> purchases = Collections.singletonList(bought);
            handler.post(() -> listener.onPurchasesUpdated(ok(), purchases));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null));
        }
        return ok();
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ownedOfType(type)) records.add(new PurchaseHistoryRecord(purchase.f()));
        handler.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
    }

    /** Queries the owned purchases of a type. */
    public Purchase.PurchasesResult a(String type) {
        return new Purchase.PurchasesResult(0, ownedOfType(type));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        synchronized (owned) {
            for (int i = owned.size() - 1; i >= 0; i--)
                if (owned.get(i).d().equals(params.purchaseToken)) owned.remove(i);
        }
        handler.post(() -> listener.onConsumeResponse(ok(), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (owned) {
            for (Purchase purchase : owned)
                if (purchase.d().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            return new BillingClient(context, listener);
        }

    }

}
