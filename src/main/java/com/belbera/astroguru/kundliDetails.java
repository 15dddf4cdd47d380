/*
 * Shows the kundli details screen. onCreate sets the layout, gives the action bar a purple
 * background, an Up button, a title and no elevation, and opens the "Mydata" preferences. The Up
 * button is handled as a Back press.
 */
package com.belbera.astroguru;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class kundliDetails extends AppCompatActivity {

    /**
     * Assigned in onCreate, and onActivityResult reads it, so a result must not arrive before
     * onCreate has run.
     */
    SharedPreferences preferences;

    public kundliDetails() {
        kundliDetailsFragment KundliDetailsFragment = (kundliDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_Kundli_Details);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String U = preferences.getString("userKey","");
        String L = preferences.getString("LastKnownTxnKey","");

        // A result with request code 100 that carries an intent is not passed to the superclass.
        // Every other result is passed on, so the default dispatch still handles it.
        if (requestCode != 100 || intent == null) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kundli_details);

        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        //String color to Drawable
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        actionBar.setBackgroundDrawable(colorDrawable);

        actionBar.setTitle(getString(R.string.title_activity_kundli_details));
        getSupportActionBar().setElevation(0);

        preferences = getSharedPreferences("Mydata", MODE_PRIVATE);
        preferences.edit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Home (Up) item is consumed, by acting as Back. Returning false for any other
        // item tells the framework the selection was not handled here.
        switch (id) {
            //Identify the Home button
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return false;
    }
}
