/*
 * Screen for match-making results. It sets up a purple action bar with an up button and a title,
 * and changes back navigation depending on where the screen was opened from.
 */
package com.belbera.astroguru;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class MatchMakingResults extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // A source extra of sample or previousOrders, in any case, gives the normal back step. Any
        // other value returns to homeActivity, clearing screens above it and passing
        // matchMakingReviewFlag true. A missing extra makes getStringExtra return null, the
        // comparison throws, and the catch falls back to the normal back step.
        try {
            if (getIntent().getStringExtra("source").equalsIgnoreCase("sample") || getIntent().getStringExtra("source").equalsIgnoreCase("previousOrders"))
                super.onBackPressed();
            else {
                Intent intent = new Intent(MatchMakingResults.this, homeActivity.class);
                intent.putExtra("matchMakingReviewFlag", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_making_results);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.matchMakingResults));
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
        getSupportActionBar().setElevation(0);

    }
}
