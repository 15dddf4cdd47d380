package com.belbera.astroguru.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.billing.StoreClient;
import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;

import java.util.List;

/**
 * Premium subscription state from the Play store: premiumUpgraded is true only while the store
 * lists a purchase of the subscription.
 */
public class BillingManager implements StoreClient.PurchasesListener {

    public static final String PREMIUM_SUBSCRIPTION = "premium_subscription";

    /**
     * Static, so every screen sees the same status; only a new store answer changes it.
     */
    public static boolean premiumUpgraded = false;
    /**
     * Set by the callers when launching the purchase flow throws; the premium locks are skipped
     * from then on.
     */
    public static boolean billingUnavailable = false;

    public interface BillingUpdatesListener {
        void onPremiumStatusUpdated(boolean premium);
    }

    private final Application application;
    private StoreClient storeClient;
    private BillingUpdatesListener listener;

    /**
     * The preferences are not read: premium status comes only from the store.
     */
    public BillingManager(SharedPreferences prefs, Application application) {
        this.application = application;
    }

    /**
     * Connects to the store and asks it for the user's purchases; the answer arrives on the main
     * looper. The listener may be null.
     */
    public void initialiseBilling(Activity activity, BillingUpdatesListener listener) {
        this.listener = listener;
        storeClient = new StoreClient(this);
        storeClient.startConnection(new StoreClient.ConnectionListener() {
            @Override
            public void onConnected() {
                // Purchases are asked for only once connected; until the answer, premiumUpgraded
                // keeps its last value (false at start).
                storeClient.queryPurchases();
            }
        });
    }

    /**
     * Opens the store's purchase flow for the subscription. Never throws; premium changes only if
     * the store then lists the purchase.
     */
    public void launchPremiumSubscriptionPay(Activity activity, String source) {
        // Without a prior initialiseBilling the client is null; that throw is caught here too.
        try {
            Log.d("BillingManager", "premium purchase from " + source);
            storeClient.launchPurchaseFlow(activity, PREMIUM_SUBSCRIPTION);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, application);
        }
    }

    @Override
    public void onPurchasesUpdated(List<String> ownedProducts) {
        // A list without the subscription, empty included, turns premium off.
        premiumUpgraded = ownedProducts.contains(PREMIUM_SUBSCRIPTION);
        // The listener is optional; the static flag is updated regardless.
        if (listener != null) {
            listener.onPremiumStatusUpdated(premiumUpgraded);
        }
    }
}
