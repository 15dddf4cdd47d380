/*
 * Builds the tarot menu screen. It inflates the layout, gives each of six reading cards a click
 * handler that starts that reading's activity, and sets one shared font on the labels. The love
 * and yes/no cards first check static billing flags on BillingManager and a value read once from
 * the "Mydata" preferences. While all three allow it, those two cards launch the premium
 * subscription purchase through homeActivity's billingManager instead of opening the reading.
 * Every reading activity starts without history, and some taps are reported through
 * GAEventTracker.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.tarot.DailyTarot;
import com.belbera.astroguru.tarot.FortuneTarot;
import com.belbera.astroguru.tarot.HealthTarot;
import com.belbera.astroguru.tarot.LoveTarot;
import com.belbera.astroguru.tarot.OneCardTarot;
import com.belbera.astroguru.tarot.YesNoTarot;
import com.belbera.astroguru.utils.LocaleHelper;

public class TarotFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Sets the font on one label and prints and swallows any exception. A missing id, or a view
     * that is not a TextView, leaves the other labels unaffected.
     */
    private void applyTypeface(View v,int id,Typeface typeface)
    {
        try {
            ((TextView)v.findViewById(id)).setTypeface(typeface);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public TarotFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TarotFragment.
     */
    public static TarotFragment newInstance(String param1, String param2) {
        // The arguments travel in a Bundle so the framework can recreate the fragment with them
        // through the empty constructor.
        TarotFragment fragment = new TarotFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.updateContext(getContext());
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_tarot, container, false);

        View daily_card_card_view=view.findViewById(R.id.daily_tarot);
        // Stays false unless the "Mydata" preferences hold a value under the launch key, since a
        // missing key returns the -1 default. Any failure while reading, such as having no
        // attached activity, also leaves it false, and then the love and yes/no cards open without
        // the purchase step.
        boolean isAppLaunchedAfterSept19=false;
        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            isAppLaunchedAfterSept19 = (sharedPreferences.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1)!=-1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous click listeners can capture it. It is read
        // once each time the view is created, not on each tap.
        final boolean finalIsAppLaunchedAfterSept19 = isAppLaunchedAfterSept19;
        daily_card_card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DailyTarot.class);
                // NO_HISTORY keeps the reading activity out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(),"PremiumClickEvent","DailyTarot");

            }
        });

        view.findViewById(R.id.love_tarot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow runs only when the user is not upgraded, billing has not been
                // marked unavailable and the launch value exists; otherwise the reading opens. If
                // launching the purchase throws, billingUnavailable is set, so later taps on
                // either gated card go straight to the reading.
                if (BillingManager.premiumUpgraded==false && BillingManager.billingUnavailable==false && finalIsAppLaunchedAfterSept19){
                    try {
                        homeActivity.billingManager.launchPremiumSubscriptionPay(getActivity(),"LoveTarot");
                    }
                    catch (Exception e)
                    {
                        BillingManager.billingUnavailable=true;
                        e.printStackTrace();
                    }
                    // Logged whether or not the purchase launch succeeded.
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(),"NoPremiumClickEvent","LoveTarot");

                }
                else {
                    Intent intent = new Intent(getContext(), LoveTarot.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(),"PremiumClickEvent","LoveTarot");

                }

            }
        });

        view.findViewById(R.id.yes_no_tarot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the love card, but with its own source tag passed to the purchase
                // flow.
                if (BillingManager.premiumUpgraded==false && BillingManager.billingUnavailable==false && finalIsAppLaunchedAfterSept19){
                    try {
                        homeActivity.billingManager.launchPremiumSubscriptionPay(getActivity(),"YesNoTarot");
                    }
                    catch (Exception e)
                    {
                        BillingManager.billingUnavailable=true;
                        e.printStackTrace();
                    }
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(),"NoPremiumClickEvent","YesNoTarot");

                }
                else {
                    Intent intent = new Intent(getContext(), YesNoTarot.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }

            }
        });

        // The health, fortune and one-card readings have no premium gate and open on every tap.
        view.findViewById(R.id.health_tarot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HealthTarot.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.fortune_tarot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FortuneTarot.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.one_card_reading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OneCardTarot.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });


        // The font is loaded from assets once and shared by all seven labels. If the asset is
        // missing, createFromAsset throws here, outside applyTypeface's catch.
        Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");
        applyTypeface(view,R.id.instructionText,typeface);
        applyTypeface(view,R.id.dailyText,typeface);
        applyTypeface(view,R.id.yesNoText,typeface);
        applyTypeface(view,R.id.oneText,typeface);
        applyTypeface(view,R.id.loveText,typeface);
        applyTypeface(view,R.id.healthText,typeface);
        applyTypeface(view,R.id.fortuneText,typeface);

        initViews(view);

        return view;
    }

    private void initViews(View view)
    {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
