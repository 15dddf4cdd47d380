/*
 * Inflates the weekly horoscope layout without attaching it to the container and returns it as the
 * fragment's view.
 */
package com.belbera.astroguru;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WeeklyHororscopeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weekly_hororscope, container, false);
        return rootView;
    }
}
