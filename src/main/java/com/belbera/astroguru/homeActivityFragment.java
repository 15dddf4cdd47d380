/*
 * Builds and runs the home screen fragment. It inflates one of two layouts, reads the user's sign
 * and name from the "Mydata" preferences, and fills widgets for the daily horoscope, daily scores,
 * a scratch-off fortune cookie, the quote of the day, news cards and links to other screens. The
 * daily horoscope comes from a local store first, and from a date-keyed HTTP request only when
 * today's entry is missing; the text it shows is written back to preferences, where the score
 * widget reads it. Bolts tasks and an AsyncTask hand their results back to the UI thread through
 * runOnUiThread or the UI-thread executor. Changing the sign saves it and then detaches and
 * reattaches the fragment, so onCreateView runs again with the new value.
 */
package com.belbera.astroguru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import bolts.Continuation;
import bolts.Task;

import com.anupkumarpanwar.scratchview.ScratchView;
import com.belbera.astroguru.activities.PalmistryActivity;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.chat.MessageListActivity;
import com.belbera.astroguru.consultancy.ConsultancyActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.AbSetter;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.DailyContentEntity;
import com.belbera.astroguru.utils.FileDownloader;
import com.belbera.astroguru.utils.HttpUtils;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;
import com.belbera.astroguru.utils.QuotesUtils;
import com.belbera.astroguru.widget.CustomScrollView;
import com.talmeno.HeartHistoryActivity;
import com.news.NewsContentHelper;
import com.news.NewsItem;
import com.news.RemoteImageView;
import com.news.UserDataHelper;
import com.news.utils.NewsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class homeActivityFragment extends Fragment {
    TextView horoscopeText,weeklyHoroscopeText,hiddenQualityText,compatibilityMatchText;
    TextView zodiacText;
    TextView todayTitle;
    LinearLayout weeklyHoroscopeLayout, hiddenQualityLayout, compatibilityMatchLayout;
    public HorizontalScrollView  horizontalScrollKundli;
    Button tryLaterButton;
    /**
     * loadingDialog is shown during horoscope fetches and downloadDialog during the PDF download;
     * setupLoading and initializeVariables both create new loading dialogs, replacing the earlier
     * instance.
     */
    ProgressDialog loadingDialog, downloadDialog;
    Dialog zodiacDialog, errorDialog, tryLaterDialog;
    /**
     * prefs and prefsEditor both point at the "Mydata" file; writes go through the shared editor
     * with apply or commit, and the sign-change handlers re-read through prefs right after
     * committing.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String userFirstName;
    String zodiac;
    Fragment homeFragment;
    View rootView;
    homeActivity activity;
    /**
     * Set only when a forecast keyed by today's date was found in a JSON object; fetchHoroscope
     * clears it first and uses it afterwards to decide whether the network is needed.
     */
    private boolean horoscopeLoaded;
    /**
     * Static so the static setChatLayoutVisible can reach it; it holds the chat view that the most
     * recent initializeVariables call found, or null when the inflated layout has none.
     */
    private static View chatLayout;
    /**
     * True between onCreateView and the first onResume, so that resume does not repeat the fetch
     * and listener setup just done during creation.
     */
    private boolean resumeSkipped;

    private CustomScrollView homeScroll;
    private ScratchView scratchView;
    private TextView cookieText;


    /**
     * Fortune lines read from the language's asset file; null until setupCookie first runs, and
     * empty when the file could not be read.
     */
    private ArrayList<String> cookies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so the sign-change handlers can detach and reattach this fragment, and so
        // showLoading can check isAdded.
        homeFragment = this;
        // The host must be a homeActivity, or this cast throws; later code calls its onShareClick
        // and onListFragmentInteraction.
        activity = (homeActivity) getActivity();

        setupWindowRotation();
        boolean newsSource = LocaleHelper.newsList.contains(LocaleHelper.language);

        List<String> languages = Arrays.asList("en", "ru", "hi", "te", "ta", "ml", "kn");
        // The full news layout needs three things: the language is in LocaleHelper.newsList, it is
        // in this seven-code list, and the SDK is above KITKAT_WATCH (API 20), meaning API 21 or
        // newer. For example, "ru" on API 21 with "ru" in newsList gets fragment_home, while "de",
        // or any language on API 20, gets fragment_home_1.
        boolean newsLayoutNew = languages.contains(LocaleHelper.language) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;

        if(newsSource && newsLayoutNew)
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        else rootView = inflater.inflate(R.layout.fragment_home_1, container, false);
        // Makes the first onResume after this creation skip its reload, because setupLoading below
        // already starts the horoscope fetch.
        resumeSkipped = true;

        // Initializing all the UI components

        initializeVariables(rootView);
        // Must come after initializeVariables, which sets the horoscopeText, prefs and zodiac
        // values that the fetch reads.
        setupLoading();
        // Uses the views and dialogs that initializeVariables looked up; zodiacText,
        // explore_more_button and the three feature tiles are dereferenced without null checks.
        setOnClickListeners();

        // The call passes rootView, but its body is empty.
        setupPlaceholder(rootView);
        setupPalmistry();

        // Add all the widgets below this comment...
        loadNews();
        setupScratchCookie();
        setupAstronomyClick();
        setupHeartClick();
        // Reads the horoscope text saved by an earlier display; a network fetch started above can
        // finish later, so these scores may reflect the previously stored text.
        updateDailyScores();
        setupQuotes();

        // Shows the localized sign name on the change-sign label.
        updateZodiacText();
        setupConsultancy();
        return rootView;
    }

    /**
     * Looks up a string resource whose name is the stored sign in lower case; for example, "Leo"
     * resolves to the string named leo. getIdentifier returns 0 when no such name exists, and
     * getString then throws Resources.NotFoundException, so a matching string is needed for every
     * stored value, including "default" for the fallback sign.
     */
    private void updateZodiacText() {
        TextView zod = ((TextView) rootView.findViewById(R.id.changeZodiac));
        int id = getResources().getIdentifier(zodiac.toLowerCase(), "string", activity.getPackageName());
        zod.setText(getResources().getString(id));
    }

    /**
     * Opens the consultancy screen on tap; the ad image switches to the USD drawable whenever the
     * country from LocaleHelper.getCountry does not contain "in", and otherwise keeps the layout's
     * default image.
     */
    private void setupConsultancy() {
        View consult = rootView.findViewById(R.id.consultancy);
        ImageView consultAd = rootView.findViewById(R.id.consult_ad_img);
        if(!LocaleHelper.getCountry(activity).contains("in")) {
            consultAd.setImageDrawable(getResources().getDrawable(R.drawable.consult_ad_usd));
        }
        consult.setOnClickListener((t)->startActivity(new Intent(activity, ConsultancyActivity.class)));

    }

    /**
     * Turns the saved birthday, today's date, the first name and the saved horoscope text into
     * three percentages through DailyContentEntity, then shows each one as text and as a ring
     * ratio. For example, a career score of 72 shows "72%" and calls setRatio with 0.72f.
     * Empty-string defaults are passed through when no birthday or horoscope has been stored yet.
     */
    private void updateDailyScores() {
        String birthday = prefs.getString("DateOfBirth", "");
        Date today = new Date();

        String horoscope = prefs.getString("todaysHoroscope", "");

        DailyContentEntity daily = new DailyContentEntity(birthday, today, userFirstName, horoscope);

        CircularTextView healthView = (CircularTextView) rootView.findViewById(R.id.circularTextViewHealth);
        CircularTextView careerView = (CircularTextView) rootView.findViewById(R.id.circularTextViewCareer);
        CircularTextView loveView = (CircularTextView) rootView.findViewById(R.id.circularTextViewLove);

        Log.d("HomeFragment", "horoscope: "+horoscope);

        int health = daily.getHealthNo(horoscope);
        int career = daily.getCareerNo(horoscope);
        int love = daily.getLoveNo(horoscope);

        healthView.setText(health+"%");
        healthView.setRatio(((float)health)/100F);

        careerView.setText(career+"%");
        careerView.setRatio(((float)career)/100F);

        loveView.setRatio(((float)love)/100F);
        loveView.setText(love+"%");
    }

    /**
     * Shows the next fortune from the asset list and stores its position in "CookiesIndex", so
     * each creation moves one line on. Starting from the default -1, the first fortune shown is
     * index 0. Once the stored index reaches size - 1, a random index from 0 to size - 2 is chosen
     * instead; with five lines that is 0 to 3. With a single line, size - 1 is 0, so the result is
     * always 0.
     */
    private void setupCookie(View view) {
        if(cookies == null || cookies.size() == 0)
            loadCookies();
        // loadCookies leaves the list empty when the asset is missing or unreadable; then nothing
        // is shown and the share button gets no listener.
        if(cookies.size() == 0) {
            return;
        }
        try {
            int cookieIndex = prefs.getInt("CookiesIndex", -1);
            if(cookieIndex >= cookies.size() - 1) {
                cookieIndex = (int) (Math.random() * (cookies.size() - 1));
            }
            else cookieIndex++;
            String cookie = cookies.get(cookieIndex);
            cookieText = (TextView) view.findViewById(R.id.cookieTextView);
            cookieText.setText(cookie);
            // Saved with apply so the next creation continues from this position.
            prefsEditor.putInt("CookiesIndex", cookieIndex).apply();

            view.findViewById(R.id.cookieShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(cookieText == null) return;
                    Intent shareIntent = new Intent();

                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    // The shared text is the fortune, a blank line, and then the share_cookie
                    // string.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, cookieText.getText().toString().concat("\n\n")
                            .concat(getString(R.string.share_cookie)));
                    startActivity(Intent.createChooser(shareIntent, "Share Fortune Cookie"));
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "Fortune Cookie Shared");
                }
            });
        } catch (Exception e) {
            ExceptionHandler.handleException(e, getActivity());
            e.printStackTrace();
        }
    }

    /**
     * Hides the whole cookie block unless the current language is one of the eleven codes listed;
     * otherwise it wires the scratch layer and fills in the fortune underneath.
     */
    private void setupScratchCookie() {
        View scratchLayout = rootView.findViewById(R.id.LayoutCookie);
        List<String> langList = Arrays.asList("ar", "en", "de", "es", "fr", "hi", "in", "ko", "pt", "ru", "vi");
        if(!langList.contains(LocaleHelper.language)) {
            scratchLayout.setVisibility(View.GONE);
            return;
        }

        scratchView = (ScratchView) rootView.findViewById(R.id.scratch_view);

        // The inflated layout may lack the scratch view; in that case neither the reveal listener
        // nor the cookie text is set up.
        if(scratchView == null) return;

        scratchView.setRevealListener(new ScratchView.IRevealListener() {
            @Override
            public void onRevealed(ScratchView scratchView) {

            }

            @Override
            public void onRevealPercentChangedListener(ScratchView scratchView, float percent) {
                // Once the reported percent reaches 0.25, the whole surface is revealed at once,
                // rather than waiting for the user to scratch it all.
                if(percent >= 0.25) scratchView.reveal();
            }
        });

        homeScroll.setScratchView(scratchView);

        // The fortune is filled only after the scratch layer is ready, so the text sits under the
        // cover.
        setupCookie(rootView);
    }

    /**
     * Reads assets/cookies/cookie_<language>.txt one fortune per line into a new list; for
     * language "fr" that is cookie_fr.txt. A missing or failing file is reported to
     * ExceptionHandler and leaves the list empty or partly filled. The reader is closed in
     * finally, and any failure to close it is ignored.
     */
    private void loadCookies() {
        BufferedReader reader = null;
        // Replaced before reading, so a later call never appends to lines from an earlier load.
        cookies = new ArrayList<>();
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("cookies/cookie_" + LocaleHelper.language + ".txt")));
            String line;
            while((line = reader.readLine()) != null) {
                cookies.add(line);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, activity);
        } finally {
            if(reader != null) try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens SkyMapActivity on tap; when the inflated layout has no astronomy view, nothing is
     * wired.
     */
    private void setupAstronomyClick() {
        View astronomyLayout = rootView.findViewById(R.id.astronomy_layout);
        if (astronomyLayout != null)
            astronomyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SkyMapActivity.class);
                    startActivity(intent);
                }
            });
    }

    /**
     * Opens HeartHistoryActivity on tap, and returns early when the layout has no heart view.
     */
    private void setupHeartClick() {
        View heartLayout = rootView.findViewById(R.id.heart_layout);
        if (heartLayout == null)
            return;
        heartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HeartHistoryActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Hides the horoscope text until a forecast is displayed, then starts the cache-or-network
     * fetch. It runs at creation and again on later resumes, each time creating a new loading
     * dialog.
     */
    private void setupLoading() {
        loadingDialog = new ProgressDialog(getActivity());
        try {
            horoscopeText.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadDailyHoroscope();
        Log.d("DebugFortune", "Main Layout set");
    }


    /**
     * Looks up views, builds the dialogs, loads the sign and name from "Mydata" and applies fonts.
     * It runs at creation, and again from onResume when
     * LocaleHelper.homeFragmentSettingsUpdateNeeded is set; that second run replaces the dialogs
     * and re-reads the preferences.
     */
    private void initializeVariables(View rootView){
        zodiacText = (TextView) rootView.findViewById(R.id.changeZodiac);
        todayTitle = (TextView) rootView.findViewById(R.id.todayTitle);
        downloadDialog = new ProgressDialog(getActivity());
        downloadDialog.setMessage("Downloading File...");

        horoscopeText = (TextView) rootView.findViewById(R.id.dailyhororscope);
        weeklyHoroscopeText = (TextView) rootView.findViewById(R.id.weeklyHoroscopeText);
        hiddenQualityText = (TextView) rootView.findViewById(R.id.hiddenQualityText);
        compatibilityMatchText = (TextView) rootView.findViewById(R.id.compatibilityMatchText);

        weeklyHoroscopeLayout = (LinearLayout)rootView.findViewById(R.id.weeklyHoroscopeLayout);
        hiddenQualityLayout = (LinearLayout)rootView.findViewById(R.id.hiddenQualityLayout);
        compatibilityMatchLayout = (LinearLayout)rootView.findViewById(R.id.compatibilityMatchLayout);

        zodiacDialog = new Dialog(getActivity());
        LinearLayout layout3 = (LinearLayout) rootView.findViewById(R.id.Layout3);
        RelativeLayout kundliLayout = (RelativeLayout) rootView.findViewById(R.id.KundliLayout2);
        // Tapping the chart area opens the horoscope activity.
        kundliLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), horoscope.class)));
        View lineSeparatorTop = rootView.findViewById(R.id.lineSeparatorTop);
        View lineSeparatorBottom = rootView.findViewById(R.id.lineSeparatorBottom);
        prefs = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Falls back to "Default" when no sign is stored; updateZodiacText and the horoscope
        // lookup use this value unchanged.
        zodiac = prefs.getString("Zodiac", "Default");
        userFirstName = prefs.getString("userName", "Default");
        // Keeps only the first word for the greeting inserted into forecasts; for example, "x y"
        // becomes "x".
        if (userFirstName.contains(" ")) {
            userFirstName = userFirstName.substring(0, userFirstName.indexOf(" "));
        }

        homeScroll = (CustomScrollView)rootView.findViewById(R.id.homescroll);

        // The scroll container is forced visible on every initialization.
        homeScroll.setVisibility(View.VISIBLE);

        loadingDialog = new ProgressDialog(getActivity());
        errorDialog = new Dialog(getActivity());
        errorDialog.setTitle("Sorry!");
        errorDialog.setContentView(R.layout.unabletofetchdata);
        // The retry button is looked up but gets no listener.
        initRetryButton();

        tryLaterDialog = new Dialog(getActivity());
        tryLaterDialog.setTitle("Sorry!");
        tryLaterDialog.setContentView(R.layout.trylater);
        setupTryLaterButton();

        // Title and message come from string resources, so they follow the current locale.
        loadingDialog.setTitle(getActivity().getResources().getString(R.string.fetchingdata));
        loadingDialog.setMessage(getActivity().getResources().getString(R.string.pleasewait));

        Typeface mytype = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface mytype2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface mytype3 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        // Bold for the title and medium for the four body texts; mytype3 is created but not
        // applied.
        todayTitle.setTypeface(mytype);
        horoscopeText.setTypeface(mytype2);
        weeklyHoroscopeText.setTypeface(mytype2);
        hiddenQualityText.setTypeface(mytype2);
        compatibilityMatchText.setTypeface(mytype2);

        // null check required because chat layout may not be present
        chatLayout = rootView.findViewById(R.id.chat_layout);
        // The chat view goes into the static field before the visibility check, so
        // setChatLayoutVisible can also be called from elsewhere with only preferences and a
        // context.
        setChatLayoutVisible(prefs, getContext());

        try {
            // Clears any dialog still showing from an earlier run; the dismissal itself is posted
            // to the UI thread.
            dismissLoadingDialogs();
        }catch (Exception e){
        }
    }

    /**
     * Shows the chat entry only if the view exists, the language code contains "en", and
     * AbSetter.isChatBotEnabled is true. Even then, it requires either that no "APP_FIRST_LAUNCH"
     * time is stored or that at least 36 hours have passed since it. For example, a launch 10
     * hours ago leaves the view as the layout defines it, while a launch 40 hours ago sets it
     * VISIBLE. This method never hides the view.
     */
    public static void setChatLayoutVisible(SharedPreferences prefs, Context context) {
        boolean showChatLayout = false;
        try {
            if(chatLayout != null && LocaleHelper.language.contains("en") && AbSetter.isChatBotEnabled) {
                if(prefs.contains("APP_FIRST_LAUNCH")) {
                    long appLaunchTime = prefs.getLong("APP_FIRST_LAUNCH", 0);
                    long now = new Date().getTime();
                    // 36 hours is 129,600,000 ms; any smaller gap keeps showChatLayout false.
                    if(now - appLaunchTime < TimeUnit.HOURS.toMillis(36))
                        showChatLayout = false;
                    else showChatLayout = true;
                }
                else showChatLayout = true;
            }
            else showChatLayout = false;
            if (showChatLayout)
                chatLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, context);
            e.printStackTrace();
        }
    }

    /**
     * Wires two entry points to the quotes screens, and loads a quote of the day for English only.
     * Hindi and Russian open the image-based quotes activity; every other language opens the text
     * one.
     */
    private void setupQuotes() {
        View quotesLayout = rootView.findViewById(R.id.quotes_layout);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(LocaleHelper.language.equalsIgnoreCase("hi") || LocaleHelper.language.equalsIgnoreCase("ru")) {
                    Intent intent = new Intent(getContext(), QuotesImagesActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(getContext(), QuotesActivity.class);
                    startActivity(intent);
                }
            }
        };

        if (quotesLayout != null) {
            quotesLayout.setOnClickListener(listener);
        }


        // quote of the day code
        final View quoteLayout = rootView.findViewById(R.id.quoteOfTheDayLayout);
        // Without a quote-of-the-day block, only the quotes_layout click is wired.
        if (quoteLayout == null)
            return;

        // Only languages whose first two letters are "en" keep the block; the language string
        // needs at least two characters, or substring throws.
        if(!LocaleHelper.language.substring(0,2).equalsIgnoreCase("en")){
            quoteLayout.setVisibility(View.GONE);
            return;
        }

        // The continuation runs on UI_THREAD_EXECUTOR, so it can touch views directly; a failed
        // task or a null result hides the block.
        QuotesUtils.getQuotes(getContext(), LocaleHelper.language).continueWith(new Continuation<JSONResult, Object>() {
            @Override
            public Object then(Task<JSONResult> task) throws Exception {
                if(task.getError() != null || task.getResult() == null) {
                    quoteLayout.setVisibility(View.GONE);
                    return null;
                }
                // Only the first element of "quotes" is read. It holds either a "storedQuotes"
                // array indexed by sign, or a single "qod" object with "quote" and "author".
                JSONArray quotesArray = (JSONArray) task.getResult().jsonObject.get("quotes");
                String quote = null, author = null;
                JSONObject j = quotesArray.getJSONObject(0);
                int index =  QuotesUtils.getIndexForZod(zodiac, getActivity());
                if(j.has("storedQuotes")) {
                    // getIndexForZod picks the entry for the user's sign, and its nested "quote"
                    // object supplies the text (cleaned by parseQuote) and the author.
                    j = j.getJSONArray("storedQuotes").getJSONObject(index).getJSONObject("quote");
                    quote = QuotesUtils.parseQuote(j.getString("text"));
                    author = "- "+j.getString("author");
                }
                else if(j.has("qod")) {
                    j = j.getJSONObject("qod");
                    try {
                        if (j.has("quote") && j.has("author")) {
                            quote = j.getString("quote");
                            // The quote gets surrounding double quotes and the author gets a "- "
                            // prefix.
                            quote = "\"" + quote + "\"";
                            author = "- " + j.getString("author");
                        } else {
                            // Already on the UI thread here, so posting only delays the hide until
                            // this callback returns.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    quoteLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }catch(Exception e){
                        ExceptionHandler.handleException(e,activity);
                        e.printStackTrace();
                    }
                }
                // Any path that leaves quote or author empty, including a first element with
                // neither key, ends with the block hidden.
                if(!TextUtils.isEmpty(quote) && !TextUtils.isEmpty(author)) {
                    TextView qod = (TextView) rootView.findViewById(R.id.qod);
                    TextView qod_author = (TextView) rootView.findViewById(R.id.qod_author);

                    qod.setText(quote);
                    qod_author.setText(author);
                }
                else {
                    quoteLayout.setVisibility(View.GONE);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // The "more" link reuses the same listener as the quotes layout.
        rootView.findViewById(R.id.qod_more).setOnClickListener(listener);

        rootView.findViewById(R.id.qod_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    TextView qod = (TextView) rootView.findViewById(R.id.qod);
                    TextView qod_author = (TextView) rootView.findViewById(R.id.qod_author);

                    // Builds the share text from what is currently on screen, so it shares
                    // whatever the quote callback displayed.
                    Intent shareIntent = ShareUtils.getShareIntent("Share Quote", qod.getText().toString().concat(" -").concat(qod_author.getText().toString()));
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.quotes_tab_title)));
                    new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "Quote Shared");
                } catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getActivity());
                }
            }
        });
    }

    private void initRetryButton() {
        Button button = (Button) errorDialog.findViewById(R.id.retrybutton);
    }

    /**
     * On API 18 and newer, sets a jump-cut rotation animation on the host window. Any Exception or
     * Error is swallowed, so a failure here does not stop the fragment from being created.
     */
    private void setupWindowRotation() {
        try {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            window.setAttributes(attributes);
        } catch (Exception | Error e) {
        }
    }

    private void setupPlaceholder(View rootView) {
    }

    /**
     * Opens PalmistryActivity on tap, when the layout includes the palmistry container.
     */
    private void setupPalmistry() {
        View palwidget = rootView.findViewById(R.id.palmistryContainer);
        if(palwidget != null) {
            palwidget.setOnClickListener((View listener)-> {
                Intent intent = new Intent(getContext(), PalmistryActivity.class);
                startActivity(intent);
            });
        }
    }


    /**
     * The button in the try-later dialog finishes the host activity and then ends the whole
     * process with System.exit(0).
     */
    private void setupTryLaterButton() {
        tryLaterButton = (Button) tryLaterDialog.findViewById(R.id.trylaterbutton);
        tryLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                System.exit(0);
            }
        });
    }


    /**
     * Attaches click handlers for sharing, exploring, changing sign, the three feature tiles and
     * chat. It runs at creation and again on each later resume, replacing earlier listeners on the
     * same views.
     */
    private void setOnClickListeners(){
        rootView.findViewById(R.id.share_horoscope_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Shares the heading string, then the text currently in horoscopeText, then a
                    // download line.
                    String shareText = getString(R.string.todays_horoscope) + "\n" + horoscopeText.getText().toString();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AstroGuru!\n");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.concat("\n\n")
                            .concat("Download AstroGuru now: https://play.google.com/store/apps/details?id=com.belbera.astroguru"));
                    try {
                        startActivity(Intent.createChooser(shareIntent, "Share Daily Horoscope"));
                        new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(),"Daily Horoscope Share");
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getActivity());
                }
            }
        });


        TextView exploreMore = rootView.findViewById(R.id.explore_more_button);
        exploreMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DailyContentActivity.class);
                startActivity(intent);
            }
        });

        zodiacText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog content is set again on every open, so setupZodiacDialogClicks must
                // run after setContentView to find the new sign views.
                zodiacDialog.setTitle(getString(R.string.choose_zodiac));
                zodiacDialog.setContentView(R.layout.changezodiaclayout);
                zodiacDialog.show();
                setupZodiacDialogClicks();
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home");

            }
        });

        // Locked until the user has shared the app once, which sets "ShareAppWeeklyCompleted".
        // After that, "PalmistryResultCount" counts free opens: -1 (unset) opens the screen and
        // stores 1, and 1 opens it and stores 2. From 2 onward, the paywall check below decides.
        weeklyHoroscopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!prefs.getBoolean("ShareAppWeeklyCompleted", false)){
                    showShareDialog("ShareAppWeeklyCompleted");
                }

                else{

                    if(prefs!=null){
                        int noOfAttempts = prefs.getInt("PalmistryResultCount", -1);

                        // INCREMENT COUNT OF ATTEMPTS COUNTER AND SHOW WEEKLY HOROSCOPE
                        if (noOfAttempts == -1) {
                            new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"PremiumClickEvent","WeeklyHoroscopeIcon");
                            Intent intent = new Intent(getActivity(), WeeklyHororscope.class);
                            startActivity(intent);
                            prefsEditor.putInt("PalmistryResultCount", 1);
                            prefsEditor.apply();
                        } else if (noOfAttempts<2){
                            new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"PremiumClickEvent","WeeklyHoroscopeIcon");
                            Intent intent = new Intent(getActivity(), WeeklyHororscope.class);
                            startActivity(intent);
                            int oneMore = noOfAttempts + 1;
                            prefsEditor.putInt("PalmistryResultCount", oneMore);
                            prefsEditor.apply();
                        }
                        else {
                            SharedPreferences sp = getActivity().getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                            // Takes the paid path only when the first-launch timestamp key is
                            // present, the user has not upgraded, and billing is not marked
                            // unavailable; otherwise the weekly screen opens for free. If
                            // launching the purchase fails, billingUnavailable is set, so later
                            // taps open the screen directly.
                            if (sp.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1) != -1
                                    && !BillingManager.premiumUpgraded && !BillingManager.billingUnavailable) {
                                // SHOW SUBSCRIPTION PAY UI
                                try{
                                    homeActivity.billingManager.launchPremiumSubscriptionPay(activity, "WeeklyHoroscope");
                                } catch (Exception e){
                                    BillingManager.billingUnavailable = true;
                                    e.printStackTrace();
                                }
                                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"NoPremiumClickEvent","WeeklyHoroscopeIcon");
                            }else {
                                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"PremiumClickEvent","WeeklyHoroscopeIcon");
                                Intent intent = new Intent(getActivity(), WeeklyHororscope.class);
                                startActivity(intent);
                            }
                        }
                    } else{
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","WeeklyHoroscopeIcon");
                        Intent intent = new Intent(getActivity(), WeeklyHororscope.class);
                        startActivity(intent);
                    }
                }
            }
        });

        hiddenQualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same share gate as the weekly tile, with its own flag and no open
                // counter.
                if (!prefs.getBoolean("ShareAppHiddenCompleted", false)){
                    showShareDialog("ShareAppHiddenCompleted");
                }
                else {
                    Intent intent = new Intent(getActivity(), hiddenQualities.class);
                    startActivity(intent);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","HiddenQualitiesIcon");
                }

            }
        });

        // Always opens the compatibility screen and logs the tap, with no gate.
        compatibilityMatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","CompatibilityMatchIcon");
                Intent intent = new Intent(getActivity(), compatibilityMatch.class);
                startActivity(intent);
            }
        });

        // null check required because chat layout may not be present
        View layout = rootView.findViewById(R.id.chat_layout);
        if (chatLayout != null)
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "ChatActivityOpen");
                    String authType = prefs.getString("authType", null);
                    Intent intent = new Intent(getContext() ,MessageListActivity.class);
                    startActivity(intent);
                }
            });
    }

    /**
     * A sign button logs the choice to both trackers and saves the sign, then updates the
     * in-memory zodiac. It rebuilds the fragment by detaching and reattaching it, refreshes the
     * label, and closes the dialog.
     */
    private void setupZodiacDialogClicks(){
        zodiacDialog.findViewById(R.id.Aries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Aries");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Aries");
                prefsEditor.putString("Zodiac", "Aries");
                // commit writes synchronously, so the getString right after it already sees the
                // new sign.
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                // Detaching and then attaching tears down and rebuilds this fragment's view, so
                // onCreateView reloads every widget for the new sign.
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        // Same sequence as the Aries button, with "Taurus".
        zodiacDialog.findViewById(R.id.Taurus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Taurus");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Taurus");
                prefsEditor.putString("Zodiac", "Taurus");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Gemini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Gemini");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Gemini");
                prefsEditor.putString("Zodiac", "Gemini");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Cancer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent","ChangeZodiac_Home_Dialog", "Cancer");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Cancer");
                prefsEditor.putString("Zodiac", "Cancer");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Leo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Leo");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Leo");
                prefsEditor.putString("Zodiac", "Leo");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Virgo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Virgo");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Virgo");
                prefsEditor.putString("Zodiac", "Virgo");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Libra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Libra");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Libra");
                prefsEditor.putString("Zodiac", "Libra");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Scorpio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Scorpio");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Scorpio");
                prefsEditor.putString("Zodiac", "Scorpio");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Sagittarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Sagittarius");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Sagittarius");
                prefsEditor.putString("Zodiac", "Sagittarius");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Capricorn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Capricorn");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Capricorn");
                prefsEditor.putString("Zodiac", "Capricorn");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Aquarius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Aquarius");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Aquarius");
                prefsEditor.putString("Zodiac", "Aquarius");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });
        zodiacDialog.findViewById(R.id.Pisces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new parseTracker().trackParseEvent(activity, "ClickEvent", "ChangeZodiac_Home_Dialog", "Pisces");
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(),"ClickEvent","ChangeZodiac_Home_Dialog","Pisces");
                prefsEditor.putString("Zodiac", "Pisces");
                prefsEditor.commit();

                zodiac = prefs.getString("Zodiac", "Default");
                getFragmentManager().beginTransaction().detach(homeFragment).attach(homeFragment).commit();
                UserDataHelper.setNewProfileData(prefs, getContext());
                updateZodiacText();
                zodiacDialog.cancel();
            }
        });

    }



    /**
     * Picks the Hindi sample for "hi" and the English one for any other code, stored as
     * AstroReports/sample_hindi or AstroReports/sample_english under external storage. If the file
     * already exists, it opens straight away in a PDF viewer. Otherwise the progress dialog is
     * shown, and DownloadPdfTask receives (url, name), fetches the file and opens it when done.
     */
    public void download(String language){
        final String url;
        String s = "";
        File file = null;
        if(!language.equalsIgnoreCase("hi")){
            s = "sample_english";
            url = "https://drive.google.com/uc?export=download&id=0B_LQSN9V16PfcHpRQ3NHTFBweWs";
            file = new File(Environment.getExternalStorageDirectory() + "/AstroReports/sample_english");
        }
        else{
            s = "sample_hindi";
            url = "https://drive.google.com/uc?export=download&id=0B_LQSN9V16PfVzRpUlZVLXVkVmM";
            file= new File(Environment.getExternalStorageDirectory() + "/AstroReports/sample_hindi");
        }

        if(!file.exists()){

            downloadDialog.show();
            new DownloadPdfTask().execute(url,s);
        }
        else{
            Uri path = Uri.fromFile(file);
            Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
            pdfOpenintent.setDataAndType(path, "application/pdf");
            pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // Grants read access to the file URI before launching the viewer; any failure,
                // including the case where no viewer is installed, becomes a toast.
                PermissionUtils.grantURIPermissions(pdfOpenintent, path, getContext());
                startActivity(pdfOpenintent);
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                new ExceptionHandler();
                ExceptionHandler.handleException(e, getActivity());
            }
        }
    }

    /**
     * Downloads or opens the sample only when both storage permissions are held; otherwise it
     * requests them with request code 3, and onRequestPermissionsResult resumes the same path. The
     * language is the device locale mapped through LocaleHelper.getValidLang.
     */
    public void viewPDF(){
        if(PermissionUtils.checkPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionUtils.checkPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String currentLocale = getActivity().getResources().getConfiguration().locale.getLanguage();
            String pdfLanguage = LocaleHelper.getValidLang(currentLocale, getActivity());
            download(pdfLanguage);
        }
        else {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is READ_EXTERNAL_STORAGE. An empty result array,
        // as on a cancelled request, is ignored.
        if(requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            String currentLocale = getActivity().getResources().getConfiguration().locale.getLanguage();
            String pdfLanguage = LocaleHelper.getValidLang(currentLocale, getActivity());
            download(pdfLanguage);
        }else if(requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            // A denial shows a long toast, and the download never starts.
            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.ReadWritePermissionDeniedViewPdf), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Tries the locally stored horoscopes for the sign and language first; showHoroscopeFromJson
     * sets horoscopeLoaded only when today's entry exists. If it is missing, the method shows the
     * progress dialog and requests every sign for today's date. It then shows the user's sign and
     * stores the whole array, so later calls can find it locally.
     */
    private void fetchHoroscope(final Context context) {
        horoscopeLoaded = false;
        JSONObject horoscopes = DBHelper.readHoroscopes(zodiac, LocaleHelper.language, context);
        if(horoscopes != null)
            showHoroscopeFromJson(horoscopes);
        if(!horoscopeLoaded) {
            showLoading();
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so the request sends 0 for January and 11 for
            // December, while day and year are the calendar values.
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            Task<JSONResult> request = HttpTasksExecutor.executeAsyncTask("/zodiac/fetchhoroscopesfordate" + "?lang=" + LocaleHelper.language
                    +"&day=" + day + "&month=" + month + "&year=" + year, JSONResult.ResultType.ARRAY, context, HttpTasksExecutor.Method.GET, null, false);
            request.continueWith(new Continuation<JSONResult, Object>() {
                @Override
                public Object then(Task<JSONResult> task) throws Exception {
                    // A faulted request only hides the dialog; nothing is shown or stored.
                    if(request.isFaulted()) {
                        hideLoading();
                        return null;
                    }
                    JSONResult result = task.getResult();
                    JSONArray jsonArray = result.jsonArray;
                    if(jsonArray == null) {
                        return null;
                    }

                    // The server answers with every sign, and getJSONForZodiac picks out the one
                    // for zodiac.
                    JSONObject json = HttpUtils.getJSONForZodiac(jsonArray, zodiac);


                    hideLoading();
                    showHoroscopeFromJson(json);
                    // All signs are stored for this language, so switching sign later can be
                    // served by DBHelper without a request.
                    DBHelper.updateAllZodiacs(result.jsonArray, LocaleHelper.language, getContext());

                    return null;
                }
            });
            // Hides the dialog if the task has already finished by the time this line runs.
            if(request.isFaulted() || request.isCompleted()) {
                hideLoading();
            }
        }
    }

    /**
     * Closes a visible error dialog, then shows the progress dialog only if it is not already
     * showing, the activity is not finishing, and this fragment is still added.
     */
    private void showLoading() {
        try {
            if (errorDialog != null) {
                try {
                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
            if (loadingDialog != null && !loadingDialog.isShowing() && !getActivity().isFinishing() && homeFragment.isAdded()) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getActivity());
        }
    }

    /**
     * Delegates to dismissLoadingDialogs, which also closes the error dialog.
     */
    private void hideLoading() {
        if(loadingDialog != null) {
            try {
                dismissLoadingDialogs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts its work to the UI thread, so background continuations can call it. Each dialog is
     * dismissed only while the activity is not finishing and that dialog is showing; any Exception
     * or Error in the posted work is swallowed.
     */
    private void dismissLoadingDialogs() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity != null && !activity.isFinishing() && loadingDialog != null  && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (activity != null && !activity.isFinishing() && errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    catch (Error ee) {}
                }});
        } catch (Exception e) {
            ExceptionHandler.handleException(e, activity);
            e.printStackTrace();
        }

    }

    private void loadDailyHoroscope() {
        fetchHoroscope(getActivity());
    }

    /**
     * The object maps dates to forecasts, keyed in English MM/dd/yy form with two digits per part.
     * A missing key throws JSONException, which is logged and leaves horoscopeLoaded false, so
     * fetchHoroscope falls through to the network. When the key is found, the flag is set
     * immediately and the display is posted to the UI thread.
     */
    private void showHoroscopeFromJson(JSONObject horoscope) {
        if (horoscope != null) {
            DateFormat format = new SimpleDateFormat("MM/dd/yy",Locale.ENGLISH);
            Date date = new Date();

            try {
                String forecast = horoscope.getString(format.format(date));

                horoscopeLoaded = true;

                if(activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayHoroscope(forecast, date);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Replaces every "<Zodiac>" marker with the first name and shows the result. The part before
     * the first period is stored as "today", and the full text as "todaysHoroscope", which
     * updateDailyScores reads; commit writes both before the method continues. For "Hi <Zodiac>.
     * Good day." and the first name x, the summary is "Hi x".
     */
    private void displayHoroscope(String forecast, Date date) {
        if(forecast != null && date != null) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
                Log.d("FortuneDebug", "Debug date" + df.format(date));
                String summary = forecast.split("\\.")[0];
                horoscopeText.setText(forecast.replaceAll("<Zodiac>", userFirstName));
                prefsEditor.putString("today", summary.replaceAll("<Zodiac>",userFirstName));
                prefsEditor.putString("todaysHoroscope", forecast.replaceAll("<Zodiac>", userFirstName));
                prefsEditor.commit();
                horoscopeText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                new ExceptionHandler();
                ExceptionHandler.handleException(e, getActivity());
                // On failure, the loading dialogs stay as they are.
                return;
            }
            try{
                dismissLoadingDialogs();
            }catch (Exception e){
            }
        }
    }

    /**
     * Closes the error dialog while the fragment is paused; any failure is ignored.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(errorDialog != null)
            try {
                errorDialog.dismiss();
            } catch (Exception e){
            }
    }


    /**
     * Re-runs initializeVariables when settings changed elsewhere, clearing that flag first. The
     * reload is skipped once right after creation, and whenever LocaleHelper.updateNeeded is set;
     * resumeSkipped is cleared in both cases. Otherwise the horoscope fetch and all listeners are
     * set up again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(LocaleHelper.homeFragmentSettingsUpdateNeeded) {
            LocaleHelper.homeFragmentSettingsUpdateNeeded = false;
            initializeVariables(rootView);
        }
        if(resumeSkipped || LocaleHelper.updateNeeded) {
            resumeSkipped = false;
            return;
        }
        setupLoading();
        try {
            setOnClickListeners();
        }catch (Exception e){
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getActivity());
        }
    }

    @Override
    public void onDestroy(){
        // The dismissal is posted, and the posted work acts only while the activity is not
        // finishing.
        dismissLoadingDialogs();
        super.onDestroy();
    }

    /**
     * Runs the download off the UI thread with two string arguments, URL then file name; the name
     * is kept in a field so onPostExecute can rebuild the same path.
     */
    private class DownloadPdfTask extends AsyncTask<String,Void,String> {
        String url = "";
        String name = "";
        @Override
        protected String doInBackground(String... strings) {
            url = strings[0];
            name = strings[1];
            String rootDir = Environment.getExternalStorageDirectory().toString();
            File file = new File(rootDir, "AstroReports");
            file.mkdir();
            File pdfFile = new File(file, name);
            try {
                // A failure to create the file is reported, but the download is still attempted.
                pdfFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                new ExceptionHandler();
                ExceptionHandler.handleException(e, getActivity());
            }
            FileDownloader.downloadFile(url, pdfFile, 0, 3);
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is also dismissed and cancelled below; dismissing a dialog that is not
            // showing has no effect.
            if (downloadDialog.isShowing()) downloadDialog.dismiss();
            Uri path = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/AstroReports/"+name
            ));

            Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
            downloadDialog.dismiss();
            downloadDialog.cancel();
            pdfOpenintent.setDataAndType(path, "application/pdf");
            pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Read access to the file URI is granted to receiving apps before the viewer is
            // started.
            PermissionUtils.grantURIPermissions(pdfOpenintent, path, getContext());
            try {
                startActivity(pdfOpenintent);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                new ExceptionHandler();
                ExceptionHandler.handleException(e, getActivity());
            }
        }
    }

    /**
     * The cancelable flags are first set false and then true, so the later calls win and the
     * dialog can be closed with back or an outside tap. Tapping share closes the dialog, starts
     * the host's share flow, and sets the given preference flag, which unlocks the tile on the
     * next tap. The flag is set on that tap, whether or not sharing was completed.
     */
    private void showShareDialog(final String fieldName){
        final Dialog shareAppDialog = new Dialog(activity);
        shareAppDialog.setCanceledOnTouchOutside(false);
        shareAppDialog.setCancelable(false);
        shareAppDialog.setTitle("");
        View shareAppView = activity.getLayoutInflater().inflate(R.layout.share_app_dialog, null);
        shareAppDialog.setCanceledOnTouchOutside(true);
        shareAppDialog.setCancelable(true);
        View shareAppButton = shareAppView.findViewById(R.id.shareAppButton);
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAppDialog.dismiss();
                activity.onShareClick();
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent" , "AppSharedToViewWeekly");
                prefs.edit().putBoolean(fieldName, true).apply();
            }
        });
        shareAppDialog.setContentView(shareAppView);
        shareAppDialog.show();
    }

    /**
     * Fills up to five news cards. It fetches astrology content and ten news items for one
     * randomly chosen keyword, waits for both, chooses items in the continuation, and posts each
     * card's binding to the UI thread. Cards without an item are hidden. When the layout has no
     * first card slot, nothing is fetched.
     */
    private void loadNews() {

        View article1 = rootView.findViewById(R.id.newsLayout1);
        View article2 = rootView.findViewById(R.id.newsLayout2);
        View article3 = rootView.findViewById(R.id.newsLayout3);
        View article4 = rootView.findViewById(R.id.newsLayout4);
        View article5 = rootView.findViewById(R.id.newsLayout5);

        if (article1 == null)
            return;
        Task<List<NewsItem>> tarot = NewsContentHelper.fetchAstrologyContentItems(activity, activity, homeActivity.userID, false, false, false);
        List<String> keywords = new ArrayList<>();
        try {
            List<String> keys = Arrays.asList("space", "yoga", "nature", "science", "neuroscience");
            keywords.addAll(keys);
            Collections.shuffle(keywords);
            // Shuffles and then keeps one entry, so each load uses a single random keyword such as
            // "yoga".
            keywords = keywords.subList(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Task<List<NewsItem>> news10 = NewsContentHelper.fetchNews(keywords, 100, getContext(), activity, "space", 10, false);

        Log.d("homeFragment", "Setting News");
        Task.whenAll(Arrays.asList(tarot, news10)).continueWith((t)-> {
            List<NewsItem> list = tarot.getResult();
            NewsItem tarotLayout = null,news3 = null,leftLayout = null,news4 = null,news5 = null;
            // Scans the astrology feed in order: the first qualifying astrology item fills card
            // one, and a second one fills card two and ends the scan. An astrology item qualifies
            // with a score above 36 and, for English, likes above 0, shares above 1, or a score
            // above 65 with a coin flip; other languages skip that second test. For example, score
            // 50 with 2 shares qualifies, but score 50 with no likes or shares in English does
            // not.
            for(NewsItem item1 : list) {
                if(item1.category.equalsIgnoreCase("astrology") && item1.score > 36 && (item1.likes > 0 || item1.shares > 1 || (item1.score > 65 && Math.random() > 0.5) || !LocaleHelper.language.equalsIgnoreCase("en"))) {
                    if(tarotLayout == null) tarotLayout = item1;
                    else {
                        leftLayout = item1;
                        break;
                    }
                }
                else if(item1.category.equalsIgnoreCase("yoga") && item1.score > 38 && item1.likes > 0 && (!LocaleHelper.language.equalsIgnoreCase("en") || item1.shares > 0 || item1.likes > 1) && leftLayout == null) {
                    leftLayout = item1;
                    if(tarotLayout != null) break;
                }
            }
            // Cards three to five take the first three keyword-news items only when both curated
            // cards were filled; otherwise all three stay null and are hidden.
            if(tarotLayout != null && leftLayout != null) {
                news3 = news10.getResult().get(0);
                news4 = news10.getResult().get(1);
                news5 = news10.getResult().get(2);
            }
            // Copies into effectively final locals so the UI lambdas can capture them.
            NewsItem finalNews4 = news4;
            NewsItem finalNews3 = news3;
            NewsItem finalTarotLayout = tarotLayout;
            activity.runOnUiThread(() -> {
                try {
                    // Each card is bound in its own posted runnable with its own catch, so a
                    // failure in one card does not stop the others.
                    TextView newsTitle1 = (TextView) rootView.findViewById(R.id.content);
                    TextView newsContent1 = (TextView) rootView.findViewById(R.id.summary);
                    TextView newsContentSite1 = (TextView) rootView.findViewById(R.id.content_site);
                    TextView newsContentTime1 = (TextView) rootView.findViewById(R.id.content_time);
                    View shareFeedBack1 = rootView.findViewById(R.id.news_share_button);
                    RemoteImageView newsContentImage1 = (RemoteImageView) rootView.findViewById(R.id.article_top_image);
                    if (finalTarotLayout != null)
                        bindNewsItem(newsTitle1, newsContent1, newsContentSite1, newsContentTime1, shareFeedBack1, newsContentImage1, finalTarotLayout, article1);
                    else
                        article1.setVisibility(View.GONE);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            });
            NewsItem finalTarotLayout1 = leftLayout;
            activity.runOnUiThread(() -> {
                try {
                    if (finalTarotLayout1 != null) {
                        TextView newsTitle1 = (TextView) rootView.findViewById(R.id.content1);
                        TextView newsContent1 = (TextView) rootView.findViewById(R.id.summary1);
                        TextView newsContentSite1 = (TextView) rootView.findViewById(R.id.content_site1);
                        TextView newsContentTime1 = (TextView) rootView.findViewById(R.id.content_time1);
                        View shareFeedBack1 = rootView.findViewById(R.id.news_share_button1);
                        RemoteImageView newsContentImage1 = (RemoteImageView) rootView.findViewById(R.id.article_top_image1);
                        bindNewsItem(newsTitle1, newsContent1, newsContentSite1, newsContentTime1, shareFeedBack1, newsContentImage1, finalTarotLayout1, article2);
                        Log.d("homeFragment", "layout2 set");
                    } else {
                        article2.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            });
            NewsItem finalNews1 = finalNews3;
            activity.runOnUiThread(() -> {
                try {
                    if (finalNews1 != null) {
                        TextView newsTitle2 = (TextView) rootView.findViewById(R.id.content2);
                        TextView newsContent2 = (TextView) rootView.findViewById(R.id.summary2);
                        TextView newsContentSite2 = (TextView) rootView.findViewById(R.id.content_site2);
                        TextView newsContentTime2 = (TextView) rootView.findViewById(R.id.content_time2);
                        View shareFeedBack2 = rootView.findViewById(R.id.news_share_button2);
                        RemoteImageView newsContentImage2 = (RemoteImageView) rootView.findViewById(R.id.article_top_image2);
                        bindNewsItem(newsTitle2, newsContent2, newsContentSite2, newsContentTime2, shareFeedBack2, newsContentImage2, finalNews1, article3);
                    } else {
                        article3.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            });
            NewsItem newsItem = finalNews4;
            activity.runOnUiThread(() -> {
                try {
                    if (newsItem != null) {
                        TextView newsTitle2 = (TextView) rootView.findViewById(R.id.content3);
                        TextView newsContent2 = (TextView) rootView.findViewById(R.id.summary3);
                        TextView newsContentSite2 = (TextView) rootView.findViewById(R.id.content_site3);
                        TextView newsContentTime2 = (TextView) rootView.findViewById(R.id.content_time3);
                        View shareFeedBack2 = rootView.findViewById(R.id.news_share_button3);
                        RemoteImageView newsContentImage2 = (RemoteImageView) rootView.findViewById(R.id.article_top_image3);
                        bindNewsItem(newsTitle2, newsContent2, newsContentSite2, newsContentTime2, shareFeedBack2, newsContentImage2, newsItem, article4);
                    } else {
                        article4.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            });

            NewsItem finalNews1i = news5;
            activity.runOnUiThread(() -> {
                try {
                    if (finalNews1i != null) {
                        TextView newsTitle2 = (TextView) rootView.findViewById(R.id.content4);
                        TextView newsContent2 = (TextView) rootView.findViewById(R.id.summary4);
                        TextView newsContentSite2 = (TextView) rootView.findViewById(R.id.content_site4);
                        TextView newsContentTime2 = (TextView) rootView.findViewById(R.id.content_time4);
                        View shareFeedBack2 = rootView.findViewById(R.id.news_share_button4);
                        RemoteImageView newsContentImage2 = (RemoteImageView) rootView.findViewById(R.id.article_top_image4);
                        bindNewsItem(newsTitle2, newsContent2, newsContentSite2, newsContentTime2, shareFeedBack2, newsContentImage2, finalNews1i, article5);
                        Log.d("homeFragment", "layout2 set");
                    } else {
                        article5.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            });
            Log.d("homeFragment", "News data received");
            return null;
        });
    }

    /**
     * Copies the title, summary, relative publish time and publisher into a card, loads the image
     * unless the activity is finishing, and makes the card visible. Tapping the card opens the
     * item through the host; the share button shares the title and id and logs the article URL. A
     * failure is logged and leaves the card in whatever state it had reached.
     */
    private void bindNewsItem(TextView newsTitle1, TextView newsContent1, TextView newsContentSite1, TextView newsContentTime1, View shareFeedBack1, RemoteImageView newsContentImage1, NewsItem item1, View article1) {
        try {
            newsTitle1.setText(item1.title);
            newsContent1.setText(item1.summary);
            newsContentTime1.setText(NewsUtils.getDeltaTimeFromNow(item1.publish_time, activity, true, 0));
            newsContentSite1.setText(item1.publisherName);
            String imageUrl = item1.imageUrl;

            if (!activity.isFinishing())
                try {
                    newsContentImage1.loadRemoteImage(imageUrl);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, activity);
                    e.printStackTrace();
                }
            Log.d("homeFragment", "layout1 set");
            article1.setVisibility(View.VISIBLE);
            article1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onListFragmentInteraction(item1);
                }
            });
            shareFeedBack1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        NewsUtils.shareUrl(item1.title, item1.id, activity);
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "NewsClickEvent", "ArticleShareMain", item1.articleUrl);
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e, activity);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
