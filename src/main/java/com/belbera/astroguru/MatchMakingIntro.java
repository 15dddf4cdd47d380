/*
 * Shows the match-making intro screen with an up button in a purple action bar that has no shadow.
 */
package com.belbera.astroguru;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class MatchMakingIntro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_making_intro);
        // The activity's theme must provide an action bar; otherwise this is null and the next
        // call throws.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        bar.setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
    }
}
