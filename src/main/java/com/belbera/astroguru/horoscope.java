/*
 * Activity that shows the horoscope layout under a purple action bar with an Up arrow and no
 * elevation, and records one screen view with ScreenTracker on creation.
 */
package com.belbera.astroguru;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;

public class horoscope extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horoscope);

        new ScreenTracker().trackScreen("KundliIntroActivity", (Application) getApplication());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        actionBar.setBackgroundDrawable(colorDrawable);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setElevation(0);
    }
}
