/*
 * Shows one day's horoscope screen, either today's or tomorrow's depending on the host
 * DailyContentActivity, and wires up its action buttons. onCreateView inflates the layout and
 * returns it at once, while a worker thread reads the sign, name and birth date from the "Mydata"
 * preferences and looks the date up in the locally stored horoscopes. If the date is not stored,
 * the thread starts an HTTP fetch instead. The thread then posts bindDailyContent and setupButtons
 * to the UI thread, and the fetch callback may call showHoroscopeText again later. The share
 * button asks for storage permission first; once it is granted, shareScreenshot sends a PNG of the
 * content view through a chooser.
 */
package com.belbera.astroguru;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.DailyContentEntity;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;
import com.news.NewsHomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fields below are written on the worker thread started in onCreateView and then read by work
 * posted to the UI thread and by the click handlers, so they hold values only after that thread
 * has run.
 */
public class DailyContentFragment extends Fragment {

    /**
     * Host activity, captured once at inflation. The thread, the click handlers and the permission
     * callback all use it to reach the UI thread and to start activities, so it stays null if the
     * fragment was not attached when the view was inflated.
     */
    private Activity activity;
    /**
     * Copied from DailyContentActivity.isTomorrow() on the worker thread. It selects the date key
     * and the fetch date, and in bindDailyContent it changes the title and hides the tomorrow
     * button.
     */
    private boolean isTomorrow;
    /**
     * Read from "Mydata" with "" as the default. The lowercased sign is also used as a drawable
     * name and as the shortcut label, so an empty sign makes those getIdentifier lookups return 0.
     */
    private String zodiacSign;
    private String userName;
    private String dateOfBirth;
    private String todaysHoroscope;
    /**
     * Kept so that work posted later, from the thread or from the fetch continuation, can find
     * child views in the same inflated tree.
     */
    private View rootView;

    /**
     * Opened only when an activity exists at inflation. The tomorrow button checks it for null
     * before reading its gating key.
     */
    private SharedPreferences prefs;


    /**
     * Passed to requestPermissions by the share button. onRequestPermissionsResult compares
     * against it to pick out its own results; any other code goes to the superclass.
     */
    private int permissionRequestCode = 111;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_daily_content,container,false);
        activity = getActivity();
        if(activity != null) {
            prefs = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        }
        // The preference reads, the database read and the date work run off the main thread, and
        // views are touched only through runOnUiThread posts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returning here when the host is gone or finishing leaves the layout unbound and
                // the buttons without listeners.
                if(activity == null || activity.isFinishing()) return;
                isTomorrow = ((DailyContentActivity)activity).isTomorrow();
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "Mydata", Context.MODE_PRIVATE);
                zodiacSign = prefs.getString("Zodiac", "");
                userName = prefs.getString("userName","");
                dateOfBirth = prefs.getString("DateOfBirth","");
                todaysHoroscope = prefs.getString("todaysHoroscope","");
                // Stored horoscopes for this sign and the current LocaleHelper.language, keyed by
                // date string. A null result skips both the lookup and the remote fetch, which
                // leaves horoscope null and hides the text.
                JSONObject horoscopesJson = DBHelper.readHoroscopes(zodiacSign,
                        LocaleHelper.language, getContext());
                // The key is two-digit month, day and year joined by slashes, so a lookup hits
                // only when the stored keys use the same pattern. Locale.ENGLISH keeps the digits
                // from following the device locale.
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);

                String timeStamp = dateFormat.format(new Date());
                Date todayDate = new Date();
                // For tomorrow the time moves forward by 86400000 ms (24 × 60 × 60 × 1000) and the
                // key is rebuilt from the shifted date. todayDate is also what the date title
                // later shows.
                if(isTomorrow){
                    todayDate = new Date(todayDate.getTime() + 86400000L);
                    timeStamp = dateFormat.format(todayDate);
                }

                String horoscope = null;
                try{
                    if (horoscopesJson != null) {
                        if (horoscopesJson.has(timeStamp)) {
                            horoscope = horoscopesJson.getString(timeStamp);
                        }

                        else {
                            // Not cached locally: fetch the horoscope for this date from the server
                            try {
                                // The numeric parts come from Calendar, where MONTH is zero-based:
                                // the third month is sent as month=2, while day and year are sent
                                // unchanged.
                                Calendar cal = Calendar.getInstance();
                                if(isTomorrow){
                                    cal.add(Calendar.DATE, 1);
                                }
                                int day = cal.get(Calendar.DAY_OF_MONTH);
                                int month = cal.get(Calendar.MONTH);
                                int year = cal.get(Calendar.YEAR);
                                final String route = "/zodiac/fetchhoroscopesfordate?lang=" + LocaleHelper.language
                                        + "&day=" + day + "&month=" + month + "&year=" + year + "&single=true&zodiac=" + zodiacSign;
                                // The request returns a Bolts Task immediately. On this path
                                // horoscope stays null, so the first binding hides the text view
                                // and the continuation fills it in when the reply arrives.
                                Task<JSONResult> fetchHoroscopesTask = HttpTasksExecutor.executeAsyncTask(route,
                                        JSONResult.ResultType.STRING, getContext(), HttpTasksExecutor.Method.GET, null, false);

                                fetchHoroscopesTask.continueWith(new Continuation<JSONResult, Object>() {
                                    @Override
                                    public Object then(Task<JSONResult> task) throws Exception {
                                        // A faulted task is dropped without any message. A reply
                                        // is shown only if its text is longer than one character.
                                        if (!task.isFaulted()) {
                                            final JSONResult result = task.getResult();
                                            final String text = result.text;
                                            if (text != null && text.length() > 1) {
                                                if(activity == null) return null;
                                                // The text view is updated inside a UI-thread post,
                                                // because views may only be changed on that thread.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String replacedText;
                                                        try {
                                                            // The "<Zodiac>" placeholder is replaced with the
                                                            // first space-separated word of the name. If the
                                                            // name is empty, the raw text keeps the placeholder,
                                                            // whereas on the local path below an empty name
                                                            // deletes it.
                                                            if(userName != null && userName.length() > 0){
                                                                String firstName = userName.split(" ")[0];
                                                                replacedText = result.text.replaceAll("<Zodiac>",firstName);
                                                            }
                                                            else {
                                                                replacedText = result.text;
                                                            }
                                                            showHoroscopeText(replacedText,rootView);

                                                        } catch (Exception e) {
                                                            ExceptionHandler exceptionHandler = new ExceptionHandler();
                                                            exceptionHandler.handleException(e, getActivity());
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        return null;
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                ExceptionHandler exceptionHandler = new ExceptionHandler();
                                exceptionHandler.handleException(e, getActivity());
                            }
                        }
                    }
                    // The "<Zodiac>" placeholder is replaced with the user's first name
                    if (horoscope != null && userName != null) {
                        // On the local path a non-empty name is cut to its first word. An empty
                        // name stays "", so replaceAll removes the placeholder entirely.
                        String userNameFirstName = userName;
                        if (userNameFirstName != null && userNameFirstName.length() > 0) {
                            userNameFirstName = userName.split(" ")[0];
                        }
                        // replaceAll reads "<Zodiac>" as a regular expression; it contains no
                        // special characters, so it matches literally.
                        horoscope = horoscope.replaceAll("<Zodiac>", userNameFirstName);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandler exceptionHandler = new ExceptionHandler();
                    exceptionHandler.handleException(e, getActivity());
                }

                // The entity is built even when horoscope is null, from the birth date, the
                // possibly shifted date, the name and the text.
                final DailyContentEntity entity = new DailyContentEntity(dateOfBirth,todayDate,userName,horoscope);
                if(activity != null && !activity.isFinishing()) {
                    try {
                        // Final copies are needed because horoscope and todayDate are reassigned
                        // above, and an anonymous Runnable may only capture effectively final
                        // locals.
                        final String horoscopeText = horoscope;
                        final Date todayDateF = todayDate;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindDailyContent(entity,horoscopeText,todayDateF, rootView);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler exceptionHandler = new ExceptionHandler();
                        exceptionHandler.handleException(e, getActivity());
                    }
                }
                // Posted to the same UI queue after the binding post, so the buttons are wired
                // after binding runs. Unlike binding, this post is not skipped when the activity
                // is finishing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupButtons(rootView);
                    }
                });
            }
        });
        thread.start();
        return rootView;
    }

    /**
     * Draws the dailyContent view at its current width and height into a bitmap and writes it to
     * Screenshots/dailyShare.png on external storage, overwriting the file on each share. It then
     * offers the file through ACTION_SEND. Any failure outside the inner blocks goes to
     * ExceptionHandler.
     */
    private void shareScreenshot() {
        View view = rootView.findViewById(R.id.dailyContent);
        try {
            Bitmap b = BitmapUtils.loadBitmapFromView(view, view.getWidth(), view.getHeight());
            String mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Screenshots";

            File imageDirectory = new File(mPath);
            if (!imageDirectory.exists()) {
                // If writing the file fails below, the error is only printed and the share intent
                // is still built.
                imageDirectory.mkdirs();
            }
            File imageFile = new File(mPath, "dailyShare.png");
            try {
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                // Bitmap.compress ignores the quality value for PNG, because that format is
                // lossless.
                int quality = 100;
                b.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Intent share = new Intent();
            // The authority is the package name plus ".provider". It has to match a FileProvider
            // declared for the app whose paths cover this file; otherwise getUriForFile throws and
            // the outer catch handles it.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", imageFile);
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_SUBJECT, "");
            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_whatsapp));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app read access to the content URI; without it the receiver
            // could not open the image.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // The share event is tracked only after the chooser starts. An
                // ActivityNotFoundException shows a short toast instead.
                startActivity(Intent.createChooser(share, "Share Image"));
                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) getActivity().getApplication(),"Daily Content Share");
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e,getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the first result decides, and that is WRITE_EXTERNAL_STORAGE in the order
        // requested. A granted write with a denied read still shares.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareScreenshot();
                }
            });
        }
        else if(requestCode == permissionRequestCode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shareScreenPermission), Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Wires the tomorrow, quotes, share, news and shortcut buttons under root. It runs on the UI
     * thread after the worker has set zodiacSign, which the shortcut handler uses.
     */
    private void setupButtons(View root) {

        View tomorrowHoroscope = root.findViewById(R.id.dailyTomorrowButton);
        tomorrowHoroscope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The paywall applies only when the user is not premium, billing has not been
                // marked unavailable, and prefs holds the first-launch key read here with a value
                // other than the -1 default. In every other case the tomorrow screen opens.
                if ((!BillingManager.premiumUpgraded && !BillingManager.billingUnavailable)
                        && (prefs != null && prefs.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1) != -1)) {
                    try {
                        homeActivity.billingManager.launchPremiumSubscriptionPay(activity,"DailyContent");
                    } catch (Exception e) {
                        // billingUnavailable is static, so once the purchase flow throws, every
                        // later click anywhere that checks it skips the paywall and goes straight
                        // to tomorrow's screen.
                        BillingManager.billingUnavailable = true;
                        e.printStackTrace();
                    }
                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAEvent((Application) getActivity().getApplication(), "NoPremiumClickEvent", "DailyTomorrow");
                }
                else {
                    Intent intent = new Intent(activity, DailyContentActivity.class);
                    intent.putExtra("tomorrow", true);
                    // CLEAR_TOP closes any activities above an existing DailyContentActivity in
                    // the task, instead of stacking another one on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAEvent((Application) activity.getApplication(), "ClickEvent", "ViewTomorrowsHoroscope");
                    startActivity(intent);
                }
            }
        });

        View quotesButton = root.findViewById(R.id.dailyQuotesButton);
        // The saved language defaults to "en". Any other language hides the quotes layout and
        // leaves the button without a listener.
        String lang = LocaleHelper.getPersistedData(getContext(),"en");
        if(!lang.equals("en")){
            final View quotesLayout = root.findViewById(R.id.quotes_button_layout);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    quotesLayout.setVisibility(View.GONE);
                }
            });
        } else {
            quotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), QuotesActivity.class);
                    GAEventTracker gaEventTracker = new GAEventTracker();
                    gaEventTracker.trackGAEvent((Application) activity.getApplication(), "ClickEvent", "ViewQuotesButton");
                    startActivity(intent);
                }
            });
        }

        View shareButton = root.findViewById(R.id.dailyShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing starts immediately only if both storage permissions are already held.
                // Otherwise both are requested, and the result arrives in
                // onRequestPermissionsResult under permissionRequestCode.
                if (PermissionUtils.checkPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.checkPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareScreenshot();
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            }
        });

        View newsButton = root.findViewById(R.id.dailyNewsButton);
        // News opens only for these seven language codes. For any other code, news_button_layout
        // is hidden; note that it is looked up in the activity's view tree, not in root.
        List<String> newssupportedList = Arrays.asList("en", "hi", "ar", "tr", "ta", "bn", "pt");
        String savedLang = LocaleHelper.getPersistedData(getContext(),"en");
        if (newssupportedList.contains(savedLang)){
            newsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), NewsHomeActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
        {
            final View newsButtonLayout = activity.findViewById(R.id.news_button_layout);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newsButtonLayout.setVisibility(View.GONE);
                }
            });
        }

        View shortcut = root.findViewById(R.id.dailyShortcutButton);
        shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shortcut relaunches homeActivity with ACTION_MAIN, the sign as "Name" and
                // "dailyContent" set to true. Its icon is the drawable named after the lowercased
                // sign.
                Intent shortcutIntent = new Intent(getActivity(), homeActivity.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.putExtra("Name", zodiacSign);
                shortcutIntent.putExtra("dailyContent", true);
                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) activity.getApplication(), "ClickEvent", "setShortcutOnHomePage");

                int resId = getResources().getIdentifier(zodiacSign.toLowerCase(), "drawable",
                        getActivity().getPackageName());

                // On API 26 and above the launcher is asked to pin a shortcut under the fixed id
                // "DailyShortcut". A launcher that cannot pin gets a toast instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
                    if (shortcutManager.isRequestPinShortcutSupported()) {

                        ShortcutInfo pinShortcutInfo =
                                new ShortcutInfo.Builder(getContext(), "DailyShortcut")
                                        .setShortLabel(getResources().getString(R.string.app_name))
                                        .setLongLabel(zodiacSign)
                                        .setIcon(Icon.createWithResource(getContext(), resId))
                                        .setIntent(shortcutIntent)
                                        .build();
                        shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                    }
                    else{
                        Toast.makeText(getContext(),"Shortcut functionality is not supported on device.",
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // Older launchers: remove any existing shortcut before installing a new one
                    Intent removeIntent = new Intent();
                    removeIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                    removeIntent.putExtra("android.intent.extra.shortcut.NAME", zodiacSign);
                    removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                    getActivity().sendBroadcast(removeIntent);


                    // The install broadcast carries the same launch intent, the sign as label and
                    // the icon as a resource reference. A broadcast returns nothing, so the toast
                    // confirms without hearing back from the launcher.
                    Intent intent = new Intent();
                    intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                    intent.putExtra("android.intent.extra.shortcut.NAME", zodiacSign);
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                            Intent.ShortcutIconResource.fromContext(getActivity(),
                                    resId));
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    getActivity().sendBroadcast(intent);
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shortcut_added), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fills the sign image, the three score circles, the entity details, the date title and the
     * horoscope text. Any exception ends the binding at that point and goes to ExceptionHandler.
     * For example, a missing sign drawable makes getIdentifier return 0 and getDrawable throw, so
     * nothing after the image is bound.
     */
    private void bindDailyContent(DailyContentEntity entity, String todaysHoroscope, Date todayDate, View view) {
        try {
            int resId = getResources().getIdentifier(zodiacSign.toLowerCase(), "drawable",
                    getActivity().getPackageName());
            ImageView zodiacImage = (ImageView) view.findViewById(R.id.dailyZodiacImage);
            zodiacImage.setImageDrawable(getResources().getDrawable(resId));

            CircularTextView loveTextView = (CircularTextView) view.findViewById(R.id.circularTextViewLove);
            CircularTextView healthTextView = (CircularTextView) view.findViewById(R.id.circularTextViewHealth);
            CircularTextView careerTextView = (CircularTextView) view.findViewById(R.id.circularTextViewCareer);

            // The entity computes the three scores from the horoscope string. The cast to float
            // happens before dividing, so a score of 73 gives a ring ratio of 0.73 and the label
            // "73%", rather than integer division's 0.
            int health = entity.getHealthNo(todaysHoroscope);
            int career = entity.getCareerNo(todaysHoroscope);
            int love = entity.getLoveNo(todaysHoroscope);

            loveTextView.setRatio((float) love/100);
            healthTextView.setRatio((float) health/100);
            careerTextView.setRatio((float) career/100);

            loveTextView.setText(love + "%");
            careerTextView.setText(career + "%");
            healthTextView.setText(health + "%");

            bindEntityDetails(view,entity);

            // The pattern uses the default locale, so the short month name follows the device
            // language, followed by a two-digit day.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
            String currentDateandTime = sdf.format(todayDate);
            TextView todayDateText = (TextView) view.findViewById(R.id.dailyDateTitle);
            todayDateText.setText(currentDateandTime);

            // On the tomorrow screen the title changes and the tomorrow button is hidden, since
            // that content is already showing.
            if (isTomorrow) {
                TextView todayDailyText = (TextView) view.findViewById(R.id.dailyTodayTitle);
                todayDailyText.setText(getResources().getString(R.string.tomorrow_title));
                view.findViewById(R.id.dailyTomorrowButtonLayout).setVisibility(View.GONE);
            }

            showHoroscopeText(todaysHoroscope, view);
        }
        catch (Exception e){
            e.printStackTrace();
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, getContext());
        }
    }

    /**
     * Shows a non-empty text and hides the view otherwise. It is called both from binding and from
     * the fetch callback, so a late reply reveals a view that the first binding hid.
     */
    private void showHoroscopeText(String todaysHoroscope, View view) {
        TextView todaysHoroscopeText = (TextView) view.findViewById(R.id.horoscopeTextDailyView);
        if (todaysHoroscope != null && todaysHoroscope.length() > 0) {
            todaysHoroscopeText.setText(todaysHoroscope);
            todaysHoroscopeText.setVisibility(View.VISIBLE);
        }
        else {
            todaysHoroscopeText.setVisibility(View.GONE);
        }
    }

    /**
     * Each resource is found by name from the lowercased toString of an entity value: colors with
     * an "L" suffix, signs as drawables and strings, stones as drawables and strings. Any uncaught
     * failure ends the method through the outer catch.
     */
    private void bindEntityDetails(View root, DailyContentEntity entity) {

        GradientDrawable drawable;
        try {
            ((TextView)root.findViewById(R.id.luckyNo1)).setText("" + entity.luckNo1);
            ((TextView)root.findViewById(R.id.luckyNo2)).setText("" + entity.luckNo2);
            ((TextView)root.findViewById(R.id.luckyNo3)).setText("" + entity.luckNo3);
            ((TextView)root.findViewById(R.id.luckyNo4)).setText("" + entity.luckNo4);
            ((TextView)root.findViewById(R.id.luckyNo5)).setText("" + entity.luckNo5);

            View color1 = root.findViewById(R.id.dailyColor1);
            View color2 = root.findViewById(R.id.dailyColor2);

            // A missing color makes getIdentifier return 0 and getColor throw NotFoundException,
            // so the first swatch falls back to the libra color and the second to gemini.
            int resName = getResources().getIdentifier(entity.color1.toString().toLowerCase() + "L"
                    , "color", getActivity().getPackageName());
            // setColor recolors the swatch's background in place. If that background is not a
            // GradientDrawable, the cast throws and the outer catch ends the method.
            drawable = (GradientDrawable) color1.getBackground();
            try {
                drawable.setColor(getResources().getColor(resName));
            }catch (Resources.NotFoundException e1) {
                drawable.setColor(getResources().getColor(R.color.libra));
            }

            // != compares references, so the second swatch is shown only when the two values are
            // different objects; identical values hide it.
            if (entity.color1 != entity.color2) {
                resName = getResources().getIdentifier(entity.color2.toString().toLowerCase()+ "L"
                        , "color", getActivity().getPackageName());
                drawable = (GradientDrawable) color2.getBackground();
                try {
                    drawable.setColor(getResources().getColor(resName));
                }catch (Resources.NotFoundException e2) {
                    drawable.setColor(getResources().getColor(R.color.gemini));
                }
            }
            else {
                color2.setVisibility(View.GONE);
            }

            resName = getResources().getIdentifier(entity.zodiac1.toString().toLowerCase(), "drawable",getActivity().getPackageName());
            int resName2 = getResources().getIdentifier(entity.zodiac2.toString().toLowerCase(), "drawable",getActivity().getPackageName());

            ImageView compatibilityImage1 = (ImageView) root.findViewById(R.id.zodiacImageView1);
            try {
                // A missing sign drawable is reported with the sign's name and the image is left
                // as it was; binding then continues.
                compatibilityImage1.setImageDrawable(getResources().getDrawable(resName));
            } catch (Resources.NotFoundException ex) {
                ExceptionHandler.handleException(new Exception("ResourceMissingException: " + entity.zodiac1), getActivity());
                ex.printStackTrace();
            }
            ImageView compatibilityImage2 = (ImageView) root.findViewById(R.id.zodiacImageView2);
            try {
                compatibilityImage2.setImageDrawable(getResources().getDrawable(resName2));
            } catch (Resources.NotFoundException ex) {
                ExceptionHandler.handleException(new Exception("ResourceMissingException2: " + entity.zodiac2), getActivity());
                ex.printStackTrace();
            }

            TextView compatibilityText1 = (TextView) root.findViewById(R.id.daily_compatibility_text1);
            TextView compatibilityText2 = (TextView) root.findViewById(R.id.daily_compatibility_text2);
            resName = getResources().getIdentifier(entity.zodiac1.toString().toLowerCase(), "string",getActivity().getPackageName());

            // A zero id gives empty text here rather than an exception.
            compatibilityText1.setText(resName == 0 ? "" : getResources().getString(resName));
            if (entity.zodiac1 != entity.zodiac2) {
                resName = getResources().getIdentifier(entity.zodiac2.toString().toLowerCase(), "string", getActivity().getPackageName());
                compatibilityText2.setText(resName == 0 ? "" : getResources().getString(resName));
            }
            else {
                root.findViewById(R.id.zodiacLayout2).setVisibility(View.GONE);
            }

            View stoneView1 = root.findViewById(R.id.daily_stone1);
            View stoneView2 = root.findViewById(R.id.daily_stone2);

            TextView stoneName1 = (TextView) root.findViewById(R.id.dailyStoneText1);
            TextView stoneName2 = (TextView) root.findViewById(R.id.dailyStoneText2);

            resName = getResources().getIdentifier(entity.stone1.toString().toLowerCase() + "", "drawable"
                    ,getActivity().getPackageName());
            // Unlike the name lookups, a missing stone drawable throws at this point, and the
            // outer catch ends the method with the stone names and the second stone unbound.
            stoneView1.setBackgroundDrawable(getResources().getDrawable(resName));
            resName = getResources().getIdentifier(entity.stone1.toString().toLowerCase() + "", "string"
                    ,getActivity().getPackageName());
            stoneName1.setText(resName == 0 ? "" : getResources().getString(resName));

            if (entity.stone1 != entity.stone2) {
                resName = getResources().getIdentifier(entity.stone2.toString().toLowerCase() + "", "drawable"
                        ,getActivity().getPackageName());
                stoneView2.setBackgroundDrawable(getResources().getDrawable(resName));
                resName = getResources().getIdentifier(entity.stone2.toString().toLowerCase() + "", "string"
                        ,getActivity().getPackageName());
                stoneName2.setText(resName == 0 ? "" : getResources().getString(resName));
            }
            else {
                // Identical stones hide the whole second stone layout, both image and name.
                root.findViewById(R.id.dailyStone2Layout).setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, getContext());
        }

    }
}
