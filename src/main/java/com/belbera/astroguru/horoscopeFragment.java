/*
 * Builds the horoscope tab, which has a kundli card, a matchmaking card and a consult card, and
 * wires each one to open another screen or a sample report. onCreateView inflates the layout and
 * calls initializeVariables, which reads the "Mydata" preferences to choose button labels and
 * click targets by whether the user already owns reports. onResume runs it again so the labels
 * catch up after a purchase made elsewhere. The sample kundli PDF goes from viewPDF through a
 * storage-permission check or request to download, which opens a cached file under AstroReports on
 * external storage or starts PdfDownloadTask to fetch it and open it through a FileProvider URI. A
 * Firebase listener on the user's orders node is kept in ordersRef/ordersListener, swapped on each
 * initialization and detached in onDestroy.
 */
package com.belbera.astroguru;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.FileDownloader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class horoscopeFragment extends Fragment {
    View kundliCard;
    TextView kundliButton;
    LinearLayout kundliDescription;
    TextView kundliPriceText;
    /**
     * Obtained once per initializeVariables call from preferences; MyAsyncTask also writes the
     * conversion factor through this same editor.
     */
    SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    View rootView;
    /**
     * Created in onCreateView after initializeVariables has run, shown by download before a fetch
     * starts, and dismissed in PdfDownloadTask.onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Cached host activity; download and PdfDownloadTask.onPostExecute fall back to getActivity()
     * when it is null and return early if it is still null.
     */
    Activity hostActivity;
    /**
     * Analytics label taken from the host intent's "version" extra: missing or 0 gives OldLayout,
     * 1 gives NewLayoutv1, and any other value, such as 2 or -1, gives NewLayoutv2.
     */
    String layoutVersion;
    /**
     * Kept together with ordersListener so the exact reference the listener was added to can be
     * used again to remove it.
     */
    DatabaseReference ordersRef;
    ValueEventListener ordersListener;
    /**
     * Bundled English matchmaking result, passed unchanged as the MatchMakingJSON extra when a
     * user with no matchmaking purchase asks for the sample report.
     */
    String matchJsonEnglish = "{\"match_ashtakoot_points\":{\"varna\":{\"description\":\"Natural Refinement  / Work\",\"male_koot_attribute\":\"Kshatriya\",\"female_koot_attribute\":\"Kshatriya\",\"total_points\":1,\"received_points\":1},\"vashya\":{\"description\":\"Innate Giving / Attraction  towards each other\",\"male_koot_attribute\":\"Maanav\",\"female_koot_attribute\":\"Vanchar\",\"total_points\":2,\"received_points\":0},\"tara\":{\"description\":\"Comfort - Prosperity - Health\",\"male_koot_attribute\":\"Purva Shadha\",\"female_koot_attribute\":\"Magha\",\"total_points\":3,\"received_points\":3},\"yoni\":{\"description\":\"Intimate Physical\",\"male_koot_attribute\":\"Vaanar\",\"female_koot_attribute\":\"Mooshak\",\"total_points\":4,\"received_points\":2},\"maitri\":{\"description\":\"Friendship\",\"male_koot_attribute\":\"Jupiter\",\"female_koot_attribute\":\"Sun\",\"total_points\":5,\"received_points\":5},\"gan\":{\"description\":\"Temperament\",\"male_koot_attribute\":\"Manushya\",\"female_koot_attribute\":\"Rakshasa\",\"total_points\":6,\"received_points\":0},\"bhakut\":{\"description\":\"Constructive Ability / Constructivism / Society and Couple\",\"male_koot_attribute\":\"Sagittarius\",\"female_koot_attribute\":\"Leo\",\"total_points\":7,\"received_points\":0},\"nadi\":{\"description\":\"Progeny / Excess\",\"male_koot_attribute\":\"Madhya\",\"female_koot_attribute\":\"Ant\",\"total_points\":8,\"received_points\":8},\"total\":{\"total_points\":36,\"received_points\":19,\"minimum_required\":18},\"conclusion\":{\"status\":true,\"report\":\"Ashtakoota Matching between male and female is 19 points out of 36 points. This is a reasonably good score. Moreover, your rashi lords are friendly with each other thereby signifying mental compatibility and mutual affection between the two. Hence, this is a favourable Ashtakoota match.\"}},\"match_manglik_report\":{\"male\":{\"manglik_present_rule\":{\"based_on_aspect\":[\"Ketu is aspecting eighth house of your birth chart.\",\"Fourth house of your birth chart is aspected by Rahu\",\"Rahu is aspecting second house of your birth chart.\",\"Twelfth house of your birth chart is aspected by Sun.\",\"Twelfth house of your birth chart is aspected by Saturn.\",\"Twelfth house of your birth chart is aspected by Rahu.\"],\"based_on_house\":[\"Planet Ketu is situated in Second house in your birth chart.\",\"Planet Rahu is situated in Eighth house in your birth chart.\"]},\"manglik_cancel_rule\":[\"Mars mangalik dosha is get cancelled because Mars is situated in Third house with their own sign Scorpio\"],\"is_mars_manglik_cancelled\":true,\"manglik_status\":\"LESS_EFFECTIVE\",\"percentage_manglik_present\":14.25,\"percentage_manglik_after_cancellation\":14.25,\"manglik_report\":\"The manglik dosha is present in your horoscope, however it is less effective. With some remedies related to mangalik dosha this can be reduced further.\",\"is_present\":false},\"female\":{\"manglik_present_rule\":{\"based_on_aspect\":[\"Ketu is aspecting second house of your birth chart.\",\"Fourth house of your birth chart is aspected by Saturn\",\"Fourth house of your birth chart is aspected by Ketu\",\"Twelfth house of your birth chart is aspected by Mars.\",\"Twelfth house of your birth chart is aspected by Rahu.\",\"Mars is aspecting eighth house of your birth chart.\",\"Saturn is aspecting eighth house of your birth chart.\",\"Rahu is aspecting eighth house of your birth chart.\"],\"based_on_house\":[\"Planet Saturn is in Second house in your horoscope.\",\"Planet Rahu is situated in Fourth house in your birth chart.\",\"Fifth house is occupied by planet Mars in your birth chart.\",\"Planet Sun is situated in Twefth house in your birth chart.\"]},\"is_mars_manglik_cancelled\":false,\"manglik_status\":\"LESS_EFFECTIVE\",\"percentage_manglik_present\":19.25,\"percentage_manglik_after_cancellation\":19.25,\"manglik_report\":\"The manglik dosha is present in your horoscope, however it is less effective. With some remedies related to mangalik dosha this can be reduced further.\",\"is_present\":false},\"conclusion\":{\"match\":true,\"report\":\"The boy is not a Manglik; nor is the girl a Manglik. Mangal Dosha being absent in either horoscopes, there shall be no ill effect on their marriage. This match is recommended.\"}},\"match_obstructions\":{\"is_present\":false,\"vedha_report\":\"The Nakshatras of male and female does not belong to Vedha Kutir pair and therefore no Vedha dosha.\",\"vedha_name\":false},\"match_simple_report\":{\"ashtakoota\":{\"status\":true,\"received_points\":19},\"manglik\":{\"status\":true,\"male_percentage\":14.25,\"female_percentage\":19.25},\"rajju_dosha\":{\"status\":false},\"vedha_dosha\":{\"status\":false},\"conclusion\":{\"match_report\":\"You can go ahead with the marriage between prospective bride and groom. The couple is expected to have a long-lasting relationship, filled with happiness and affluence.\"}}}";
    /**
     * Hindi counterpart of matchJsonEnglish, used only when LocaleHelper.language is "hi".
     */
    String matchJsonHindi = "{\"match_ashtakoot_points\":{\"varna\":{\"description\":\"कार्य क्षमता और व्यक्तित्व\",\"male_koot_attribute\":\"शूद्र\",\"female_koot_attribute\":\"शूद्र\",\"total_points\":1,\"received_points\":1},\"vashya\":{\"description\":\"व्यक्तिगत संबंध\",\"male_koot_attribute\":\"मानव\",\"female_koot_attribute\":\"मानव\",\"total_points\":2,\"received_points\":2},\"tara\":{\"description\":\"समृद्धि और भाग्य\",\"male_koot_attribute\":\"शतभिसा \",\"female_koot_attribute\":\"शतभिसा \",\"total_points\":3,\"received_points\":3},\"yoni\":{\"description\":\"अंतरंग सम्बन्ध\",\"male_koot_attribute\":\"अश्व \",\"female_koot_attribute\":\"अश्व \",\"total_points\":4,\"received_points\":4},\"maitri\":{\"description\":\"मैत्री मेल\",\"male_koot_attribute\":\"शनि \",\"female_koot_attribute\":\"शनि \",\"total_points\":5,\"received_points\":5},\"gan\":{\"description\":\"सामाजिक दायित्व\",\"male_koot_attribute\":\"राक्षस\",\"female_koot_attribute\":\"राक्षस\",\"total_points\":6,\"received_points\":6},\"bhakut\":{\"description\":\"रचनात्मक क्षमता\",\"male_koot_attribute\":\"कुम्भ\",\"female_koot_attribute\":\"कुम्भ\",\"total_points\":7,\"received_points\":7},\"nadi\":{\"description\":\"संतान\",\"male_koot_attribute\":\"अदि\",\"female_koot_attribute\":\"अदि\",\"total_points\":8,\"received_points\":0},\"total\":{\"total_points\":36,\"received_points\":28,\"minimum_required\":18},\"conclusion\":{\"status\":true,\"report\":\"लड़का और लड़की की कुंडलियों के अष्टकूट मिलान से उन्हें 36 अँको में से 28 अंक प्राप्त हुए हैं. इसके अलावा, इनके राशि स्वामी भी एक दूसरे  के साथ मैत्रीपूर्ण सम्बन्ध रखते हैं - जिससे  दोनों के बीच मानसिक अनुकूलता और आपसी स्नेह बना रहेगा। इसलिए, यह एक सकारात्मक मेल कहा जा सकता है।\"}},\"match_manglik_report\":{\"male\":{\"manglik_present_rule\":{\"based_on_aspect\":[\"सप्तम भाव  केतु  से दृष्ट है। \",\" आपकी  कुंडली में लग्न भाव को  राहु  देख रहा है। \",\"मंगल  , आपके कुंडली के अष्टम भाव को देख रहा है। \",\"शनि  , आपके कुंडली के अष्टम भाव को देख रहा है। \",\"आपके कुंडली के द्वादश भाव को  सूर्य  देख रहा है। \",\"आपके कुंडली के द्वादश भाव को  मंगल  देख रहा है। \",\"आपके कुंडली के द्वादश भाव को  शनि  देख रहा है। \"],\"based_on_house\":[\"  केतु  आपके कुंडली में  लग्न भाव में है। \",\" राहु  आपके कुंडली में सप्तम भाव में है। \"]},\"manglik_cancel_rule\":[\"Mars mangalik dosha is get cancelled because Mars is situated in Fifth house with their own sign Scorpio\"],\"is_mars_manglik_cancelled\":true,\"manglik_status\":\"प्रभावहीन \",\"percentage_manglik_present\":6.5,\"percentage_manglik_after_cancellation\":6.5,\"manglik_report\":\"कुंडली में मांगलिक दोष है परन्तु मांगलिक दोष का प्रभाव बहुत कम होने से किसी हानि की अपेक्षा नहीं है । ये कहा जा सकता है की कुंडली में कोई मांगलिक दोष नहीं है । \",\"is_present\":false},\"female\":{\"manglik_present_rule\":{\"based_on_aspect\":[\"सप्तम भाव  केतु  से दृष्ट है। \",\" केतु  , आपके कुंडली के पंचम भाव को देख रहा है। \",\" आपकी  कुंडली में लग्न भाव को  राहु  देख रहा है। \",\"मंगल  , आपके कुंडली के अष्टम भाव को देख रहा है। \",\"शनि  , आपके कुंडली के अष्टम भाव को देख रहा है। \",\"आपके कुंडली के द्वादश भाव को  सूर्य  देख रहा है। \",\"आपके कुंडली के द्वादश भाव को  मंगल  देख रहा है। \",\"आपके कुंडली के द्वादश भाव को  शनि  देख रहा है। \"],\"based_on_house\":[\"  केतु  आपके कुंडली में  लग्न भाव में है। \",\"पंचम  भाव में मंगल अवस्थित है।  \",\" राहु  आपके कुंडली में सप्तम भाव में है। \"]},\"manglik_cancel_rule\":[\"Mars mangalik dosha is get cancelled because Mars is situated in Fifth house with their own sign Scorpio\"],\"is_mars_manglik_cancelled\":true,\"manglik_status\":\"प्रभावहीन \",\"percentage_manglik_present\":7.25,\"percentage_manglik_after_cancellation\":6.5,\"manglik_report\":\"कुंडली में मांगलिक दोष है परन्तु मांगलिक दोष का प्रभाव बहुत कम होने से किसी हानि की अपेक्षा नहीं है । ये कहा जा सकता है की कुंडली में कोई मांगलिक दोष नहीं है । \",\"is_present\":false},\"conclusion\":{\"match\":true,\"report\":\"लड़का मांगलिक नहीं है; और न ही  लड़की मांगलिक है। दोनों कुंडलियों में मंगल दोष अनुपस्थित होने के कारण  भविष्य में उनके  वैवाहिक जीवन पर कोई कुप्रभाव नहीं पड़ेगा  यह विवाह किया जा सकता है।\"}},\"match_obstructions\":{\"is_present\":false,\"vedha_report\":\"लड़के के  नक्षत्र और  लड़की के नक्षत्र के बीच में कोई वेध दोष है। \",\"vedha_name\":false},\"match_simple_report\":{\"ashtakoota\":{\"status\":true,\"received_points\":28},\"manglik\":{\"status\":true,\"male_percentage\":6.5,\"female_percentage\":6.5},\"rajju_dosha\":{\"status\":true},\"vedha_dosha\":{\"status\":false},\"conclusion\":{\"match_report\":\"विवाह के लिए यह एक अत्त्युत्तम  जोड़ी है. यह युगल एक लंबे समय तक स्थायी रिश्ते में बंधे रहेंगा , जो सुख और समृद्धि के भरा होगा ।\"}}}";

    /**
     * Reads rootView and preferences, so onCreateView calls it only after initializeVariables. The
     * whole card always opens the details form, while the inner button's label and target depend
     * on MatchMakingFlag.
     */
    private void setupMatchmakingButtons() {
        TextView matchmakingButton = rootView.findViewById(R.id.matchMakingButton2);
        View matchmakingLayout = rootView.findViewById(R.id.matchmakingLayout);
        matchmakingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "MatchMakingGetAReport", LocaleHelper.language);
                Intent intent = new Intent(getActivity(), MatchmakingDetails.class);
                startActivity(intent);

            }
        });

        // A true MatchMakingFlag marks a user who has matchmaking reports: the button becomes
        // "view my reports" and opens kundliReports with source "matchmaking". Otherwise it shows
        // the bundled sample.
        if (preferences.getBoolean("MatchMakingFlag", false)) {
            matchmakingButton.setText(getActivity().getResources().getString(R.string.viewMyReports));

            matchmakingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "MatchMakingViewMyReports", LocaleHelper.language);
                    Intent intent = new Intent(getActivity(), kundliReports.class);
                    intent.putExtra("source", "matchmaking");
                    startActivity(intent);
                }
            });
        } else {
            matchmakingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent matchMakingIntent = new Intent(getActivity(), MatchMakingResults.class);
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "MatchMakingViewSampleReport", LocaleHelper.language);
                    // Only "en" and "hi" start the results screen. For any other language value
                    // the click logs the analytics event and opens nothing.
                    if (LocaleHelper.language.equalsIgnoreCase("en")) {
                        matchMakingIntent.putExtra("MatchMakingJSON", matchJsonEnglish);
                        matchMakingIntent.putExtra("BoysName", "Gaurav");
                        matchMakingIntent.putExtra("GirlsName", "Pooja");
                        // Every sample extra is set before the screen starts, and source "sample"
                        // sets this launch apart from a purchased report.
                        matchMakingIntent.putExtra("source", "sample");
                        startActivity(matchMakingIntent);
                    } else if (LocaleHelper.language.equalsIgnoreCase("hi")) {
                        matchMakingIntent.putExtra("MatchMakingJSON", matchJsonHindi);
                        matchMakingIntent.putExtra("BoysName", "गौरव");
                        matchMakingIntent.putExtra("GirlsName", "पूजा");
                        matchMakingIntent.putExtra("source", "sample");
                        startActivity(matchMakingIntent);
                    }
                }
            });
        }
    }

    /**
     * Hides the consult card and attaches a click handler that opens the appointment page in an
     * external browser.
     */
    private void setupConsultButton() {
        View consultLayout = rootView.findViewById(R.id.consultLayout);
        consultLayout.setVisibility(View.GONE);
        consultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Runs inside try because startActivity throws ActivityNotFoundException when
                    // no app can handle the view intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://consult.example/appointment/"));
                    startActivity(intent);
                    // Placed after startActivity in the same try, so the redirect is logged only
                    // when the browser launch did not throw.
                    new GAEventTracker().trackGAEvent((Application) hostActivity.getApplication(), "ClickEvent", "ConsultRedirectAstroGem");

                } catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler().handleException(e, getActivity());
                }
            }
        });
    }

    // ---------Variable initialization------
    public void initializeVariables(View v) {
        // Runs from both onCreateView and onResume, so each step here must tolerate repeat calls.
        // Click listeners are simply overwritten and the Firebase listener is swapped rather than
        // added twice.
        hostActivity = getActivity();

//---------- Fetching saved preferences Data-------------//
        preferences = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Reads the same extra up to twice with a default of 0; for example, a version of 1 fails
        // the first test and matches the second.
        if (hostActivity.getIntent().getIntExtra("version", 0) == 0) {
            layoutVersion = "OldLayout";
        } else if (hostActivity.getIntent().getIntExtra("version", 0) == 1) {
            layoutVersion = "NewLayoutv1";
        } else {
            layoutVersion = "NewLayoutv2";
        }
        preferencesEditor.commit();

        // Loaded from the app's assets on every call and applied only to the price line.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        kundliCard = v.findViewById(R.id.kundliLayout);
        kundliButton = (TextView) v.findViewById(R.id.kundliButton2);
        kundliDescription = (LinearLayout) v.findViewById(R.id.kundliDescription);
        kundliPriceText = (TextView) v.findViewById(R.id.kundliLine1);

        // Builds the price sentence from the stored currency and amount. With neither saved it
        // reads the kundliLine1 text, then "₹ 51", then the extension string.
        kundliPriceText.setText(getActivity().getResources().getText(R.string.kundliLine1) + " " + preferences.getString("Currency", "₹") + " " + String.valueOf(preferences.getInt("Value", 51)) + " " + hostActivity.getResources().getString(R.string.kundliLine1extension));
        kundliPriceText.setTypeface(typeface);

        // kundliFlag marks a user who already has kundli reports. The button switches to "view my
        // reports", the sales description is hidden, and the orders listener is attached.
        if (preferences.getBoolean("kundliFlag", false)) {
            kundliButton.setText(hostActivity.getResources().getString(R.string.viewMyReports));
            kundliDescription.setVisibility(View.GONE);
            kundliButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label joins the layout version and language, for example "NewLayoutv1
                    // en".
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "View My Reports", layoutVersion + " " + LocaleHelper.language);
                    Intent intent = new Intent(getActivity(), kundliReports.class);
                    intent.putExtra("source", "kundli");
                    startActivity(intent);
                }
            });

            try {
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                // The orders path is built from the stored userKey as users/<userKey>/orders.
                DatabaseReference userRef = firebaseDatabase.getReference("users/" + preferences.getString("userKey", "") + "/orders");
                // Detaching the previous listener first keeps repeated onResume calls from piling
                // listeners onto the old reference.
                if (ordersRef != null && ordersListener != null)
                    ordersRef.removeEventListener(ordersListener);
                // The listener is registered but ignores all results
                ordersListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
                // Stored before the listener is added so that onDestroy and the next
                // initialization can detach it from this same reference.
                ordersRef = userRef;
                userRef.addValueEventListener(ordersListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Users without reports get the sample PDF. viewPDF may first ask for storage
            // permission, in which case the download continues from onRequestPermissionsResult.
            kundliButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "View Sample Reports", layoutVersion + " " + LocaleHelper.language);
                    viewPDF();
                }
            });
        }


        // The card always opens kundliDetails. Only the analytics label differs, "Get a new
        // report" for existing buyers and "Buy a report" for others, and the flag is read at click
        // time rather than at setup.
        kundliCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getBoolean("kundliFlag", false))
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "Get a new report", layoutVersion + " " + LocaleHelper.language);
                else
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "ClickEvent", "Buy a report", layoutVersion + " " + LocaleHelper.language);
                Intent kundliDetails;
                kundliDetails = new Intent(getActivity(), kundliDetails.class);
                Intent intent = hostActivity.getIntent();
                try {
                    // When the host screen was launched with source MatchmakingUpsell, the birth
                    // and contact details it received are copied onto the kundliDetails intent.
                    // The equalsIgnoreCase call is made on the constant, so a missing source extra
                    // is simply false.
                    if ("MatchmakingUpsell".equalsIgnoreCase(hostActivity.getIntent().getStringExtra("source"))) {
                        kundliDetails.putExtra("source", "MatchmakingUpsell");

                        kundliDetails.putExtra("Name", intent.getStringExtra("Name"));
                        kundliDetails.putExtra("DOB", intent.getStringExtra("DOB"));
                        kundliDetails.putExtra("TOB", intent.getStringExtra("TOB"));
                        kundliDetails.putExtra("LocName", intent.getStringExtra("LocName"));
                        // Missing coordinates are forwarded as 0.0 because of the getDoubleExtra
                        // default.
                        kundliDetails.putExtra("LocLat", intent.getDoubleExtra("LocLat", 0));
                        kundliDetails.putExtra("LocLng", intent.getDoubleExtra("LocLng", 0));
                        kundliDetails.putExtra("EmailId", intent.getStringExtra("EmailId"));
                        kundliDetails.putExtra("PhoneNum", intent.getStringExtra("PhoneNum"));
                        kundliDetails.putExtra("Gender", intent.getStringExtra("Gender"));
                    }
                } catch (Exception e) {
                    // A failure while copying extras is reported, and kundliDetails is still
                    // started, possibly with only some of the extras.
                    new ExceptionHandler().handleException(e, hostActivity);
                }
                startActivity(kundliDetails);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container, and the fragment returns it
        // itself at the end.
        rootView = inflater.inflate(R.layout.fragment_horoscope, container, false);
        LocaleHelper.updateContext(getContext());

        // Must run before setupMatchmakingButtons and setupConsultButton, which rely on rootView,
        // hostActivity and preferences being set.
        initializeVariables(rootView);
        setupMatchmakingButtons();
        setupConsultButton();

        // Created here so that download, which can only run from a click after this point, always
        // finds a dialog to show.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Downloading File...");

        setupPlaceholder(rootView);

        new ScreenTracker().trackScreen("KundliIntroFragment", (Application) getActivity().getApplication());
        // The screen-load event carries the displayed price, for example "₹ 51" when nothing is
        // stored.
        new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "Screen Load", "KundliIntroFragment", preferences.getString("Currency", "₹") + " " + String.valueOf(preferences.getInt("Value", 51)));

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 3 matches the one viewPDF passes to requestPermissions, and only the first
        // result is checked. On grant, the language is worked out the same way viewPDF does it
        // before downloading.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String language = getActivity().getResources().getConfiguration().locale.getLanguage();
            language = LocaleHelper.getValidLang(language, getActivity());
            download(language);
        } else if (requestCode == 3) {
            // A denial under code 3 only shows a toast and is not passed to super. Any other
            // request code goes to super.
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ReadWritePermissionDeniedViewPdf), Toast.LENGTH_LONG).show();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Re-runs initializeVariables so the kundli button reflects purchases made in other
        // screens. On first display it therefore runs twice, once from onCreateView and once here.
        super.onResume();
        initializeVariables(rootView);
    }

    @Override
    public void onDestroy() {
        // Detaches the orders listener and clears both references so nothing keeps calling back
        // after the fragment is destroyed.
        if (ordersRef != null && ordersListener != null)
            ordersRef.removeEventListener(ordersListener);
        ordersRef = null;
        ordersListener = null;
        super.onDestroy();
    }

    /**
     * Only "hi", in any case, selects the Hindi file. Every other value, null included, selects
     * the English one. A file already present under AstroReports is opened without any network
     * access.
     */
    public void download(String lang) {

        String fileUrl;
        String fileName;
        // Check Lang
        if ("hi".equalsIgnoreCase(lang)) {
            fileName = "sample_hindi.pdf";
            fileUrl = "https://drive.google.com/uc?export=download&id=0B_LQSN9V16PfeS1Id3pmTlZsYkk";
        } else {
            fileUrl = "https://drive.google.com/uc?export=download&id=0B_LQSN9V16PfUmJnV3JwODdHd00";
            fileName = "sample_english.pdf";
        }

        File toRead = new File(Environment.getExternalStorageDirectory() + "/AstroReports/" + fileName);
        if (!toRead.exists()) {
            // Download the sample report in the background, then open it
            progressDialog.show();
            // The argument order, URL first and file name second, must match how
            // PdfDownloadTask.doInBackground reads params[0] and params[1].
            new PdfDownloadTask().execute(fileUrl, fileName);
        } else {


            //----------View downloaded PDF---------
            if (hostActivity == null)
                hostActivity = getActivity();
            // Returns without opening anything when the fragment is detached, since a FileProvider
            // URI needs a live context.
            if (hostActivity == null || hostActivity.getApplicationContext() == null)
                return;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider", and FileProvider requires a
            // provider declared with exactly that authority.
            Uri path = FileProvider.getUriForFile(hostActivity, hostActivity.getApplicationContext().getPackageName() + ".provider", toRead);
            intent.setDataAndType(path, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PermissionUtils.grantURIPermissions(intent, path, hostActivity);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                new ExceptionHandler().handleException(e, getActivity());
            }

        }
    }

    /**
     * Both READ and WRITE external storage must already be granted to go straight to download.
     * Otherwise both are requested together under code 3 and the flow continues in
     * onRequestPermissionsResult.
     */
    public void viewPDF() {
        String language;
        if (PermissionUtils.checkPermission(hostActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionUtils.checkPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Locale mlocale = getActivity().getResources().getConfiguration().locale;
            language = mlocale.getLanguage();
            language = LocaleHelper.getValidLang(language, getActivity());
            download(language); // Permission is already granted
        } else {
            try {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } catch (Exception e) {
                new ExceptionHandler().handleException(e, getActivity());
            }
        }
    }


    /**
     * Fetches the sample PDF on a background thread and then opens it on the UI thread. fileName
     * is kept as a field because onPostExecute rebuilds the file path from it instead of from the
     * returned string.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, String> {
        String fileUrl = "";
        String fileName = "";

        @Override
        protected String doInBackground(String... params) {
            fileUrl = params[0];
            fileName = params[1];
            String strDirectory = Environment.getExternalStorageDirectory().toString();

            File folder = new File(strDirectory, "AstroReports");
            // The mkdir result is ignored. It returns false when the folder already exists, which
            // is the usual case after the first download.
            folder.mkdir();
            File file = new File(folder, fileName);

            try {
                // A failure to create the file is reported, but the download is still attempted
                // afterwards.
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                new ExceptionHandler().handleException(e1, getActivity());
            }
            FileDownloader.downloadFile(fileUrl, file, 0, 3);

            // The returned value carries no information, and onPostExecute works only from the
            // fileName field.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissal is wrapped in try because the dialog's window may already be gone if the
            // activity finished during the download.
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File toRead = new File(Environment.getExternalStorageDirectory() + "/AstroReports/" + fileName);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            //----------View downloaded PDF---------
            if (hostActivity == null)
                hostActivity = getActivity();
            // Same guard as in download: no context means no FileProvider URI, so the method
            // returns quietly.
            if (hostActivity == null || hostActivity.getApplicationContext() == null)
                return;

            Uri path = FileProvider.getUriForFile(hostActivity, hostActivity.getApplicationContext().getPackageName() + ".provider", toRead);
            intent.setDataAndType(path, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // Dismissed again here because the dialog can be showing again if the user started
                // another download in the meantime.
                progressDialog.dismiss();
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PermissionUtils.grantURIPermissions(intent, path, hostActivity);
            try {
                // Starts the viewer only while the fragment is still attached, since startActivity
                // on a detached fragment throws IllegalStateException.
                if (isAdded())
                    startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                new ExceptionHandler().handleException(e, getActivity());
            }
        }
    }

    private void setupPlaceholder(View v) {
    }

    /**
     * Fetches a USD-to-INR exchange rate and stores it in preferences rounded to one decimal
     * place. The network work happens in the background and the parsing in onPostExecute.
     */
    public class MyAsyncTask extends AsyncTask<Integer, Integer, Double> {
        StringBuffer response;

        protected Double doInBackground(Integer... urls) {

            try {
                URL url = new URL("http://api.fixer.io/latest?base=USD&symbols=INR");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                // Reading the response code forces the request to be sent. The status itself is
                // not checked before the body is read.
                con.getResponseCode();


                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                response = new StringBuffer();

                // Lines are joined with no separator, which keeps a JSON body parseable.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

            } catch (Exception e) {
            }
            // The result is always null, and onPostExecute reads the response field instead. If
            // the request failed, response stays null and onPostExecute returns early.
            return null;
        }

        protected void onPostExecute(Double result) {
            JSONObject jsonObject = null;
            try {
                if (response == null)
                    return;

                // A body without a "rates" object or an "INR" number throws JSONException, which
                // is caught below, and nothing is saved.
                jsonObject = new JSONObject(response.toString());
                JSONObject rate = jsonObject.getJSONObject("rates");
                double rupeeconvertionFactor = rate.getDouble("INR");
                // Rounds to one decimal place: a rate of 83.2567 times 10 gives 832.567, which
                // rounds to 833, and 833 divided by 10 gives 83.3.
                Long tmpLong = Math.round(rupeeconvertionFactor * 10);
                float tmpFloat = tmpLong.floatValue() / 10;
                preferencesEditor.putFloat("lastKnownConversionFactor", tmpFloat);
                // commit writes synchronously on the UI thread, so the value is on disk before
                // this method returns.
                preferencesEditor.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
