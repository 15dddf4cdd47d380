/*
 * Fills the payment success layout from the host activity's Intent. It shows the paid amount and
 * chooses an image based on the "source" extra. For "Kundli" or "MatchMaking" it also logs a
 * screen view and an "Order Completed" analytics event. A Kundli order whose fileStatus is
 * "NotPresent" gets an alternative second line of text.
 */
package com.belbera.astroguru;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belbera.astroguru.detection.ScreenTracker;

public class PaymentSuccessFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_success, container, false);
        Intent intent = getActivity().getIntent();
        TextView paymentSuccessAmount = (TextView) view.findViewById(R.id.paymentSuccessAmount);
        ImageView successImageView = (ImageView) view.findViewById(R.id.successImage);
        try {
            // If setting the amount throws, the error is reported and the amount field is hidden
            // rather than left empty.
            paymentSuccessAmount.setText(intent.getStringExtra("amount"));
        } catch (Exception e) {
            ExceptionHandler exHandler = new ExceptionHandler();
            exHandler.handleException(e, getActivity());
            paymentSuccessAmount.setVisibility(View.GONE);

        }

        // No null check, so a missing "source" throws out of onCreateView; any other value leaves
        // the default image and text.
        if (intent.getStringExtra("source").equalsIgnoreCase("Kundli")) {
            ScreenTracker screenTracker = new ScreenTracker();
            screenTracker.trackScreen("KundliPayment", (Application) getActivity().getApplication());
            successImageView.setImageResource(R.drawable.ic_kundli_payment);
            // Kundli order completed event
            GAEventTracker gaEventTracker = new GAEventTracker();
            gaEventTracker.trackGAEvent((Application) getActivity().getApplication(),"Order Completed", "Kundli");
            // Case-sensitive match, so any other fileStatus value keeps the layout's own second
            // line.
            if (intent.getStringExtra("fileStatus").equals("NotPresent")) {
                final TextView successLine2 = (TextView) view.findViewById(R.id.successline2);
                successLine2.setText(getActivity().getResources().getString(R.string.succeline2v2));
            }
        } else if (intent.getStringExtra("source").equalsIgnoreCase("MatchMaking")) {
            ScreenTracker screenTracker = new ScreenTracker();
            screenTracker.trackScreen("MatchMakingPayment", (Application) getActivity().getApplication());
            successImageView.setImageResource(R.drawable.ic_couple);
            // MatchMaking order completed event
            GAEventTracker gaEventTracker = new GAEventTracker();
            gaEventTracker.trackGAEvent((Application) getActivity().getApplication(),"Order Completed", "MatchMaking");
        }

        return view;
    }

}
