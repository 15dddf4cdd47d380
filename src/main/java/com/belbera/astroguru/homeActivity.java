/*
 * Hosts the app's main screen: on create it reads the shared "Mydata" preferences, starts
 * background setup (remote configuration, billing, ads, quotes, news queue, topics, model
 * download), then either sends the user to MainActivity or builds the dialogs, drawer list,
 * fragments, bottom navigation and header buttons. Tabs are swapped into the container_home view
 * by switchFragment, which also keeps the header label and currentFragment in step. A broadcast
 * receiver shows an ad after a short delay if the screen is still in front, using the static
 * visibility flag flipped in onPause and onResume. Back presses drive a two-step exit that may
 * first open a rating flow, which branches on the star count into store, feedback or share dialogs
 * that end the process.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.alarms.ShowNewsNotificationJob;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.chat.utils.ChatConstants;
import com.belbera.astroguru.detection.ModelDownloadService;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.firebase.FirebaseUtils;
import com.belbera.astroguru.ml.ModelLoader;
import com.belbera.astroguru.utils.AbSetter;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QuotesUtils;
import com.belbera.astroguru.utils.UserSession;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.news.BookmarkItemsFragment;
import com.news.NewsContentActivity;
import com.news.NewsHomeActivity;
import com.news.NewsItem;
import com.news.NewsItemsFragment;
import com.news.UserDataHelper;
import com.news.tagging.TaggingUtils;
import com.news.utils.NewsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the news list callback so that tapping an article in the feed tab opens it in
 * NewsContentActivity.
 */
public class homeActivity extends AppCompatActivity implements NewsItemsFragment.OnListFragmentInteractionListener {

    /**
     * Country code shared statically with other screens; set in onCreate from LocaleHelper and
     * replaced by "in" when the lookup yields an empty string.
     */
    public static String country;

    /**
     * Declaration order matters: switchFragment compares ordinals (HOME 0 to FEED 4) to pick the
     * slide direction between tabs.
     */
    private enum FRAGMENT { HOME, TAROT, PALMISTRY, CONSULT, FEED }

    private AbSetter abSetter;

    Activity activity;
    /**
     * Counts back presses on this screen; it starts at 0, is raised to 1 by the first press and is
     * never reset, so any later press takes the exit branch.
     */
    private int backPressCount;
    SharedPreferences.Editor prefsEditor;
    private Fragment homeFragment;
    private TarotFragment tarotFragment;
    private cameraFragment cameraFragment;
    private NewsItemsFragment newsFragment;
    private BookmarkItemsFragment bookmarksFragment;
    /**
     * True while the bookmarks list fills the container; a back press then returns to the home tab
     * instead of counting toward exit.
     */
    private boolean bookmarksShown;
    /**
     * Tab most recently shown through switchFragment; null until the first switch, which is why
     * the first switch has no animation.
     */
    private FRAGMENT currentFragment;
    private SimpleDateFormat dateFormat;
    private Dialog rateUsDialog, feedbackDialog;
    /**
     * Read from preferences in onCreate with -1 as the "not set" value; static so other classes
     * can read it, and passed to the bookmark lookup.
     */
    public static long userID;

    private Button notSubmitRatingButton,submitRatingButton;
    View rateUsView, kundliFeedbackView;
    private Dialog feedbackPromptDialog, playStoreDialog, shareDialog;
    private Button feedbackSureButton,feedbackNoThanksButton,shareSureButton,shareNoThanksButton,playStoreSureButton,playStoreNoThanksButton;
    private RatingBar ratingBar;

    SharedPreferences prefs;

    List<DrawerItem> drawerItems;
    private String zodiac;

    private boolean newsEnabled;

    /**
     * Registered in onCreate and unregistered in onDestroy; held in a field so the same instance
     * can be removed.
     */
    private AdDisplayReceiver adReceiver;

    /**
     * Instance used by the nested rating listeners; other places call the static handleException
     * directly.
     */
    private final ExceptionHandler exceptionHandler = new ExceptionHandler();


    /**
     * Static, so it reflects whichever instance last ran onPause or onResume; the ad receiver's
     * thread reads it after its delay.
     */
    private static boolean activityVisible;


    public static void activityPaused() {
        activityVisible = false;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    /**
     * Wraps the incoming context with the locale chosen by LocaleHelper before the activity is
     * attached, so resources resolve in that language; falls back to the plain context when the
     * helper returns null.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        Context context = LocaleHelper.updateContext(newBase);
        super.attachBaseContext(context != null? context : newBase);
    }

    public static BillingManager billingManager;

    /**
     * Builds the dialogs, saves the zodiac and a user id, chooses the drawer entries for the
     * current language and schedules the news notification job; onCreate calls it only when a
     * zodiac is known, and after setContentView.
     */
    public void initialize()
    {
        // News features are on only when the current language is in LocaleHelper.newsList; the
        // same test gates the drawer entry below.
        newsEnabled = (LocaleHelper.newsList.contains(LocaleHelper.language));
        rateUsDialog = new Dialog(activity);
        feedbackDialog = new Dialog(activity);
        rateUsDialog.setTitle(getApplicationContext().getResources().getString(R.string.PleaseRateUs));
        LayoutInflater layoutInflater = getLayoutInflater();
        // Both views are inflated once and kept in fields because setKundliRating later looks up
        // its buttons and rating bar inside them.
        rateUsView = layoutInflater.inflate(R.layout.rateus,null);
        kundliFeedbackView = layoutInflater.inflate(R.layout.kundli_feedback,null);
        rateUsDialog.setContentView(rateUsView);

        new GAEventTracker().trackGADimension((Application) activity.getApplication(), "User", "App Store", "Google", 2);

        //Dialog for rate us on play store
        playStoreDialog = new Dialog(activity);
        playStoreDialog.setTitle(getApplicationContext().getResources().getString(R.string.RateUsOnPlayStore));
        playStoreDialog.setContentView(R.layout.rateonplaystore);

        playStoreNoThanksButton = playStoreDialog.findViewById(R.id.Nothanks);
        playStoreSureButton=playStoreDialog.findViewById(R.id.Sure);

        //Dialog sharing feedback
        feedbackPromptDialog = new Dialog(activity);
        feedbackPromptDialog.setTitle(getApplicationContext().getResources().getString(R.string.giveUsFeedback));
        feedbackPromptDialog.setContentView(R.layout.giveusfeedback);
        feedbackNoThanksButton=feedbackPromptDialog.findViewById(R.id.Nothanksfeedback);
        feedbackSureButton=feedbackPromptDialog.findViewById(R.id.Surefeedback);

        //Dialog sharing with friends
        shareDialog = new Dialog(activity);
        shareDialog.setTitle(getApplicationContext().getResources().getString(R.string.shareapp));
        shareDialog.setContentView(R.layout.shareappwithfriends);
        shareNoThanksButton=shareDialog.findViewById(R.id.NothanksShare);
        shareSureButton=shareDialog.findViewById(R.id.Sureshare);

        // These are looked up in rateUsDialog's content, which is rateUsView, so they are the same
        // button and rating bar objects that setKundliRating fetches from rateUsView.
        submitRatingButton = rateUsDialog.findViewById(R.id.submitrating);
        notSubmitRatingButton = rateUsDialog.findViewById(R.id.notsubmitrating);
        ratingBar = rateUsDialog.findViewById(R.id.ratingbar);

        // Used for the "LastRecordedTime" value written on every exit path; Locale.US keeps the
        // digits the same whatever the app language is.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm", Locale.US);
        new GAEventTracker().trackGADimension((Application) activity.getApplication(), "Session", "Language", LocaleHelper.language, 4);
        new ScreenTracker().trackScreen("HomePage", (Application) activity.getApplication() );
        //setup drawer
        drawerItems = new ArrayList<DrawerItem>();
        // Keeps the zodiac from the intent or preferences so later launches without a "Name" extra
        // still skip the redirect to MainActivity.
        prefsEditor.putString("Zodiac", zodiac);
        try{
            // Math.random() is in [0, 1), so after scaling and truncation the id is 0 to 999999; a
            // new value replaces the stored one each time initialize runs.
            prefsEditor.putString("UserId", String.valueOf((long)(Math.random() * 1000000)));
            prefsEditor.commit();
        }catch(Exception e)
        {
            ExceptionHandler.handleException(e,activity);
        }

        //drawer part..for drawer page selection
        getTitle().toString();

        if (newsEnabled) {
            drawerItems.add(new DrawerItem(getString(R.string.read_news), R.drawable.news_icon));
        }
        // Quotes appear only for English, Hindi and Russian, compared by exact language code.
        if (LocaleHelper.language.equals("en") || LocaleHelper.language.equals("hi") || LocaleHelper.language.equals("ru"))
            drawerItems.add(new DrawerItem(getString(R.string.quotes_tab_title), R.drawable.quotes_icon));
        List<String> regionalization = Arrays.asList("ur", "mr", "bn", "gu");
        // The heart entry needs API level 25 or higher (strictly greater than 24) and is left out
        // for the four listed language codes.
        if (!regionalization.contains(LocaleHelper.language)&&Build.VERSION.SDK_INT>24) {
            drawerItems.add(new DrawerItem(getString(R.string.hrv_intro_title), R.drawable.ic_heart));
        }
        drawerItems.add(new DrawerItem(getString(R.string.map_tab_title), R.drawable.sky_maps_icon));
        // The premium entry uses contains("en") rather than equals, so any language string
        // containing those letters qualifies, and it shows only while the user is not premium and
        // subscriptions are switched on.
        if (!BillingManager.premiumUpgraded && LocaleHelper.language.contains("en") && AbSetter.isSubscriptionEnabled){
            drawerItems.add(new DrawerItem(getString(R.string.astro_pro1), R.drawable.astro_pro));}
        drawerItems.add(new DrawerItem(getString(R.string.action_share), R.drawable.share_variant_icon));
        drawerItems.add(new DrawerItem(getString(R.string.action_settings), R.drawable.settings_icon));
        drawerItems.add(new DrawerItem(getString(R.string.feedback), R.drawable.feedback_icon));
        drawerItems.add(new DrawerItem(getString(R.string.report_issue), R.drawable.report_issue_icon));

        Log.d("FortuneDebug", drawerItems.toString());
        new CustomDrawerAdapter(this, R.layout.drawer_list_item, drawerItems);

        // scheduling news notification
        if (LocaleHelper.newsList.contains(LocaleHelper.language)) {
            try {
                ShowNewsNotificationJob.schedulePeriodic();
            } catch (Exception e) {
                ExceptionHandler.handleException(e, getApplication());
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the mobile ads SDK with an empty completion listener; onCreate runs this on a worker
     * thread and calls AdLoader.loadAds right after, without waiting for the callback.
     */
    public void initializeAds()
    {
        try {
            Context context = getApplicationContext();

            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getApplication());
        }
    }

    /**
     * Handles "DISPLAY_AD_INTENT" broadcasts by waiting 600 ms on a new thread and then showing an
     * ad only if the activity reference is set and a resume has happened since the last pause.
     */
    private class AdDisplayReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            new Thread(new Runnable() {
                public void run() {
                    // The sleep lets a screen change that follows the broadcast reach onPause
                    // first, so the visibility check sees the latest state; an interrupt just
                    // shortens the wait.
                    try { Thread.sleep(600); }catch (InterruptedException e){}
                    if (activity != null && activityVisible) {
                        AdLoader.displayAd(activity, "HomeActivity");
                    }
                }
            }).start();
        }
    }

    /**
     * First press shows the rating prompt when it is due, otherwise a "press back again" toast;
     * the next press saves the time, disconnects the user session and ends the process.
     */
    @Override
    public void onBackPressed() {
        // With bookmarks open, back only returns to the home tab and does not touch
        // backPressCount.
        if(bookmarksShown) {
            bookmarksShown = false;
            switchFragment(homeFragment, FRAGMENT.HOME, getResources().getString(R.string.home));
            return;
        }

        if(backPressCount < 1) {
            backPressCount = backPressCount + 1;
            try {
                // The prompt is due only when ratings are switched on, the current visit number
                // equals the stored RatingsVisitNumber, and it has not been shown before; for
                // example visitNumber 5 and RatingsVisitNumber 5 with the flag false opens it.
                if (prefs.getBoolean("showRatings", false) && (prefs.getInt("visitNumber", 0) == prefs.getInt("RatingsVisitNumber", 0)) && !prefs.getBoolean("hasRateUsBeenShown",false)) {
                    rateUsPrompt();
                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pressBackAgain), Toast.LENGTH_SHORT).show();
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "HomeBackPressedOnce", "A");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler.handleException(e,getApplication());
            }
        }
        else{
            try{
                // commit() writes synchronously, which matters because System.exit below ends the
                // process before an asynchronous apply() would be sure to finish.
                prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                prefsEditor.commit();
                new GAEventTracker().trackGAEvent((Application)activity.getApplication() , "ClickEvent","HomeBackPressedTwice", "A");
                UserSession.disconnectUser();
                finish();
                // Kills the whole process after finish(), so nothing in the back stack survives
                // this exit.
                System.exit(0);
            }
            catch (Exception e){
                e.printStackTrace();
                ExceptionHandler.handleException(e,getApplication());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here: activity, abSetter and prefs must exist before loadRemoteConfig's thread
     * and trackEntryPoint use them, and the layout must be set before the bottom navigation and
     * header buttons are looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        abSetter = new AbSetter(this.activity);
        this.activity=this;
        prefs = getSharedPreferences("Mydata", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Runs before super.onCreate, on its own thread, so remote values can start loading as
        // early as possible.
        loadRemoteConfig();
        super.onCreate(savedInstanceState);
        country =LocaleHelper.getCountry(this);
        if(country.length() == 0) {
             country = "in";
        }
        // May launch DailyContentActivity or QuotesActivity on top of this screen, depending on
        // notification extras.
        trackEntryPoint();
        // run() is invoked directly on this Runnable, so the 5 ms sleep and initBilling execute on
        // the calling thread and finish before setupWindow.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                initBilling();
            }
        }).run();
        setupWindow();
        DBHelper.initDB(this);
        // Starts the model download service at most once per install, guarded by a preference
        // flag.
        downloadModelIfNeeded();
        // A "Name" extra from the launching intent takes priority over the stored zodiac; with
        // neither, the value is "Default", which triggers the redirect below.
        if(getIntent() != null && getIntent().getStringExtra("Name")!=null)
            zodiac = getIntent().getStringExtra("Name");
        else
            zodiac = prefs.getString("Zodiac", "Default");
        try {
            // Falls back to the app's data directory when getFilesDir() returns null so FileUtils
            // always receives a directory.
            FileUtils.setFilesDir(getFilesDir() != null? getFilesDir() : new File(getApplicationInfo().dataDir));
        } catch (Exception e) {
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getApplication());
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_home);
        LocaleHelper.onCreate(this);
        // Without a known zodiac the user is sent to MainActivity; when the redirect succeeds the
        // rest of onCreate is skipped, so receivers and navigation are never set up on this
        // instance.
        if(zodiac.equals("Default"))
        {
            if(redirectToMain()) return;
        }
        else
        {
            // setViewPager must run before setupBottomNavigation, because the first switchFragment
            // call there uses homeFragment.
            initialize();
            setViewPager();
            try{
                setKundliRating();
            }catch (Exception e)
            {
                new ExceptionHandler();
                ExceptionHandler.handleException(e, getApplication());
            }
        }
        new Thread(new Runnable() {
            public void run() {
                initializeAds();
                AdLoader.loadAds(activity);
            }
        }).start();

        userID = prefs.getLong("userID", -1L);
        // -1 means no user id has been stored yet; NewsUtils.initialise is then called with no
        // callback and the same -1.
        if(userID==-1) {
            NewsUtils.initialise(this, null, -1);
        }

        // A "newsIntent" extra opens NewsHomeActivity straight away; a failure to start it is only
        // printed.
        boolean newsIntent = getIntent().getBooleanExtra("newsIntent", false);
        if(newsIntent) {
            try {
                startActivity(new Intent(this, NewsHomeActivity.class));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        adReceiver = new AdDisplayReceiver();
        // Registered on every normal create; onDestroy removes it so the receiver does not outlive
        // the activity.
        activity.registerReceiver(adReceiver, new IntentFilter("DISPLAY_AD_INTENT"));

        ModelLoader.initHandModelInterpreter(this, false);

        loadQuotes();

        initFirebaseTopics();
        ChatConstants.initMapEn();

        NewsUtils.initQueue(prefs, activity);

        // Created here rather than in setViewPager, so it must exist before setupBottomNavigation
        // wires the feed tab.
        newsFragment = NewsItemsFragment.newInstance(1, "for_you", 0);
        // The header buttons below look up views from activity_home, which setContentView loaded
        // earlier.
        setupBottomNavigation();
        setupSettingsButton();
        setupPremiumButton();
        setupBookmarksButton();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // Unregistering throws if the receiver was never registered, so any failure is swallowed.
        if (adReceiver != null) {
            try { unregisterReceiver(adReceiver); }catch (Exception ignored){}
        }

        super.onDestroy();
    }

    /**
     * Copies the article's id, url, publisher, image, title and tags into the intent so the
     * content screen needs no lookup, then records a "view" tag for the article.
     */
    @Override
    public void onListFragmentInteraction(NewsItem item)
    {
        Intent intent = new Intent(getApplicationContext(), NewsContentActivity.class);
        intent.putExtra("articleID", item.id);
        intent.putExtra("url", item.articleUrl);
        intent.putExtra("publisher", item.publisher);
        intent.putExtra("imageUrl", item.imageUrl);
        intent.putExtra("title", item.title);
        intent.putStringArrayListExtra("tags", item.tags);

        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);

        try {
            // Tagging runs after the new screen is launched, so a tagging failure cannot block
            // opening the article; the extra false argument is passed to the exception handler as
            // it stands.
            TaggingUtils.addTag(prefs, item.id, item.tags, "view", getApplicationContext());
        }catch (Exception e){
            ExceptionHandler.handleException(e, getApplication(), false);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings menu item is consumed here with no action taken.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        homeActivity.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        homeActivity.activityResumed();
        // When the language was changed elsewhere, the locale is re-applied, prefs reloaded, the
        // flag cleared so this runs once, and the activity recreated to load resources in the new
        // language.
        if (LocaleHelper.updateNeeded == true) {
            LocaleHelper.onCreate(this);
            prefs = getSharedPreferences("Mydata", MODE_PRIVATE);
            LocaleHelper.updateNeeded = false;
            recreate();
            setViewPager();
            try {
                ((Application)getApplication()).getLayerManager().initialize();
            } catch (Exception e) {
                ExceptionHandler.handleException(e, getApplication());
                e.printStackTrace();
            }

        } else {
            // With no language change pending, the application context is still passed through
            // LocaleHelper.updateContext on each resume.
            LocaleHelper.updateContext(getApplicationContext());
        }
    }

    /**
     * Offers a chooser whose base intent is a message/rfc822 share, plus extra per-app entries
     * built from every app that handles a text/plain ACTION_SEND and whose package name matches
     * one of the listed substrings.
     */
    public void onShareClick(){
        Resources resources =  getResources();
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(resources.getString(R.string.share_email_native)) );
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_email_subject));
        shareIntent.setType("message/rfc822");
        // Checking whether message-oriented sharing apps are installed:

        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(shareIntent, resources.getString(R.string.share_chooser_text));
        // Apps are found with a text/plain query even though the base intent uses message/rfc822,
        // so the list covers more apps than the base type alone would.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // An email app does not get its own entry; instead the base share intent is pinned to
            // that package, so the chooser's default target becomes that app.
            if(packageName.contains("android.email")) {
                shareIntent.setPackage(packageName);
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "AppSharedViaEmail");
            }
            else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms")|| packageName.contains("android.gm")|| packageName.contains("whatsapp")) {
                Intent Intent = new Intent();
                Intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                Intent.setAction(Intent.ACTION_SEND);
                Intent.setType("text/plain");

                if (packageName.contains("twitter")) {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "AppSharedViaTwitter");

                    Intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_twitter));

                } else if (packageName.contains("facebook")) {

                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "AppSharedViaFb");

                    Intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_twitter));

                } else if (packageName.contains("mms")) {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "AppSharedViaEmail");
                    Intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_sms));

                } else if (packageName.contains("android.gm")) {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "AppSharedViaGmail");
                    Intent.putExtra(Intent.EXTRA_TEXT, android.text.Html.fromHtml(resources.getString(R.string.share_twitter)));
                    Intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_email_subject));
                    Intent.setType("message/rfc822");

                }
                else if(packageName.contains("whatsapp")) {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "AppSharedViaWhatsapp");
                    Intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_twitter));

                }
                // LabeledIntent keeps each app's own label and icon in the chooser list.
                intentList.add(new LabeledIntent(Intent, packageName, ri.loadLabel(packageManager), ri.icon));
            }
        }
        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[intentList.size()]);
        // EXTRA_INITIAL_INTENTS places the tailored entries in the chooser ahead of the targets
        // that match the base intent.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Marks the prompt as shown, opens the star dialog and installs the button listeners; a
     * submitted rating then opens a second dialog chosen by star count, and most paths end by
     * saving the time and exiting the process.
     */
    public void rateUsPrompt()
    {
        try {
            // The flag is set before the dialog is shown, so the prompt counts as shown even if
            // showing it fails.
            prefsEditor.putBoolean("hasRateUsBeenShown",true);
            prefsEditor.apply();
            rateUsDialog.show();
            new GAEventTracker().trackGAEvent((Application)activity.getApplication(), "ClickEvent", "RateUsPromptShown");
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler.handleException(e,getApplication());

        }
        // Declining the rating ends the app just like a second back press, because the prompt
        // replaced the first-press toast.
        notSubmitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                    prefsEditor.commit();
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsNotSubmitRating");
                    finish();
                    System.exit(0);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        submitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsSubmitRating",String.valueOf(ratingBar.getRating()));
                    // getRating returns a float, compared exactly: 5 goes to the store prompt, 1
                    // or 2 to the feedback prompt, 3 or 4 to the share prompt; 0 or any fractional
                    // value matches no branch and the star dialog stays open.
                    if (ratingBar.getRating() == 5) {
                        try {
                            if (null != rateUsDialog && rateUsDialog.isShowing()) { rateUsDialog.dismiss(); }
                        }
                        catch(Exception ignored) {}
                        playStoreDialog.show();
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsPlayStorePromptShown");
                        // Listeners are attached on each submit that reaches this branch,
                        // replacing any earlier ones on the same buttons.
                        playStoreNoThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                                    prefsEditor.commit();
                                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsPlayStoreNotSubmitRating");
                                    finish();
                                    System.exit(0);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    exceptionHandler.handleException(e,getApplication());

                                }
                            }
                        });
                        playStoreSureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final String app_package_name = getPackageName();
                                try {
                                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsPlayStoreSubmitRating");
                                    // Tries the store app's scheme first; if no activity handles
                                    // it, ActivityNotFoundException leads to the web address
                                    // below.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
                                    try {
                                        if (null != playStoreDialog && playStoreDialog.isShowing()) {
                                            playStoreDialog.dismiss();
                                        }
                                    }
                                    catch(Exception ignored){}
                                    prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                                    prefsEditor.commit();
                                    finish();
                                    System.exit(0);
                                } catch (ActivityNotFoundException e) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
                                        try {
                                            if (null != playStoreDialog && playStoreDialog.isShowing()) {
                                                playStoreDialog.dismiss();
                                            }
                                        }
                                        catch (Exception ignored) {}
                                        prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                                        prefsEditor.commit();
                                        finish();
                                        System.exit(0);
                                    } catch (Exception ef) {
                                        ef.printStackTrace();
                                        exceptionHandler.handleException(ef, getApplication());
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    exceptionHandler.handleException(e,getApplication());

                                }
                            }
                        });
                    }else if (ratingBar.getRating() == 1 || ratingBar.getRating() == 2) {
                        try {
                            rateUsDialog.dismiss();
                        }
                        catch(Exception ignored) {}
                        feedbackPromptDialog.show();
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsFeedbackPromptShown");
                        feedbackNoThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                                    prefsEditor.commit();
                                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsNotGiveFeedback");
                                    finish();
                                    System.exit(0);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    exceptionHandler.handleException(e,getApplication());
                                }
                            }
                        });
                        // Agreeing dismisses the prompt and opens the feedback email; unlike the
                        // other choices this path does not exit the app.
                        feedbackSureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    feedbackPromptDialog.dismiss();
                                }
                                catch(Exception ignored) {}
                                try {
                                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsGiveFeedback");
                                    sendFeedbackEmail();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    exceptionHandler.handleException(e,getApplication());
                                }
                            }
                        });
                    } else if (ratingBar.getRating() == 3 || ratingBar.getRating() == 4) {
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsSharePromptShown");
                        try {
                            rateUsDialog.dismiss();
                        }
                        catch(Exception ignored) {}
                        shareDialog.show();
                        shareNoThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    prefsEditor.putString("LastRecordedTime", dateFormat.format(new Date()));
                                    prefsEditor.commit();
                                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateUsNotShare");
                                    finish();
                                    System.exit(0);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    exceptionHandler.handleException(e,getApplicationContext());
                                }
                            }
                        });
                        // Agreeing dismisses the prompt and opens the share chooser without
                        // exiting the app.
                        shareSureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    shareDialog.dismiss();
                                }
                                catch(Exception ignored) {}

                                try {
                                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "RateShare");
                                    onShareClick();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    exceptionHandler.handleException(e,getApplication());
                                }
                            }
                        });
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    exceptionHandler.handleException(e,getApplication());
                }
            }

        });

    }

    /**
     * Shows a service-specific rating dialog when the launching intent carries "KundliReviewFlag"
     * or, if not, "matchMakingReviewFlag"; ratings of 3 or more just thank the user, while 1 or 2
     * open a text box whose content is written to Firebase under the stored order.
     */
    public void setKundliRating() {
        feedbackDialog.setContentView(kundliFeedbackView);
        final TextView ratingBarTextView = (TextView)rateUsView.findViewById(R.id.ratingBarText);
        // These are the same views as notSubmitRatingButton and submitRatingButton, so whichever
        // of this method or rateUsPrompt sets listeners last decides what they do.
        Button dialogrejectbutton=(Button)rateUsView.findViewById(R.id.notsubmitrating);
        Button dialogsurebutton=(Button)rateUsView.findViewById(R.id.submitrating);
        final EditText feedbackEditText=(EditText)kundliFeedbackView.findViewById(R.id.feedbackKundli);
        final Button kundliSubmitFeedback=(Button)kundliFeedbackView.findViewById(R.id.submitfeedback);
        final RatingBar starRatingBar = (RatingBar) rateUsView.findViewById(R.id.ratingbar);
        TextView presentTextView=(TextView)kundliFeedbackView.findViewById(R.id.problemBarText);
        // The flags are checked in order, so when both extras are true only the first flow runs.
        if(getIntent().getBooleanExtra("KundliReviewFlag", false)){
            ratingBarTextView.setText(getResources().getString(R.string.PleaseRateUsOnKundli));
            rateUsDialog.show();
            dialogrejectbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateUsDialog.dismiss();
                }
            });
            dialogsurebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A zero rating means nothing was chosen; the dialog stays open with a
                    // reminder.
                    if (starRatingBar.getRating() == 0) {
                        Toast.makeText(activity, getResources().getString(R.string.PleaseSelectARating), Toast.LENGTH_LONG).show();
                    } else if (starRatingBar.getRating() >= 3)
                    {
                        Toast.makeText(activity, getResources().getString(R.string.ThanksForRating), Toast.LENGTH_LONG).show();
                        rateUsDialog.dismiss();
                    } else {
                        rateUsDialog.dismiss();
                        feedbackDialog.show();
                        kundliSubmitFeedback.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    feedbackDialog.dismiss();
                                    // The order key comes from the last known transaction saved in
                                    // preferences, so the feedback is attached to that order's
                                    // node.
                                    String user = prefs.getString("userKey", "");
                                    String orderId = prefs.getString("LastKnownTxnKey", "");
                                    // If the text is null a fixed placeholder string is stored
                                    // instead of failing.
                                    FirebaseDatabase.getInstance().getReference("users/"+user+"/orders/"+orderId+"/feedback").setValue(feedbackEditText.getText()!=null?feedbackEditText.getText().toString():"unable to fetch text");
                                    Toast.makeText(activity, getResources().getString(R.string.feedbackgiven), Toast.LENGTH_LONG).show();
                                }catch (Resources.NotFoundException e){
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e,getApplication());
                                }
                            }
                        });
                    }
                }
            });
        }
        else if(getIntent().getBooleanExtra("matchMakingReviewFlag", false)){
            ratingBarTextView.setText(getResources().getString(R.string.PleaseRateUsOnMatchMaking));
            rateUsDialog.show();
            // The match-making flow reuses the same feedback view and only changes its explanatory
            // text.
            presentTextView.setText(activity.getResources().getString(R.string.matchMakingProblem));
            dialogrejectbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateUsDialog.dismiss();
                }
            });
            dialogsurebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (starRatingBar.getRating() == 0) {
                        Toast.makeText(activity, getResources().getString(R.string.PleaseSelectARating), Toast.LENGTH_LONG).show();
                    } else if (starRatingBar.getRating() >= 3)
                    {
                        Toast.makeText(activity, getResources().getString(R.string.ThanksForRating), Toast.LENGTH_LONG).show();
                        rateUsDialog.dismiss();
                    } else {
                        rateUsDialog.dismiss();
                        feedbackDialog.show();
                        kundliSubmitFeedback.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    feedbackDialog.dismiss();
                                    String user = prefs.getString("userKey", "");
                                    // Match-making feedback is stored under a separate matchMaking
                                    // branch with its own order key.
                                    String orderId = prefs.getString("LastKnownMatchMakingOrderId", "");
                                    FirebaseDatabase.getInstance().getReference("users/"+user+"/orders/matchMaking/"+orderId+"/feedback").setValue(feedbackEditText.getText()!=null?feedbackEditText.getText().toString():"unable to fetch text");
                                    Toast.makeText(activity, getResources().getString(R.string.feedbackgiven), Toast.LENGTH_LONG).show();
                                }catch (Resources.NotFoundException e){
                                    new ExceptionHandler();
                                    ExceptionHandler.handleException(e,getApplication());
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Creates fresh tab fragments; onResume's language branch calls it too, so later tab switches
     * use the new instances.
     */
    public void setViewPager()
    {
        homeFragment = new homeActivityFragment();
        tarotFragment = new TarotFragment();
        cameraFragment = new cameraFragment();
        bookmarksFragment = BookmarkItemsFragment.newInstance(1, 1);

        new horoscopeFragment();
    }

    /**
     * Increments the stored visit count and resets the per-session ad counter; for example a
     * stored visitNumber of 3 becomes 4, and since commit() writes synchronously the metric
     * reports 4.
     */
    public void setVisitNumber() {
        // Setting the visit number
        prefsEditor.putInt("visitNumber", prefs.getInt("visitNumber", 0) + 1);
        prefsEditor.putInt("numAdsShowninThisSession",0);
        prefsEditor.commit();

        new GAEventTracker().trackGAMetric((Application) activity.getApplication(), "User", "VisitNumber", (float) prefs.getInt("visitNumber", 0), 1);
    }

    /**
     * The flag is written as soon as the service is started, before any download result is known,
     * so later launches never start the service again.
     */
    private void downloadModelIfNeeded() {
        try {
            if (!prefs.getBoolean("MODEL_DOWNLOADED", false)) {
                startService(new Intent(Intent.ACTION_SYNC, null, this, ModelDownloadService.class));
                prefsEditor.putBoolean("MODEL_DOWNLOADED", true).apply();
            }
        } catch(Exception e) {
            ExceptionHandler.handleException(e, getApplicationContext());
            e.printStackTrace();
        }
    }

    /**
     * Initialises Firebase first, then subscribes to the two general topics.
     */
    private void initFirebaseTopics() {
        FirebaseUtils.initFirebase(getApplicationContext());
        FirebaseUtils.subscribetoTopic("generalLangNews",getApplicationContext());
        FirebaseUtils.subscribetoTopic("general",getApplicationContext());
    }

    /**
     * Records how the app was opened; the daily-content extra is checked before the quotes extra,
     * so it wins when both are set.
     */
    private void trackEntryPoint() {
        boolean is_daily_content = getIntent().getBooleanExtra("dailyContent", false);
        boolean quotesNotificationIntent = getIntent().getBooleanExtra("quotesNotif", false);

        if(is_daily_content) {
            new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "Session", "EntryPoint", "DailyContentIcon");
            Intent i = new Intent(this, DailyContentActivity.class);
            startActivity(i);
        } else if(quotesNotificationIntent) {
            new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "Session", "EntryPoint", "QuotesNotification");
            Intent i = new Intent(this, QuotesActivity.class);
            startActivity(i);
        }
        else
            new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "Session", "EntryPoint", "Normal");
    }

    /**
     * Stores the manager in the static field used by setupPremiumButton's click handler; onCreate
     * runs this before any button is set up.
     */
    private void initBilling() {
        billingManager = new BillingManager(prefs, (Application) this.getApplication());
        billingManager.initialiseBilling(this, null);
    }

    /**
     * Loads the English quotes on a background thread whatever the app language is, so the main
     * thread is not held up.
     */
    private void loadQuotes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                   QuotesUtils.getQuotes(getApplicationContext(), "en");

                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getApplication());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Loads the tag container and then fetches and activates remote values on one background
     * thread; errors are reported rather than thrown, so startup continues with whatever values
     * are in place.
     */
    private void loadRemoteConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //fetch google tag manager container
                    abSetter.loadGTMContainer();

                    //fetch and activate remote config params
                    abSetter.fetchAndActivate(activity);

                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getApplication());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Wires the bookmarks button to replace the container with the bookmarks list, then hides the
     * button once the stored bookmark list is found to be empty.
     */
    private void setupBookmarksButton() {
        final View button = findViewById(R.id.bookmarks_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Uses commit() rather than commitNow(), so the swap happens on a later
                    // main-thread pass, and currentFragment is left unchanged.
                    transaction.replace(R.id.container_home, bookmarksFragment);
                    transaction.commit();
                    ((TextView) findViewById(R.id.navLabel)).setText(getText(R.string.category_bookmarks));

                    bookmarksShown = true;
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, getApplication());
                    e.printStackTrace();
                }

            }
        });


        //check if bookmarks exists
        try {
            // The lookup is asynchronous; the continuation runs on the UI thread executor because
            // it changes view visibility.
            UserDataHelper.fetchBookmarkedNewsItem(userID, getApplicationContext()).continueWith(new Continuation<List<NewsItem>, Object>() {
                @Override
                public Object then(Task<List<NewsItem>> task) throws Exception {
                    // A null or empty result hides the button for this session; a non-empty one
                    // leaves it visible.
                    if(task.getResult() == null || task.getResult().size() == 0)
                        button.setVisibility(View.GONE);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        } catch (Exception e) {
            ExceptionHandler.handleException(e, getApplication());
            e.printStackTrace();
        }
    }

    /**
     * Picks one of four menus from two checks, shows the home tab, then maps menu item ids to the
     * tab fragments.
     */
    private void setupBottomNavigation() {
        BottomNavigationView mBottomNavigation = findViewById(R.id.bottom_navigation);
        boolean do_show_news_tab = LocaleHelper.newsList.contains(LocaleHelper.language);
        // The palmistry tab needs a listed language, API level 25 or higher and a listed country
        // code; all three must hold.
        boolean do_show_palmistry_tab = Arrays.asList(new String[]{"en", "ru", "hi", "te", "ta", "ml", "kn"}).contains(LocaleHelper.language) && Build.VERSION.SDK_INT>24
                && Arrays.asList(new String[]{"in", "pk", "bd", "us", "ru", "ca", "np", "eg", "za", "ae", "sa", "qa", "sg", "kw", "id", "bt", "vn", "my", "th", "ua", "ph", "ja"}).contains(LocaleHelper.getCountry(getApplicationContext()));
        if(!do_show_news_tab || !do_show_palmistry_tab) {
            mBottomNavigation.getMenu().clear();
        }

        if(!do_show_news_tab || !do_show_palmistry_tab) {
            mBottomNavigation.getMenu().clear();
        }

        // Menu choice: neither tab gives menu_1, palmistry only gives menu_3, news only gives
        // menu_2, both give the full menu.
        if(!do_show_news_tab && !do_show_palmistry_tab) {
            mBottomNavigation.inflateMenu(R.menu.bottom_navigation_menu_1);
        } else if(!do_show_news_tab) {
            mBottomNavigation.inflateMenu(R.menu.bottom_navigation_menu_3);
        } else if(!do_show_palmistry_tab) {
            mBottomNavigation.inflateMenu(R.menu.bottom_navigation_menu_2);
        } else {
            mBottomNavigation.inflateMenu(R.menu.bottom_navigation_menu);
        }

        switchFragment(homeFragment, FRAGMENT.HOME, getResources().getString(R.string.home));

        mBottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.page_feed:
                        switchFragment(newsFragment, FRAGMENT.FEED, getResources().getString(R.string.feed));
                        break;

                    case R.id.page_tarot:
                        switchFragment(tarotFragment, FRAGMENT.TAROT, getResources().getString(R.string.tarot));
                        break;

                    case R.id.page_palmistry:
                        switchFragment(cameraFragment, FRAGMENT.PALMISTRY, getResources().getString(R.string.palmistry_tab));
                        break;

                    // Any item id not listed above, including the home item, goes back to the home
                    // tab.
                    default:
                        switchFragment(homeFragment, FRAGMENT.HOME, getResources().getString(R.string.home));
                }
                return true;
            }
        });
    }

    /**
     * Replaces the container with the given fragment, sets the header label and records the tab;
     * an error anywhere is reported and leaves the previous tab recorded.
     */
    private void switchFragment(Fragment fragment, FRAGMENT tag, String label) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if(currentFragment != null) {
                // A move to a later tab slides in from the right and an earlier or same tab from
                // the left; for example HOME (0) to FEED (4) uses enter_from_right.
                if (currentFragment.ordinal() < tag.ordinal()) {
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                } else {
                    transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
            transaction.replace(R.id.container_home, fragment);
            // commitNow() applies the swap right away, so the label and currentFragment are
            // updated only after the new fragment is in place.
            transaction.commitNow();
            TextView navLabel = (TextView)findViewById(R.id.navLabel);
            try {
                // Capitalises only the first letter, so "HOME" becomes "Home"; an empty label
                // makes substring throw, and the label is then used unchanged.
                label = label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase();
            } catch (Exception ignored) {}
            navLabel.setText(label);
            currentFragment = tag;

        } catch (Exception e) {
            ExceptionHandler.handleException(e, getApplication());
            e.printStackTrace();
        }
    }

    /**
     * Hides the premium button if the user is already premium when the screen is built; otherwise
     * a click starts the subscription purchase.
     */
    private void setupPremiumButton() {
        final View premiumButton = findViewById(R.id.premium_button);
        if(BillingManager.premiumUpgraded) {
            premiumButton.setVisibility(View.GONE);
        } else {
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is checked again on click because a purchase made after setup can
                    // change it; a premium user then only gets a toast.
                    if(!BillingManager.premiumUpgraded) {
                        billingManager.launchPremiumSubscriptionPay(activity, "PremiumClickSolo");
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "NavClickEvent", "PremiumClickSolo");

                    } else
                        Toast.makeText(activity, activity.getResources().getString(R.string.already_premium), Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    /**
     * Asks for a crossfade instead of a rotation animation on API 18 and above; any exception or
     * error is swallowed so window tweaks can never stop startup.
     */
    private void setupWindow() {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if(Build.VERSION.SDK_INT >= 18)
                layoutParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            window.setAttributes(layoutParams);
        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    private void setupSettingsButton() {
        final View settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        });
    }

    /**
     * Opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen; returns true when
     * finish succeeds, telling onCreate to stop.
     */
    private boolean redirectToMain() {
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        try {
            finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getApplication());
            return false;
        }
    }

    /**
     * Opens a plain-text email draft in one specific mail app, prefilled with the device id, model
     * and manufacturer, SDK level and country code so support can identify the device.
     */
    private void sendFeedbackEmail(){
        try{
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL + " ," + manufacturer;
            int versionCode = Build.VERSION.SDK_INT;
            // Despite the variable name, this holds the country code from LocaleHelper, not the
            // language.
            String lang=LocaleHelper.getCountry(this);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_TASK opens the mail app in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            // Pinning the package means startActivity throws if that app is not installed; the
            // catch below reports it instead of crashing.
            intent.setPackage("com.google.android.gm");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Customer Feedback");
            String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            intent.putExtra(Intent.EXTRA_TEXT, android_id + "\n" + model + "\n" + versionCode + "\n" + lang + "    " + "\n\n");
            new GAEventTracker().trackGAEvent((Application) getApplication(), "ClickEvent", "Feedback");
            startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, this);
        }
    }
}
