// Stand-in for the Google Play store's billing service (not served here): it answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * No purchase exists and a purchase flow ends without one; only a test's own recordPurchase call
 * records a purchase.
 */
public class StoreClient {

    public interface ConnectionListener {
        void onConnected();
    }

    public interface PurchasesListener {
        /** The products the user owns, after a query, a purchase flow or a recorded purchase. */
        void onPurchasesUpdated(List<String> ownedProducts);
    }

    private static final Set<String> owned = new LinkedHashSet<>();
    private static final List<StoreClient> connected = new ArrayList<>();

    private final PurchasesListener purchasesListener;

    public StoreClient(PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public void startConnection(final ConnectionListener listener) {
        synchronized (StoreClient.class) {
            connected.add(this);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void queryPurchases() {
        report();
    }

    /** The flow ends without a purchase: the listener hears the unchanged owned products. */
    public void launchPurchaseFlow(Activity activity, String productId) {
        Log.d("StoreClient", "purchase flow for " + productId + " ended without a purchase");
        report();
    }

    /** For tests: records a purchase of productId and tells the connected clients. */
    public static void recordPurchase(String productId) {
        List<StoreClient> clients;
        synchronized (StoreClient.class) {
            owned.add(productId);
            clients = new ArrayList<>(connected);
        }
        for (StoreClient client : clients) {
            client.report();
        }
    }

    /** For tests: forgets every recorded purchase. */
    public static synchronized void clearPurchases() {
        owned.clear();
    }

    private void report() {
        final List<String> products;
        synchronized (StoreClient.class) {
            products = new ArrayList<>(owned);
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(products);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
