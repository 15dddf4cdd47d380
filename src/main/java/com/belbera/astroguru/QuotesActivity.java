/*
 * Plain quotes screen. It inflates its layout, gives the action bar a purple background with no
 * elevation and an up button, and records a "QuotesPage" screen view. Back presses go through
 * AdLoader, and back() performs the real navigation while swallowing any exception.
 */
package com.belbera.astroguru;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;

public class QuotesActivity extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        // Does not call super, so leaving depends on something calling back().
        AdLoader.showAd(this,"QuotesActivity");
    }
    public void back(){
        try {
            super.onBackPressed();
        }catch(Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes);
        // getSupportActionBar returns null when the theme has no action bar, which would throw on
        // the next line.
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
        getSupportActionBar().setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);

        //Screentracker
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.trackScreen("QuotesPage",(Application)getApplication());


    }
}
