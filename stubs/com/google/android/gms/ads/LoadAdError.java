// Stand-in for Google Mobile Ads (not served here): why an ad failed to load.
package com.google.android.gms.ads;

public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
