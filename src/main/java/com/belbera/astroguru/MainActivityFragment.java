/*
 * Fragment whose only job is to inflate the fragment_main layout as its view. It does not attach
 * the view to the container, because the fragment manager adds it. It holds no state and handles
 * no other callbacks.
 */
package com.belbera.astroguru;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A fragment containing a simple view.
 */
public class MainActivityFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        return view;
    }
}
