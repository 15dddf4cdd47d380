// Stand-in for Google Mobile Ads (not served here): a banner view that stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is served here, so the banner stays empty. */
    public void loadAd(AdRequest adRequest) {
        Log.d("AdView", "loadAd: no ads are served here");
    }
}
