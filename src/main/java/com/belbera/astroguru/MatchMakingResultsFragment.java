/*
 * Shows a couple's match-making report inside a fragment. It inflates one layout, reads the
 * couple's names and a raw JSON report from the host activity's intent, and writes scores, texts
 * and thumbs icons into the views. onCreateView runs three steps in a fixed order:
 * initializaVariables binds the views and parses the JSON into matchJson, setInitialTexts reads
 * that field and the cached intent, and setOnClickListeners wires up the cards. The intent's
 * "source" extra changes behaviour: "sample" keeps the tables open and hides the upsell section,
 * and "payment" makes the upsell taps send one partner's birth details to the horoscope screen.
 */
package com.belbera.astroguru;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belbera.astroguru.detection.ScreenTracker;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchMakingResultsFragment extends Fragment {

    /**
     * Obtained from the "Mydata" preferences file in initializaVariables; nothing else in this
     * class reads it.
     */
    SharedPreferences sharedPreferences;
    /**
     * Host activity cached in initializaVariables. Every later method and click listener reads
     * intent extras and resources through it, so it must be set before setInitialTexts runs.
     */
    Activity activity;
    /**
     * The host activity's intent, cached by initializaVariables. setInitialTexts reads the names
     * from it, so calling setInitialTexts before initializaVariables would dereference null.
     */
    Intent intent;

    /**
     * Report text views bound in initializaVariables and filled only by setInitialTexts. When
     * matchJson is null, every one except coupleNames keeps its layout text.
     */
    TextView coupleNames, summaryAnalysis, summaryText, ashtakootLine2, ashtakootLine3, ashtakootViewDetails, dashakootViewDetails, manglikLine2, manglikLine3,
            manglikViewDetails, vedhaLine2, vedhaLine3, vedhaViewDetails, varnaPoints, vashyaPoints, taraPoints, yoniPoints, maitriPoints, ganPoints, bhakutPoints,
            nadiPoints, boysNameManglik, boysPercentageManglik, boysExplanationManglik, girlsNameManglik, girlsPercentageManglik, girlsExplanationManglik, boysPlanetaryDetailsText, girlsPlanetaryDetailsText,
            varnaMale, vashyaMale, taraMale, yoniMale, maitriMale, ganMale, bhakutMale, nadiMale, varnaFemale, vashyaFemale, taraFemale,
            yoniFemale, maitriFemale, ganFemale, bhakutFemale, nadiFemale;

    /**
     * Cards that act as tap targets in setOnClickListeners. The dashakoot card is hidden once the
     * JSON parses, and upsellSection and paddingLayout are toggled for the "sample" source.
     */
    LinearLayout paddingLayout, ashtakootDetailsCard, dashakootDetailsCard, manglikDoshaCard, vedhaDoshaCard, upsellSection;

    /**
     * Each icon shows ic_thumbsup or ic_thumbsdown, chosen from a boolean in matchJson.
     */
    ImageView ashtakootImage, manglikImage, vedhaImage;

    /**
     * Tapping either of these launches the horoscope activity for one partner.
     */
    RelativeLayout girlsPlanetaryDetailsList, boysPlanetaryDetailsList;

    /**
     * The whole report parsed from the "MatchMakingJSON" intent extra. It stays null when parsing
     * fails, and setInitialTexts checks for that before reading any key.
     */
    JSONObject matchJson;

    /**
     * Collapsible tables toggled by their cards. Listeners call isExpanded to pick the direction,
     * so the collapse or expand done in initializaVariables sets the state of the first tap.
     */
    ExpandableRelativeLayout ashtakootTable, manglikTable;

    /**
     * Fragments need a public no-argument constructor because the system re-creates them by
     * reflection.
     */
    public MatchMakingResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Upper-cases only the first character of each run that follows a Unicode space character, and
     * leaves every other character as it was. Example: "priya sharma" gives "Priya Sharma", and
     * "rAHUL" gives "RAHUL" because the later letters are not lowered. An empty string returns "".
     * A tab does not count as a space for Character.isSpaceChar, so "a\tb" gives "A\tb".
     */
    public static String toTitleCase(String str) {

        StringBuilder sb = new StringBuilder();
        // Starts true so that the first non-space character is capitalised.
        boolean next = true;
        for (char c : str.toCharArray()) {
            // Runs of several spaces only keep the flag set, so the next letter after them is
            // still capitalised once.
            if (Character.isSpaceChar(c))
                next = true;
            else if (next) {
                c = Character.toTitleCase(c);
                next = false;
            }
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Binds every view, caches the activity, its intent and its preferences, sets the starting
     * collapse state of the expandable tables, and parses the report JSON. It must run before
     * setInitialTexts and setOnClickListeners, which use the fields assigned here.
     */
    public void initializaVariables(View view) {

        activity = getActivity();
        intent = activity.getIntent();
        sharedPreferences = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        sharedPreferences.edit();

        coupleNames = view.findViewById(R.id.boyandgirlname);
        summaryAnalysis = view.findViewById(R.id.summaryAnalysisTextMatchMaking);
        summaryText = view.findViewById(R.id.summaryTextMatchMaking);
        ashtakootLine2 = view.findViewById(R.id.ashtakootLine2);
        ashtakootLine3 = view.findViewById(R.id.ashtakootLine3);
        ashtakootViewDetails = view.findViewById(R.id.ashtakootViewDetails);
        dashakootViewDetails = view.findViewById(R.id.dashakootViewDetails);
        TextView dashakootLine2 = view.findViewById(R.id.dashakootLine2);
        TextView dashakootLine3 = view.findViewById(R.id.dashakootLine3);
        manglikLine2 = view.findViewById(R.id.manglikLine2);
        manglikLine3 = view.findViewById(R.id.manglikLine3);
        manglikViewDetails = view.findViewById(R.id.manglikViewDetails);
        vedhaLine2 = view.findViewById(R.id.vedhaLine2);
        vedhaLine3 = view.findViewById(R.id.vedhaLine3);
        vedhaViewDetails = view.findViewById(R.id.vedhaViewDetails);
        // The four "view details" labels are hidden in all cases; nothing in this class makes them
        // visible again.
        vedhaViewDetails.setVisibility(View.GONE);
        ashtakootViewDetails.setVisibility(View.GONE);
        dashakootViewDetails.setVisibility(View.GONE);
        manglikViewDetails.setVisibility(View.GONE);

        manglikTable = view.findViewById(R.id.manglikExpandable);

        // Only the "sample" source leaves the manglik table in its layout state. Every other
        // source collapses it, so the first tap on the card expands it.
        if (activity != null && activity.getIntent().getStringExtra("source").equalsIgnoreCase("sample")) {
            //Already expanded
        } else {
            manglikTable.collapse();
        }

        upsellSection = view.findViewById(R.id.upsellSection);
        ashtakootImage = view.findViewById(R.id.imageAshtakoot);
        ImageView dashakootImage = view.findViewById(R.id.imageDashakoot);
        manglikImage = view.findViewById(R.id.imageManglik);
        vedhaImage = view.findViewById(R.id.imageVedha);
        ImageView birthdetailsImage = view.findViewById(R.id.birthdetailsImage);
        ImageView girlsPlanetaryDetailsImage = view.findViewById(R.id.girlsPanetaryDetailsImage);
        ImageView boysPlanetaryDetailsImage = view.findViewById(R.id.boysPlanetaryDetailsImage);
        paddingLayout = view.findViewById(R.id.paddingLayout);
        girlsPlanetaryDetailsList = view.findViewById(R.id.girlsPlanetaryDetailsListView);
        boysPlanetaryDetailsList = view.findViewById(R.id.boysPlanetaryDetailsListView);
        ashtakootDetailsCard = view.findViewById(R.id.AshtakootDetailsCard);
        dashakootDetailsCard = view.findViewById(R.id.DashakootDetailsCard);
        manglikDoshaCard = view.findViewById(R.id.ManglikDoshaCard);
        vedhaDoshaCard = view.findViewById(R.id.VedhaDoshaCard);

        RelativeLayout birthDetailsListView = view.findViewById(R.id.birthDetailsListView);
        RelativeLayout basicAstroDetailsListView = view.findViewById(R.id.basicAstroDetailsListView);
        girlsPlanetaryDetailsList = view.findViewById(R.id.girlsPlanetaryDetailsListView);
        boysPlanetaryDetailsList = view.findViewById(R.id.boysPlanetaryDetailsListView);

        ashtakootTable = view.findViewById(R.id.tableAshtakoot);

        // Same source check as for the manglik table, applied to the ashtakoot table that its card
        // toggles.
        if (activity != null && activity.getIntent().getStringExtra("source").equalsIgnoreCase("sample")) {
            //Already expanded
        } else {
            ashtakootTable.collapse();
        }

        varnaPoints = view.findViewById(R.id.varnaPoints);
        varnaMale = view.findViewById(R.id.varnaMale);
        varnaFemale = view.findViewById(R.id.varnaFemale);
        vashyaPoints = view.findViewById(R.id.vashyaPoints);
        vashyaMale = view.findViewById(R.id.vashyaMale);
        vashyaFemale = view.findViewById(R.id.vashyaFemale);
        taraPoints = view.findViewById(R.id.taraPoints);
        taraMale = view.findViewById(R.id.taraMale);
        taraFemale = view.findViewById(R.id.taraFemale);
        yoniPoints = view.findViewById(R.id.yoniPoints);
        yoniMale = view.findViewById(R.id.yoniMale);
        yoniFemale = view.findViewById(R.id.yoniFemale);
        maitriPoints = view.findViewById(R.id.maitriPoints);
        maitriMale = view.findViewById(R.id.maitriMale);
        maitriFemale = view.findViewById(R.id.maitriFemale);
        ganPoints = view.findViewById(R.id.ganPoints);
        ganMale = view.findViewById(R.id.ganMale);
        ganFemale = view.findViewById(R.id.ganFemale);
        bhakutPoints = view.findViewById(R.id.bhakutPoints);
        bhakutMale = view.findViewById(R.id.bhakutMale);
        bhakutFemale = view.findViewById(R.id.bhakutFemale);
        nadiPoints = view.findViewById(R.id.nadiPoints);
        nadiMale = view.findViewById(R.id.nadiMale);
        nadiFemale = view.findViewById(R.id.nadiFemale);

        boysNameManglik = view.findViewById(R.id.boysNameManglik);
        boysPercentageManglik = view.findViewById(R.id.boysPercentageManglik);
        boysExplanationManglik = view.findViewById(R.id.boysExplanationManglik);
        girlsNameManglik = view.findViewById(R.id.girlsNameManglik);
        girlsPercentageManglik = view.findViewById(R.id.girlsPercentageManglik);
        girlsExplanationManglik = view.findViewById(R.id.girlsExplanationManglik);
        boysPlanetaryDetailsText = view.findViewById(R.id.boysPlanetryDetailsText);
        girlsPlanetaryDetailsText = view.findViewById(R.id.girslPlanetaryDetailsText);

        try {
            // If parsing fails matchJson stays null, and setInitialTexts then leaves the report
            // views at their layout defaults.
            matchJson = new JSONObject(activity.getIntent().getStringExtra("MatchMakingJSON"));//Pass raw json as intent String
        } catch (JSONException | NullPointerException e) {
            // On a parse failure the error is passed to ExceptionHandler and the method carries on
            // binding, so the fragment still shows with default texts.
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, activity);
            e.printStackTrace();
        }

        try {
            // For the sample report, the upsell section is hidden and the padding layout is shown
            // instead. The surrounding catch swallows any exception, including a missing "source"
            // extra, and leaves both views as the layout defines them.
            if (activity.getIntent().getStringExtra("source").equalsIgnoreCase("sample")) {
                upsellSection.setVisibility(View.GONE);
                paddingLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Sets up the screen in a fixed order. The screen is tracked first, then views and state are
     * bound, then the texts are filled, and last the listeners are attached. Reordering the last
     * three would make them read unset fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_match_making_results, container, false);

        // Records a "MatchMakingResults" screen view each time the fragment's view is created,
        // including after re-creation.
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.trackScreen("MatchMakingResults", (Application) getActivity().getApplication());

        initializaVariables(view);


        setInitialTexts();
        setOnClickListeners();
        return view;
    }

    /**
     * Fills the report views from matchJson. Only the first word of each name is used,
     * title-cased. Example: "ravi kumar" becomes "Ravi". The couple line is set before the null
     * check, so names still appear when the JSON did not parse. After that, any JSONException
     * stops the filling: views written before the failing key keep their new text and the rest
     * keep layout defaults.
     */
    public void setInitialTexts() {

        // StringTokenizer splits on its default whitespace delimiters, and nextToken takes the
        // first word.
        StringTokenizer boysNames = new StringTokenizer(intent.getStringExtra("BoysName"));
        StringTokenizer girlsNames = new StringTokenizer(intent.getStringExtra("GirlsName"));

        String boysName = toTitleCase(boysNames.nextToken());
        String girlsName = toTitleCase(girlsNames.nextToken());

        // The girl's name comes first here, and the same order is used in the ashtakoot conclusion
        // text below.
        coupleNames.setText(girlsName + activity.getResources().getString(R.string.and) + boysName);

        try {

            // Returns early when parsing failed in initializaVariables. Every key below is read
            // with a strict getter, so a null report cannot be walked.
            if (matchJson == null) {
                return;
            }
            Log.d("AstroDebug", matchJson.toString());
            // The same ashtakoota received_points value feeds both the summary line and the
            // ashtakoot card line, each followed by the R.string.of36Gunas suffix.
            int ashtakootPoints = matchJson.getJSONObject("match_simple_report").getJSONObject("ashtakoota").getInt("received_points");
            summaryAnalysis.setText(ashtakootPoints + activity.getResources().getString(R.string.of36Gunas));
            summaryText.setText(matchJson.getJSONObject("match_simple_report").getJSONObject("conclusion").getString("match_report"));
            ashtakootLine2.setText(ashtakootPoints + activity.getResources().getString(R.string.of36Gunas));
            // Replaces the fixed phrase "between male and female" in the report text with the
            // couple's first names. Example: "between Asha and Ravi". If the phrase does not
            // appear word for word, the text is shown unchanged.
            ashtakootLine3.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("conclusion").getString("report").replace("between male and female", "between " + girlsName + " and " + boysName));

            // The manglik conclusion's "match" flag is inverted into the label: true shows
            // R.string.notPresent and false shows R.string.Present.
            manglikLine2.setText(matchJson.getJSONObject("match_manglik_report").getJSONObject("conclusion").getBoolean("match") ? getActivity().getResources().getString(R.string.notPresent) : getActivity().getResources().getString(R.string.Present));
            manglikLine3.setText(matchJson.getJSONObject("match_manglik_report").getJSONObject("conclusion").getString("report"));

            // Unlike the manglik line, this flag is used directly: is_present true shows
            // R.string.Present.
            vedhaLine2.setText(matchJson.getJSONObject("match_obstructions").getBoolean("is_present") ? getActivity().getResources().getString(R.string.Present) : getActivity().getResources().getString(R.string.notPresent));
            vedhaLine3.setText(matchJson.getJSONObject("match_obstructions").getString("vedha_report"));

            // The dashakoot card is hidden whenever the JSON parses. If it does not parse, the
            // method has already returned and the card keeps its layout visibility.
            dashakootDetailsCard.setVisibility(View.GONE);

            // Each koot row shows received and total points joined by " of ". Example:
            // received_points 2 and total_points 3 give "2 of 3". getInt accepts a number or a
            // numeric string, and anything else throws and ends the filling.
            varnaPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("varna").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("varna").getInt("total_points"));
            vashyaPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("vashya").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("vashya").getInt("total_points"));
            taraPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("tara").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("tara").getInt("total_points"));
            yoniPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("yoni").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("yoni").getInt("total_points"));
            maitriPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("maitri").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("maitri").getInt("total_points"));
            ganPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("gan").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("gan").getInt("total_points"));
            bhakutPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("bhakut").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("bhakut").getInt("total_points"));
            nadiPoints.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("nadi").getInt("received_points") + " of " + matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("nadi").getInt("total_points"));

            // Male attributes, one per koot, read from the same match_ashtakoot_points objects as
            // the point rows above.
            varnaMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("varna").getString("male_koot_attribute"));
            vashyaMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("vashya").getString("male_koot_attribute"));
            taraMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("tara").getString("male_koot_attribute"));
            yoniMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("yoni").getString("male_koot_attribute"));
            maitriMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("maitri").getString("male_koot_attribute"));
            ganMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("gan").getString("male_koot_attribute"));
            bhakutMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("bhakut").getString("male_koot_attribute"));
            nadiMale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("nadi").getString("male_koot_attribute"));

            // Female attributes from the same koot objects, shown in the female column of the
            // table.
            varnaFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("varna").getString("female_koot_attribute"));
            vashyaFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("vashya").getString("female_koot_attribute"));
            taraFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("tara").getString("female_koot_attribute"));
            yoniFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("yoni").getString("female_koot_attribute"));
            maitriFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("maitri").getString("female_koot_attribute"));
            ganFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("gan").getString("female_koot_attribute"));
            bhakutFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("bhakut").getString("female_koot_attribute"));
            nadiFemale.setText(matchJson.getJSONObject("match_ashtakoot_points").getJSONObject("nadi").getString("female_koot_attribute"));

            // The manglik section reuses the first-name, title-cased forms computed above, not the
            // full intent extras.
            boysNameManglik.setText(boysName);
            girlsNameManglik.setText(girlsName);

            // percentage_manglik_present is read as a string and joined to the
            // R.string.percentageManglik suffix, so the number is shown exactly as the JSON gives
            // it.
            boysPercentageManglik.setText(matchJson.getJSONObject("match_manglik_report").getJSONObject("male").getString("percentage_manglik_present") + activity.getResources().getString(R.string.percentageManglik));
            girlsPercentageManglik.setText(matchJson.getJSONObject("match_manglik_report").getJSONObject("female").getString("percentage_manglik_present") + activity.getResources().getString(R.string.percentageManglik));

            boysExplanationManglik.setText(matchJson.getJSONObject("match_manglik_report").getJSONObject("male").getString("manglik_report"));
            girlsExplanationManglik.setText(matchJson.getJSONObject("match_manglik_report").getJSONObject("female").getString("manglik_report"));

            // Ashtakoota status true and manglik match true both show thumbs up. For vedha the
            // mapping is reversed: is_present true shows thumbs down, because presence is the
            // unfavourable case.
            ashtakootImage.setImageResource(matchJson.getJSONObject("match_simple_report").getJSONObject("ashtakoota").getBoolean("status") ? R.drawable.ic_thumbsup : R.drawable.ic_thumbsdown);
            manglikImage.setImageResource(matchJson.getJSONObject("match_manglik_report").getJSONObject("conclusion").getBoolean("match") ? R.drawable.ic_thumbsup : R.drawable.ic_thumbsdown);
            vedhaImage.setImageResource(matchJson.getJSONObject("match_obstructions").getBoolean("is_present") ? R.drawable.ic_thumbsdown : R.drawable.ic_thumbsup);

            boysPlanetaryDetailsText.setText(boysName + activity.getResources().getString(R.string.reportAddition));
            girlsPlanetaryDetailsText.setText(girlsName + activity.getResources().getString(R.string.reportAddition));

        } catch (JSONException e) {
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, activity);
        }

    }


    /**
     * Attaches tap handlers to the cards and the planetary-detail rows. Each handler logs an
     * analytics event through GAEventTracker before acting, and reads the tables' current expanded
     * state at tap time.
     */
    public void setOnClickListeners() {

        // Toggles the ashtakoot table. On API 21 and above it also raises the card's elevation to
        // 48 while expanded and drops it to 24 when collapsed, since setElevation exists only from
        // that level. Older devices just toggle.
        ashtakootDetailsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                //setElevation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (ashtakootTable.isExpanded()) {

                        GAEventTracker gaEventTracker = new GAEventTracker();
                        // The event label names the action being performed, "Collapsed" here,
                        // because the table was expanded when tapped.
                        gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "AshtaKoota", "Collapsed");

                        ashtakootDetailsCard.setElevation(24);
                        ashtakootTable.collapse();
                    } else {

                        GAEventTracker gaEventTracker = new GAEventTracker();
                        gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "AshtaKoota", "Expanded");
                        ashtakootTable.expand();
                        ashtakootDetailsCard.setElevation(48);
                    }
                } else {
                    if (ashtakootTable.isExpanded()) {
                        ashtakootTable.collapse();

                        GAEventTracker gaEventTracker = new GAEventTracker();
                        gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "AshtaKoota", "Collapsed");
                    } else {

                        GAEventTracker gaEventTracker = new GAEventTracker();
                        gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "AshtaKoota", "Expanded");
                        ashtakootTable.expand();
                    }
                }
            }
        });

        // Always starts the horoscope activity. The girl's birth details are attached only when
        // source is "payment". For any other source the activity starts with no extras. If
        // "source" is missing, the exception is reported and the bare intent is still started.
        girlsPlanetaryDetailsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "GirlsUpsell");
                Intent horoscope = new Intent(getActivity(), com.belbera.astroguru.horoscope.class);
                try {
                    if (activity.getIntent().getStringExtra("source").equalsIgnoreCase("payment")) {
                        horoscope.putExtra("source", "MatchmakingUpsell");
                        // Passes the full GirlsName extra, not the title-cased first word shown on
                        // this screen.
                        horoscope.putExtra("Name", activity.getIntent().getStringExtra("GirlsName"));
                        horoscope.putExtra("DOB", activity.getIntent().getStringExtra("GirlsDOB"));
                        horoscope.putExtra("TOB", activity.getIntent().getStringExtra("GirlsTOB"));
                        horoscope.putExtra("LocName", activity.getIntent().getStringExtra("GirlsLocName"));
                        // Latitude and longitude fall back to 0.0 when the extra is absent.
                        horoscope.putExtra("LocLat", activity.getIntent().getDoubleExtra("GirlsLat", 0.0));
                        horoscope.putExtra("LocLng", activity.getIntent().getDoubleExtra("GirlsLng", 0.0));

                        // Contact details are shared by both partners and are copied unchanged
                        // from the incoming intent.
                        horoscope.putExtra("EmailId", activity.getIntent().getStringExtra("EmailId"));
                        horoscope.putExtra("PhoneNum", activity.getIntent().getStringExtra("PhoneNum"));
                        horoscope.putExtra("Gender", "Female");
                    }
                } catch (Exception e) {
                    ExceptionHandler exceptionHandler = new ExceptionHandler();
                    exceptionHandler.handleException(e, activity);
                }

                startActivity(horoscope);
            }
        });

        // Mirror of the girl's handler using the Boys-prefixed extras and Gender "Male". The
        // horoscope screen is still started when source is not "payment" or the extras cannot be
        // read.
        boysPlanetaryDetailsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "BoysUpsell");
                Intent horoscope = new Intent(getActivity(), com.belbera.astroguru.horoscope.class);
                try {
                    if (activity.getIntent().getStringExtra("source").equalsIgnoreCase("payment")) {
                        horoscope.putExtra("source", "MatchmakingUpsell");
                        horoscope.putExtra("Name", activity.getIntent().getStringExtra("BoysName"));
                        horoscope.putExtra("DOB", activity.getIntent().getStringExtra("BoysDOB"));
                        horoscope.putExtra("TOB", activity.getIntent().getStringExtra("BoysTOB"));
                        horoscope.putExtra("LocName", activity.getIntent().getStringExtra("BoysLocName"));
                        horoscope.putExtra("LocLat", activity.getIntent().getDoubleExtra("BoysLat", 0.0));
                        horoscope.putExtra("LocLng", activity.getIntent().getDoubleExtra("BoysLng", 0.0));

                        horoscope.putExtra("EmailId", activity.getIntent().getStringExtra("EmailId"));
                        horoscope.putExtra("PhoneNum", activity.getIntent().getStringExtra("PhoneNum"));
                        horoscope.putExtra("Gender", "Male");
                    }
                } catch (Exception e) {
                    ExceptionHandler exceptionHandler = new ExceptionHandler();
                    exceptionHandler.handleException(e, activity);
                }

                startActivity(horoscope);
            }
        });

        // Toggles the manglik table without touching elevation, on every API level. The event
        // label records the action taken: "Collapsed" when the table was open.
        manglikDoshaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manglikTable.isExpanded()) {

                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "ManglikDosha", "Collapsed");

                    manglikTable.collapse();
                } else {

                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "ManglikDosha", "Expanded");

                    manglikTable.expand();
                }
            }
        });

        // Only logs a "VedhaDosha" tap event; there is no expandable table for this card.
        vedhaDoshaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "VedhaDosha");
            }
        });
    }
}
