package com.belbera.astroguru.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.cameraFragment;

/**
 * The palmistry screen opened from the dashboard's tile: hosts the palm scan start page.
 */
public class PalmistryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the restored fragment is kept, not doubled.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new cameraFragment()).commit();
        }
    }
}
