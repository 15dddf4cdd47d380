/*
 * Hosts the quote images screen, styling its action bar and recording a screen view when created.
 */
package com.belbera.astroguru;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;

public class QuotesImagesActivity extends AppCompatActivity
{
    /**
     * Runs the default back action and ignores any exception it throws; onBackPressed does not do
     * this itself.
     */
    public void back(){
        try{
            super.onBackPressed();
        }
        catch(Exception ex){

        }
    }

    /**
     * A back press only asks AdLoader to show an ad under the "QuotesActivity" key.
     */
    @Override
    public void onBackPressed()
    {
        AdLoader.showAd(this, "QuotesActivity");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LocaleHelper.onCreate(getApplicationContext());
        setContentView(R.layout.activity_quotes_images);

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1)) ;
        actionBar.setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Track screen
        ScreenTracker tracker = new ScreenTracker();
        tracker.trackScreen("QuotesPage", (Application)getApplication());
    }
}
