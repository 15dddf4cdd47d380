/*
 * Activity that shows the compatibility screen under a purple action bar with an Up arrow and no
 * elevation. On create it applies the saved locale, records the screen with both trackers and
 * displays an ad through AdLoader. The Up button hands off to AdLoader.showAd instead of finishing
 * directly. The share menu item broadcasts a custom share intent for other components to handle.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;

public class compatibilityMatch extends AppCompatActivity {

    Activity activity;

    /**
     * Any exception thrown by the default back handling is caught and discarded.
     */
    public void back() {
        try {
            super.onBackPressed();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        LocaleHelper.updateContext(this);
        new ScreenTracker().trackScreen("CompatibilityPage" ,(Application) getApplication());
        new parseTracker().trackParseScreen(this, "CompatibilityPage");


        setContentView(R.layout.activity_compatibility_match);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setTitle(getString(R.string.your_compatibility));

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setElevation(0);

        AdLoader.displayAd(activity, "compatibility");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_compatibility_match, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                AdLoader.showAd(activity, "CompatibilityMatch");

                break;

            case R.id.shareIconCompatibility:

                // Sent as a broadcast with a custom action, so whichever receiver is registered
                // for it handles the sharing.
                Intent shareIntent = new Intent("android.intent.action.SHARE_COMPATIBILITY");
                sendBroadcast(shareIntent);

                break;
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }

}
