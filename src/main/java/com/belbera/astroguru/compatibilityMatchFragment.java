/*
 * Shows how well the user's zodiac sign matches a partner's sign, using two signs kept in the
 * "Mydata" SharedPreferences under "YourZodiac" and "PartnerZodiac". onCreateView builds the view,
 * loads both signs and draws them with refresh, then hooks up the two pickers. Both pickers share
 * one Dialog: each tap reinflates its content and binds twelve sign buttons that save the choice,
 * reread it into the matching field and call refresh again. refresh picks each sign's image,
 * localized name and color, and loads the pair's description and percent score from string
 * resources found by name. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroy, shares the shown result as plain text.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the sign state in two places, the yourZodiac/partnerZodiac fields and SharedPreferences,
 * and every picker handler writes the preference first and then reloads the field from it so the
 * two stay the same.
 */
public class compatibilityMatchFragment extends Fragment {
    /**
     * Tapping this area opens the sign dialog in partner mode; yourLayout below opens it in
     * your-sign mode.
     */
    LinearLayout partnerLayout;
    LinearLayout yourLayout;
    /**
     * Created once and reused by both pickers; its content view is replaced on every open, so
     * listeners from an earlier opening never stay on the buttons.
     */
    Dialog zodiacDialog;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * A sign name such as "Aries", or "Default" when nothing has been saved yet; refresh also
     * treats "null" as no partner.
     */
    String yourZodiac;
    String partnerZodiac;
    TextView titleText;
    TextView descText;
    Button yourZodiacButton;
    Button partnerZodiacButton;
    TextView scoreText;
    ImageView yourSignImage;
    ImageView partnerSignImage;
    /**
     * Maps a capitalized sign name to its drawable id; a raw map, so refresh must cast each lookup
     * to Integer, and a name that is not a key gives null.
     */
    Map zodiacImages = new HashMap();
    /**
     * Cached from getActivity() so the click handlers can pass it to the event trackers.
     */
    Activity activity;
    private ShareReceiver shareReceiver;

    /**
     * Must run before any refresh call, because refresh reads the views, the image map and both
     * sign fields that are only set up here; it ends by calling refresh itself so the screen
     * matches the saved signs.
     */
    public void initializevariables(View view){

        partnerLayout = (LinearLayout)view.findViewById(R.id.partnercompatibilityclickable);
        yourLayout = (LinearLayout)view.findViewById(R.id.yourcompatibilityclickable);
        zodiacDialog = new Dialog(getActivity());
        TextView youText = (TextView)view.findViewById(R.id.youText);
        TextView partnerText = (TextView)view.findViewById(R.id.yourPartnerText);
        yourSignImage = (ImageView)view.findViewById(R.id.sign1);
        partnerSignImage = (ImageView)view.findViewById(R.id.sign2);
        yourZodiacButton = (Button)view.findViewById(R.id.yourzodiacbutton);
        partnerZodiacButton = (Button)view.findViewById(R.id.partnerZodiacButton);

        //Aries Taurus Gemini Cancer Leo Virgo Libra Scorpio Sagittarius Capricorn Aquarius Pisces
        zodiacImages.put("Taurus",R.drawable.taurus);
        // All twelve signs are keys here, spelled exactly like the switch cases in refresh and the
        // values the picker handlers save; a new spelling has to be added in all three places.
        zodiacImages.put("Aries",R.drawable.aries);
        zodiacImages.put("Gemini",R.drawable.gemini);
        zodiacImages.put("Cancer",R.drawable.cancer);
        zodiacImages.put("Leo",R.drawable.leo);
        zodiacImages.put("Virgo",R.drawable.virgo);
        zodiacImages.put("Libra",R.drawable.libra);
        zodiacImages.put("Scorpio",R.drawable.scorpio);
        zodiacImages.put("Sagittarius",R.drawable.sagittarius);
        zodiacImages.put("Capricorn",R.drawable.capricorn);
        zodiacImages.put("Aquarius",R.drawable.aquarius);
        zodiacImages.put("Pisces",R.drawable.pisces);

        // Same file and keys that the picker handlers write to, so a sign chosen here persists
        // across launches.
        preferences = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // With no saved value both fields become "Default", which refresh treats as unset: only
        // your side is drawn and the description, score and title stay hidden.
        yourZodiac = preferences.getString("YourZodiac","Default");
        partnerZodiac = preferences.getString("PartnerZodiac","Default");
        scoreText = (TextView)view.findViewById(R.id.compatscore);
        titleText = (TextView)view.findViewById(R.id.compatTitle);
        descText = (TextView)view.findViewById(R.id.activity_main_jtv_text);
        // Description starts left aligned; the score and title get the bundled Roboto Medium face
        // from assets below.
        descText.setGravity(Gravity.LEFT);
        Typeface fontFamily = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        scoreText.setTypeface(fontFamily);
        titleText.setTypeface(fontFamily);
        activity =  getActivity();
        // Called after every field it uses has been assigned; the numeric argument is not read by
        // refresh.
        refresh(3);
    }

    /**
     * Inflates the layout, fills all fields, registers the share receiver and attaches the two
     * picker listeners, then loads a banner ad only for non-premium users.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_compatibility_match, container, false);
        initializevariables(view);
        // The receiver listens for this custom action string; whatever sends it triggers
        // ShareReceiver to build and launch the share chooser.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SHARE_COMPATIBILITY");
        shareReceiver = new ShareReceiver();
        // Registered on the host activity, so it must be undone with that same activity in
        // onDestroy or the receiver would outlive the fragment.
        getActivity().registerReceiver(shareReceiver, intentFilter);


        partnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setContentView has to come before setupPartnerZodiacClicks, since that method
                // looks up the sign buttons inside the dialog's freshly inflated content and would
                // find nothing without it.
                zodiacDialog.setTitle(getString(R.string.your_partner_zodiac));
                zodiacDialog.setContentView(R.layout.changezodiaclayout);
                zodiacDialog.show();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner");
                // Rebinds every sign button to write "PartnerZodiac"; this overrides whatever
                // your-sign listeners a previous opening may have set.
                setupPartnerZodiacClicks();
            }
        });

        yourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the partner picker: set content, show, log the click, then bind
                // the twelve buttons to the "YourZodiac" key.
                zodiacDialog.setTitle(getString(R.string.your_zodiac));
                zodiacDialog.setContentView(R.layout.changezodiaclayout);
                zodiacDialog.show();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You");
                setupYourZodiacClicks();
            }
        });

        // Premium users skip loadAd entirely; the AdView stays in the layout but never receives a
        // request.
        if (!BillingManager.premiumUpgraded) {
            AdView mAdView = (AdView) view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while unregistering, such as the receiver not being registered with this
        // activity, is swallowed so the rest of teardown goes on.
        try {
            getActivity().unregisterReceiver(shareReceiver);
        } catch (Exception ignored) {

        }
    }

    /**
     * Redraws the whole screen from the yourZodiac and partnerZodiac fields, so callers change a
     * field first and then call this; with a partner set it shows both signs, their colors and the
     * pair's text and score, otherwise only your own sign with the result views hidden. Any
     * exception not caught inside is passed to ExceptionHandler and the screen keeps whatever it
     * showed before.
     */
    public void refresh(int parent_id) {
        try {
            // A partner counts as chosen unless its value is "null" or "Default", compared
            // ignoring case; only then is the pair's result looked up.
            if(!partnerZodiac.equalsIgnoreCase("null") && !partnerZodiac.equalsIgnoreCase("Default")) {
                descText.setVisibility(View.VISIBLE);
                scoreText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                // A partner name that is not in zodiacImages yields null, and unboxing it throws;
                // this inner catch keeps that from stopping the rest of the redraw.
                try {
                    partnerSignImage.setImageResource((Integer) zodiacImages.get(partnerZodiac));
                }catch (Exception e){e.printStackTrace();}
                partnerSignImage.setVisibility(View.VISIBLE);
                partnerZodiacButton.setText(getLocalizedZodiacName(partnerZodiac, getActivity()));
                // Unlike the partner image, this lookup sits outside an inner try, so an unmapped
                // own sign such as "Default" jumps straight to the outer handler and the colors,
                // text and score below are not updated.
                yourSignImage.setImageResource((Integer) zodiacImages.get(yourZodiac));
                yourZodiacButton.setText(getLocalizedZodiacName(yourZodiac, getActivity()));
                yourSignImage.setVisibility(View.VISIBLE);

            // Sets the partner button's text and border color to that sign's color, with a stroke
            // width of 5 pixels; the cast requires the button background to be a GradientDrawable,
            // and any name not listed falls through with the colors unchanged.
            switch (partnerZodiac){
            case "Aries":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aries));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.aries));
                        break;
            case "Taurus":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.taurus));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.taurus));
                        break;
            case "Gemini":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.gemini));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.gemini));
                        break;
            case "Cancer":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.cancer));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.cancer));
                        break;
            case "Leo":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.leo));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.leo));
                        break;
            case "Virgo":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.virgo));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.virgo));
                        break;
            case "Libra":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.libra));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.libra));
                        break;
            case "Scorpio":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.scorpio));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.scorpio));
                        break;
            case "Sagittarius":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.sagittarius));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.sagittarius));
                        break;
            case "Capricorn":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.capricorn));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.capricorn));
                        break;
            case "Aquarius":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aquarius));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.aquarius));
                        break;
            case "Pisces":partnerZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.pisces));
                        ((GradientDrawable)partnerZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.pisces));
                        break;
            }

            // Same coloring as the partner switch, applied to your own sign button.
            switch (yourZodiac){
                case "Aries":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aries));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.aries));
                    break;
                case "Taurus":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.taurus));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.taurus));
                    break;
                case "Gemini":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.gemini));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.gemini));
                    break;
                case "Cancer":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.cancer));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.cancer));
                    break;
                case "Leo":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.leo));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.leo));
                    break;
                case "Virgo":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.virgo));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.virgo));
                    break;
                case "Libra":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.libra));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.libra));
                    break;
                case "Scorpio":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.scorpio));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.scorpio));
                    break;
                case "Sagittarius":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.sagittarius));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.sagittarius));
                    break;
                case "Capricorn":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.capricorn));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.capricorn));
                    break;
                case "Aquarius":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.aquarius));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.aquarius));
                    break;
                case "Pisces":yourZodiacButton.setTextColor(getActivity().getResources().getColor(R.color.pisces));
                    ((GradientDrawable)yourZodiacButton.getBackground()).setStroke(5 , getActivity().getResources().getColor(R.color.pisces));
                    break;
            }
            // The pair's description and score may be stored under either sign order
            String descValue = yourZodiac + "_" +partnerZodiac+"_desc";
            // Example: yourZodiac "Aries" and partnerZodiac "Leo" give the names Aries_Leo_desc
            // and Leo_Aries_desc, plus Aries_Leo_score and Leo_Aries_score for the score.
            String descValue1 = partnerZodiac + "_" +yourZodiac+"_desc";
            String scoreValue = yourZodiac + "_" +partnerZodiac+"_score";
            String scoreValue1 = partnerZodiac + "_" +yourZodiac+"_score";
            // getIdentifier returns 0 when no string resource has that name, which is how the
            // lookups below decide which of the two orders exists.
            int id = getActivity().getResources().getIdentifier(descValue, "string", getActivity().getPackageName());
            int id1 = getActivity().getResources().getIdentifier(descValue1, "string", getActivity().getPackageName());
            int id2 = getActivity().getResources().getIdentifier(scoreValue, "string", getActivity().getPackageName());
            int id3 = getActivity().getResources().getIdentifier(scoreValue1, "string", getActivity().getPackageName());
            // Uses your-then-partner order when it exists, otherwise partner-then-your; if neither
            // exists getString(0) throws and the outer catch handles it, leaving the old
            // description on screen.
            String text = (id == 0)?getActivity().getResources().getString(id1):getActivity().getResources().getString(id);
            descText.setText(text);
            // Stays null if no score string exists in either order, so the score view ends up
            // empty rather than showing the previous value.
            String scoreText1 = null;
            try {
                // Appends a percent sign to the stored value, so a score string of 80 is shown as
                // 80%.
                scoreText1 = (id2 == 0) ? getActivity().getResources().getString(id3) + "%" : getActivity().getResources().getString(id2) + "%";
            } catch (Resources.NotFoundException e){
                // Reports the missing score with both resource names and the current language from
                // LocaleHelper so the gap can be traced per translation.
                ExceptionHandler.handleException(new Exception("ResourceMissing: "+scoreValue+" : "+scoreValue1+" lang: "+ LocaleHelper.language), getContext());
                e.printStackTrace();
            }
            scoreText.setText(scoreText1);
            } else{
                // No partner yet: draw only your sign; as in the branch above, an unmapped name is
                // caught here so the text and visibility changes still run.
                try {
                    yourSignImage.setImageResource((Integer) zodiacImages.get(yourZodiac));
                }catch (Exception e){e.printStackTrace();}
                try{
                yourZodiacButton.setText(getLocalizedZodiacName(yourZodiac,getActivity()));
                yourSignImage.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the space these views take, so the layout
                    // does not shift once a partner is chosen.
                    descText.setVisibility(View.INVISIBLE);
                    scoreText.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                }catch (Exception e){ExceptionHandler h = new ExceptionHandler();h.handleException(e,getActivity());e.printStackTrace();}
            }
        }
        catch (Exception e){ExceptionHandler h = new ExceptionHandler();h.handleException(e,getActivity());e.printStackTrace();}
    }

    /**
     * Binds each of the twelve sign buttons in the dialog's current content to save that sign as
     * the partner; it relies on setContentView having just run, since findViewById only searches
     * the dialog's present views.
     */
    private void setupPartnerZodiacClicks(){
        zodiacDialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the read on the next line is sure to get the
                // sign just stored, and the field and preference then agree.
                preferencesEditor.putString("PartnerZodiac", "Aries");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                // Redraws with the new partner before the dialog closes; the argument passed is
                // not read by refresh.
                refresh(2);
                zodiacDialog.cancel();
                // Logs the chosen sign to both trackers under one event name; the sign is the only
                // thing that varies across the twelve handlers.
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Aries");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Aries");
            }
        });

        // Each handler below repeats the Aries steps exactly, differing only in the sign string
        // written to "PartnerZodiac" and sent to the trackers.
        zodiacDialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Taurus");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Taurus");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Taurus");
            }
        });

        zodiacDialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Gemini");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Gemini");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Gemini");
            }
        });

        zodiacDialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Cancer");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Cancer");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Cancer");
            }
        });

        zodiacDialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Leo");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Leo");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Leo");
            }
        });

        zodiacDialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Virgo");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Virgo");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Virgo");
            }
        });

        zodiacDialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Libra");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Libra");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Libra");
            }
        });

        zodiacDialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Scorpio");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Scorpio");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Scorpio");
            }
        });

        zodiacDialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Sagittarius");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Sagittarius");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Sagittarius");
            }
        });

        zodiacDialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Capricorn");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Capricorn");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Capricorn");
            }
        });

        zodiacDialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Aquarius");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Aquarius");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Aquarius");
            }
        });

        // Last of the twelve; together they must cover every key of zodiacImages so any sign the
        // dialog offers can be drawn.
        zodiacDialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("PartnerZodiac", "Pisces");
                preferencesEditor.commit();
                partnerZodiac = preferences.getString("PartnerZodiac", "Default");
                refresh(2);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_Partner_Dialog","Pisces");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_Partner_Dialog","Pisces");
            }
        });
    }

    /**
     * Mirror of setupPartnerZodiacClicks that writes the "YourZodiac" key and reloads yourZodiac
     * instead; it must also run right after the dialog's setContentView.
     */
    private void setupYourZodiacClicks(){
        zodiacDialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Synchronous commit before the reread, so yourZodiac holds the newly picked sign
                // when refresh runs.
                preferencesEditor.putString("YourZodiac", "Aries");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                // If no partner is set yet, this redraw takes refresh's own-sign-only branch and
                // the result views stay hidden.
                refresh(1);
                zodiacDialog.cancel();
                // Tracked under the your-sign event name, separate from the partner dialog's
                // events.
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Aries");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Aries");
            }
        });

        // The remaining handlers follow the Aries pattern, each writing and tracking its own sign
        // name.
        zodiacDialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Taurus");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Taurus");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Taurus");
            }
        });

        zodiacDialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Gemini");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Gemini");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Gemini");
            }
        });

        zodiacDialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Cancer");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Cancer");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Cancer");
            }
        });

        zodiacDialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Leo");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Leo");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Leo");
            }
        });

        zodiacDialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Virgo");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Virgo");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Virgo");
            }
        });

        zodiacDialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Libra");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Libra");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Libra");
            }
        });

        zodiacDialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Scorpio");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Scorpio");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Scorpio");
            }
        });

        zodiacDialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Sagittarius");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Sagittarius");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Sagittarius");
            }
        });

        zodiacDialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Capricorn");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Capricorn");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Capricorn");
            }
        });

        zodiacDialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Aquarius");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Aquarius");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Aquarius");
            }
        });

        // Last your-sign handler; a sign added to the dialog layout needs a handler in both setup
        // methods.
        zodiacDialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferencesEditor.putString("YourZodiac", "Pisces");
                preferencesEditor.commit();
                yourZodiac = preferences.getString("YourZodiac", "Default");
                refresh(1);
                zodiacDialog.cancel();
                new parseTracker().trackParseEvent(activity, "ClickEvent", "Compatibility_You_Dialog","Pisces");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "Compatibility_You_Dialog","Pisces");
            }
        });
    }

    /**
     * Turns a stored English sign name into the localized label for the button; returns an empty
     * string when no resource matches or any exception occurs, after reporting it, so callers
     * never get null.
     */
    private static String getLocalizedZodiacName(String zodiac,Context context){
        String zodiacValue = "";
        try {
            // Resource names here are lowercase, so "Sagittarius" becomes "sagittarius" before the
            // lookup; "Default" likewise becomes "default" and, without such a resource, leaves
            // the label empty.
            zodiac = zodiac.toLowerCase();
            // A result of 0 means no string has that name, and the empty default is kept instead
            // of calling getString with an invalid id.
            int id = context.getResources().getIdentifier(zodiac, "string", context.getPackageName());
            if (id != 0) {
                zodiacValue = context.getResources().getString(id);
            }
        }catch (Exception e){new ExceptionHandler();ExceptionHandler.handleException(e,context);}
        return zodiacValue;
    }

    /**
     * Inner class so it can read the fragment's views and preferences directly; it shares what is
     * currently on screen, not the saved preferences.
     */
    private class ShareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The description is used as the sign that a result has been drawn; with empty
                // text the user is asked to pick a partner instead of sharing.
                if(descText.getText()!=null && descText.getText().length()!=0) {
                    // Builds one line each for title, your sign label, partner sign label, score
                    // and description, in that order, taken from the views as currently shown.
                    String shareText = titleText.getText() + "\n" +
                            yourZodiacButton.getText() + "\n" +
                            partnerZodiacButton.getText() + "\n" +
                            scoreText.getText() + "\n" + descText.getText();
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // Opens the target in its own document task, as the receiver starts it from a
                    // broadcast rather than a normal click.
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    share.putExtra(Intent.EXTRA_SUBJECT, "AstroGuru!\n");
                    // A "shareUrl" preference overrides the link appended to the message;
                    // otherwise the built-in store link is used, placed after a blank line.
                    String shareURLText = preferences.getString("shareUrl", "https://play.google.com/store/apps/details?id=com.belbera.astroguru");
                    share.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + shareURLText);
                    try {
                        // The chooser lets the user pick the target app; the share event is logged
                        // only when starting it did not throw.
                        startActivity(Intent.createChooser(share, "Share Compatibility Match"));
                        new GAEventTracker().trackGAEvent((Application)getActivity().getApplication(),"Compatibility Match Share");
                    } catch (ActivityNotFoundException e) {
                        // No app can handle a plain-text send, so a short toast replaces the
                        // chooser.
                        Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
                    }
                }else
                    Toast.makeText(getActivity(),"Please select your partner zodiac",Toast.LENGTH_SHORT).show();
            }catch (Exception e){}
        }
    }
}
