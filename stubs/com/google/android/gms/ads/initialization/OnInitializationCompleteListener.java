// Stand-in for Google Mobile Ads (not served here): the MobileAds.initialize callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
