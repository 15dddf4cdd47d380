package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.StoreClient;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.utils.AdmobInterstitialAds;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;


public class PremiumAdsJobsTest extends DashboardTestSupport {

    /**
     * Ads shown this session. Each test reads it to tell whether backing out of a screen showed an
     * interstitial.
     */
    private static final String ADS = "numAdsShowninThisSession";

    /** Leaves the screen by back, then gives the dashboard's ad receiver its 600 ms and more. */
    private static void back(Activity screen) throws InterruptedException {
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // This is twice the receiver's 600 ms. The second idle then runs what was posted to the
        // main looper in that time.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backShowsAnInterstitialOnlyAfterTheMinimumTimeAndWithinTheSessionMaximum() throws Exception {
        homeActivity home = dashboard(null).get();
        // No ad can be counted until an interstitial has loaded.
        waitFor(() -> AdmobInterstitialAds.getmInterstitialAd() != null);
        View dailyTile = home.findViewById(R.id.explore_more_button);

        back(open(click(home, dailyTile)).get());
        assertEquals(1, prefs().getInt(ADS, 0));

        // Again at once: within the minimum time between ads
        back(open(click(home, dailyTile)).get());
        assertEquals(1, prefs().getInt(ADS, 0));

        // Long after the last ad, but past the session's maximum
        prefs().edit().putLong("LastRecordedAdTimeEpoch", 0).putInt(ADS, 41).commit();
        // An epoch of 0 puts the last ad far in the past, so only the session maximum can block
        // this one. 41 is already past it, so the count stays at 41.
        back(open(click(home, dailyTile)).get());
        assertEquals(41, prefs().getInt(ADS, 0));
    }

    @Test
    public void premiumStaysLockedThroughTheStoreUntilATestsPurchaseThenGatesOpenAndAdsStop() throws Exception {
        homeActivity home = dashboard(null).get();
        // Tapping premium starts no activity, and nothing counts as bought until the store records
        // a purchase.
        assertNull(click(home, home.findViewById(R.id.premium_button)));
        assertFalse(BillingManager.premiumUpgraded);

        // The weekly horoscope asks for a share of the app, then opens twice for free
        View weekly = home.findViewById(R.id.weeklyHoroscopeLayout);
        assertNull(click(home, weekly));
        // Sharing the app opens a chooser, not an activity of the app.
        assertEquals(Intent.ACTION_CHOOSER, click(home, dialogWith(R.id.shareAppButton).findViewById(R.id.shareAppButton)).getAction());
        for (int i = 0; i < 2; i++) {
            assertEquals(WeeklyHororscope.class.getName(), click(home, weekly).getComponent().getClassName());
        }
        // A third open after the two free ones is locked again.
        assertNull(click(home, weekly));
        assertFalse(BillingManager.premiumUpgraded);

        try {
            StoreClient.recordPurchase(BillingManager.PREMIUM_SUBSCRIPTION);
            ShadowLooper.idleMainLooper();
            assertTrue(BillingManager.premiumUpgraded);
            assertEquals(WeeklyHororscope.class.getName(), click(home, weekly).getComponent().getClassName());

            back(open(click(home, home.findViewById(R.id.explore_more_button))).get());
            // With premium, backing out shows no ad, so the count stays 0.
            assertEquals(0, prefs().getInt(ADS, 0));
            Activity quotes = open(click(home, home.findViewById(R.id.quotes_layout))).get();
            waitFor(() -> quotes.findViewById(R.id.quotesAdView).getVisibility() == View.GONE);
        } finally {
            // The purchase and the static flag outlive this test, so both are undone even when an
            // assertion fails.
            StoreClient.clearPurchases();
            BillingManager.premiumUpgraded = false;
        }
    }
}
