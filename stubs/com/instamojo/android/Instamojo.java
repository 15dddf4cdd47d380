// Stand-in for the Instamojo payment service (not served here): it answers unpaid.
package com.instamojo.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Each payment reports cancelled; only a test's own completeNextPayment call makes one report
 * completed.
 */
public class Instamojo {

    public interface InstamojoPaymentCallback {
        void onInstamojoPaymentComplete(String orderID, String transactionID, String paymentID, String paymentStatus);

        void onPaymentCancelled();

        void onInitiatePaymentFailure(String errorMessage);
    }

    private static final Instamojo instance = new Instamojo();

    /** transactionID, paymentID and paymentStatus of the next payment, set only by a test. */
    private String[] nextPayment;

    public static Instamojo getInstance() {
        return instance;
    }

    /** Reports the outcome on the main looper: cancelled, unless a test completed it beforehand. */
    public void initiatePayment(Activity activity, final String orderID, final InstamojoPaymentCallback callback) {
        final String[] payment;
        synchronized (this) {
            payment = nextPayment;
            nextPayment = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (payment == null) {
                    callback.onPaymentCancelled();
                } else {
                    callback.onInstamojoPaymentComplete(orderID, payment[0], payment[1], payment[2]);
                }
            }
        });
    }

    /** For tests: the next payment initiated reports completed with these values. */
    public synchronized void completeNextPayment(String transactionID, String paymentID, String paymentStatus) {
        nextPayment = new String[]{transactionID, paymentID, paymentStatus};
    }
}
