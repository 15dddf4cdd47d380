/*
 * Shows the kundli reports screen. It sets the layout and gives the action bar a purple
 * background, an Up button, the orders title and no elevation. No onOptionsItemSelected is defined
 * here, so Up presses go to AppCompatActivity's default handling.
 */
package com.belbera.astroguru;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class kundliReports extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kundli_reports);

        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        //String color to Drawable
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        actionBar.setBackgroundDrawable(colorDrawable);

        actionBar.setTitle(getString(R.string.title_activity_kundli_orders));

        getSupportActionBar().setElevation(0);
    }
}
