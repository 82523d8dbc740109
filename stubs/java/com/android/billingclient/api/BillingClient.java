package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing library's client, which is not served here. It answers unpaid:
 * the store knows no product (no prices), holds no purchase, and every purchase flow ends as
 * cancelled without a purchase. Only a test's own call to setPurchasesForTest puts purchases in
 * the store.
 */
public final class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    /** Receives the outcome of a purchase flow: the result and the purchases it brought. */
    public interface Listener {
        void onBillingResult(d_2 result, List list);
    }

    private static final List<Purchase> storePurchases = new ArrayList<>();

    private final Listener listener;

    public BillingClient(Listener listener) {
        this.listener = listener;
    }

    /** For tests only: the purchases the store reports from now on (none when called empty). */
    public static synchronized void setPurchasesForTest(Purchase... purchases) {
        storePurchases.clear();
        for (Purchase purchase : purchases) {
            storePurchases.add(purchase);
        }
    }

    /** The purchases the store holds for this user. */
    public synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(storePurchases);
    }

    /** The store's formatted price of a product, or null while the product is unknown. */
    public String getFormattedPrice(String productId) {
        return null;
    }

    /** Starts the store's purchase flow; it ends cancelled, without a purchase. */
    public d_2 launchBillingFlow(Activity activity, String productId) {
        d_2 result = new d_2(USER_CANCELED, "purchase flow not available");
        listener.onBillingResult(result, null);
        return result;
    }
}
