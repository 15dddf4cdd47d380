/*
 * Shows the palm reading for one palm line, chosen by the "lineType" argument, as text, a hand
 * image and sharing, save and navigation buttons. onCreateView wires the buttons first. It then
 * either shows a reading already held in cachedReading, or starts a thread that measures the
 * detected line and hand photo, builds the text, stores it in the "Mydata" preferences under the
 * lineType key and posts it to the UI. The hand image is loaded in the same call, and onCreateView
 * waits up to 550 ms for the reading thread. Several fields are shared across these paths:
 * fullText (set by showLineText, read by expand/collapse and screenshot sharing), cachedReading
 * (written by the thread and onViewStateRestored), handBitmap and premiumLocked.
 */
package com.belbera.astroguru;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.detection.ImageDetectionService;
import com.belbera.astroguru.detection.impl.Line;
import com.belbera.astroguru.detection.impl.Point;
import com.belbera.astroguru.detection.utils.BitmapUtils;
import com.belbera.astroguru.detection.utils.LineUtils;
import com.belbera.astroguru.detection.utils.LineUtils.LineType;
import com.belbera.astroguru.utils.PermissionUtils;
import com.news.UserDataHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ResultsViewFragment extends Fragment {
    /**
     * True while the whole reading is shown. Each click on the more/less text flips it, and the
     * view collapses back to the short form on the next click.
     */
    private boolean expanded;
    /**
     * Name of the hand photo inside the files directory. It is read by loadHandBitmap and
     * loadHandImage and defaults to "hand.jpg" when the argument is absent.
     */
    private String handFileName;
    private View rootView;
    /**
     * Complete reading text, written only by showLineText. Expand, collapse and the screenshot
     * share all split or reformat it, so it must be set before those run.
     */
    private String fullText;
    private ImageButton twitterButton;
    private ImageButton whatsappButton;
    private ImageButton facebookButton;
    private ImageButton instaButton;
    /**
     * One of "HEAD_LINE", "HEART_LINE", "LIFE_LINE" or "FATE_LINE" (the strings the switch below
     * maps). It also serves as the preference key of the cached reading and as the bitmap cache
     * key.
     */
    private String lineType;
    private FragmentActivity activity;
    SharedPreferences prefs;
    /**
     * Share URL taken from the arguments; it is used only when asking the host activity for its
     * URL throws.
     */
    private String shareUrl;
    /**
     * True when a stored reading is displayed. This hides the save button and makes line, bitmap
     * and text lookups use saved data.
     */
    private boolean isSavedResult;
    /**
     * Reading text produced by the background thread or restored from preferences. When it is
     * non-null, the general share includes it, and loadHandImage tries the bitmap cache first.
     */
    private String cachedReading;
    /**
     * Request code matched in onRequestPermissionsResult to resume the screenshot share after the
     * user answers.
     */
    private int permissionRequestCode = 113;
    private Bitmap handBitmap;
    private View premiumButton;
    /**
     * Set at the end of onCreateView for life and fate lines. The reading thread posts its
     * visibility changes with runOnUiThread, and these run only after onCreateView has returned on
     * the UI thread, so they see the final value and keep the text hidden while locked.
     */
    private boolean premiumLocked;
    private ImageButton generalShareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // lineType is required: the equals checks and the string switch below throw if the
        // argument is missing.
        lineType = args.getString("lineType");
        activity = getActivity();
        prefs = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        if (args.containsKey("isSavedResult")) {
            isSavedResult = getArguments().getBoolean("isSavedResult");
        } else {
            isSavedResult = false;
        }
        if (args.containsKey("handFile")) {
            handFileName = args.getString("handFile");
        } else {
            handFileName = "hand.jpg";

        }
        // May be null; fetchShareUrl uses it only as a fallback.
        shareUrl = args.getString("shareUrl");

        rootView = inflater.inflate(R.layout.results_view, container, false);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.resultsView);

        // Posting defers the scroll until the view has been laid out, so fullScroll(FOCUS_UP) has
        // content to scroll and the page opens at its top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
        final TextView resultsText = (TextView) rootView.findViewById(R.id.results_text);
        final TextView moreText = (TextView) rootView.findViewById(R.id.more_text);
        resultsText.setTypeface(typeface);
        final TextView resultsTextShare = (TextView) rootView.findViewById(R.id.results_text_share);
        final TextView resultsTitleShare = (TextView) rootView.findViewById(R.id.results_text_title_share);
        resultsTextShare.setTypeface(typeface);

        moreText.setTypeface(typeface);
        resultsTitleShare.setTypeface(typeface);
        initViews(rootView);
        premiumButton = rootView.findViewById(R.id.premium_button_results);

        // Starts the subscription purchase. If it throws, billingUnavailable is set, and the
        // premium check at the end of onCreateView then stops locking life and fate readings.
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    homeActivity.billingManager.launchPremiumSubscriptionPay(activity, "PalmResults");
                } catch (Exception e) {
                    BillingManager.billingUnavailable = true;
                    e.printStackTrace();
                }
                new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "NoPremiumClickEvent", "PalmResults");


            }
        });
        // Initial toggle for the more/less text, which also records tracking events. The reading
        // thread replaces it with a listener that only toggles.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (expanded) {
                        expanded = false;
                        new parseTracker().trackParseEvent(activity, "ClickEvent", "ViewLessText", lineType);
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "ViewLessText", lineType);
                        // Collapsed text is the first line plus the third split entry. For
                        // example, "A\n\nB\n\nC" splits into [A, "", B, "", C], giving "A\n\nB". A
                        // text with two or fewer entries keeps only its first line.
                        String[] splitString = fullText.split("\\r?\\n");
                        String updatedResults = splitString[0] + (splitString.length > (2) ? "\n\n" + splitString[2] : "");
                        try {
                            // Animating maxLines to 12 shrinks the view smoothly. Animation errors
                            // are swallowed so the text still changes.
                            ObjectAnimator.ofInt(resultsText, "maxLines", 12).setDuration(250).start();
                        } catch (Exception e) {

                        }
                        resultsText.setText(updatedResults);
                        moreText.setText(R.string.view_more);

                    } else {
                        // Tracking sits in its own try so a tracker failure cannot stop the
                        // expansion that follows.
                        try {
                            new parseTracker().trackParseEvent(activity, "ClickEvent", "ViewMoreText", lineType);
                            new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "ViewMoreText", lineType);
                        } catch (Exception e) {

                        }
                        expanded = true;
                        resultsText.setText(fullText);
                        try {
                            ObjectAnimator.ofInt(resultsText, "maxLines", 100).setDuration(250).start();
                        } catch (Exception e) {

                        }
                        moreText.setText(R.string.view_less);
                    }
                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(new Exception("OnClickException", e), getContext());
                    e.printStackTrace();
                }
            }
        });

        twitterButton = (ImageButton) rootView.findViewById(R.id.twitter_share);
        whatsappButton = (ImageButton) rootView.findViewById(R.id.whatsapp_share);
        facebookButton = (ImageButton) rootView.findViewById(R.id.facebook_share);
        instaButton = (ImageButton) rootView.findViewById(R.id.insta_share);
        generalShareButton = (ImageButton) rootView.findViewById(R.id.general_share);
        generalShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    new parseTracker().trackParseEvent(activity, "ClickEvent", "HandGeneralShare", lineType);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "HandGeneralShare", lineType);
                    String finalShareUrl = fetchShareUrl();
                    // Shares the reading text together with the URL once a reading exists;
                    // otherwise it shares the URL alone.
                    if (cachedReading != null) {
                        ShareUtils.shareUrl(finalShareUrl, cachedReading, view, activity, null, false);

                    } else {
                        ShareUtils.shareUrl(finalShareUrl, view, activity, null, false);

                    }

                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }


            }
        });
        instaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both storage permissions must be held before the screenshot is written to
                // external storage. Otherwise they are requested, and the flow resumes in
                // onRequestPermissionsResult.
                if (PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils
                        .checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareScreenshotToInstagram(rootView);
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                }

            }
        });
        // Registers the share buttons without text. showLineText calls this again with the
        // reading, replacing these listeners.
        setShareListeners(twitterButton, whatsappButton, facebookButton, null);

        Button saveButton = (Button) rootView.findViewById(R.id.save_button);

        // Saved readings cannot be saved again, so the button is removed.
        if (isSavedResult) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SharedPreferences readingPrefs = activity.getSharedPreferences(
                                "Mydata", Context.MODE_PRIVATE);
                        // Copies the four temporary readings ("…LineTmp") to the "…SavedResult"
                        // keys. The reading thread reads these keys back through getLineName(...)
                        // + "SavedResult" when isSavedResult is true. This commit happens even if
                        // the file copies below fail.
                        String headLine = readingPrefs.getString("headLineTmp", null);
                        String heartLine = readingPrefs.getString("heartLineTmp", null);
                        String lifeLine = readingPrefs.getString("lifeLineTmp", null);
                        String fateLine = readingPrefs.getString("fateLineTmp", null);
                        SharedPreferences.Editor editor = readingPrefs.edit();
                        editor.putString("headSavedResult", headLine);
                        editor.putString("heartSavedResult", heartLine);
                        editor.putString("lifeSavedResult", lifeLine);
                        editor.putString("fateSavedResult", fateLine);
                        editor.commit();
                        new parseTracker().trackParseEvent(activity, "ClickEvent",
                                "SaveButtonAfterpic");
                        new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent",
                                "SaveButtonAfterpic");
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        String date = sdf.format(new Date());
                        // Uses FileUtils' directory when it has one, otherwise the activity's
                        // private files directory; loadHandBitmap picks its directory the same
                        // way.
                        File destination = FileUtils.getFilesDir() != null ? FileUtils.getFilesDir() : activity.getFilesDir();
                        // The "current_" files hold the detected data for each line and are the
                        // sources copied into new "saved_" temporary files.
                        File head = new File(destination, "current_" + LineType.HEAD_LINE.name());
                        File heart = new File(destination, "current_" + LineType.HEART_LINE.name());
                        File fate = new File(destination, "current_" + LineType.FATE_LINE.name());
                        File life = new File(destination, "current_" + LineType.LIFE_LINE.name());

                        File newHead = FileUtils.createTemporaryFile("saved_", LineType.HEAD_LINE.name(),
                                activity, false);
                        File newHeart = FileUtils.createTemporaryFile("saved_", LineType.HEART_LINE.name(),
                                activity, false);
                        File newFate = FileUtils.createTemporaryFile("saved_", LineType.FATE_LINE.name(),
                                activity, false);
                        File newLife = FileUtils.createTemporaryFile("saved_", LineType.LIFE_LINE.name(),
                                activity, false);


                        // Each copy runs only if every earlier one succeeded, so filesOps ends
                        // false at the first failure. In that case the metadata below is skipped
                        // and the failure message is shown.
                        boolean filesOps = BitmapUtils.copyFile(head, newHead, activity);

                        if (filesOps) {
                            filesOps = BitmapUtils.copyFile(heart, newHeart, activity);
                        }

                        if (filesOps) {
                            filesOps = BitmapUtils.copyFile(fate, newFate, activity);
                        }

                        if (filesOps) {
                            filesOps = BitmapUtils.copyFile(life, newLife, activity);

                        }
                        if (filesOps) {
                            // The hand photo is kept as "originalHandImg" next to the saved line
                            // files.
                            filesOps = BitmapUtils.copyFile(new File(destination, "hand.jpg"),
                                    new File(destination, "originalHandImg"), activity);
                        }
                        if (filesOps) {
                            SharedPreferences prefs = activity.getSharedPreferences("Mydata",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putString("savedImage", date);
                            // The cast assumes the host is a ResultsViewActivity. Any other host
                            // throws, and the outer catch then reports the error without showing a
                            // toast.
                            float scaleRatioX = ((ResultsViewActivity) activity).getScaleRatioX();
                            float scaleRatioY = ((ResultsViewActivity) activity).getScaleRatioY();
                            editor2.putFloat("scaleRatioX", scaleRatioX);
                            editor2.putFloat("scaleRatioY", scaleRatioY);
                            String shareUrl = prefs.getString("shareUrl", "");
                            editor2.putString("shareUrl", shareUrl);
                            // A null array or one with fewer than four entries is replaced by
                            // all-true flags, so exactly four flags are stored in that case.
                            boolean[] lines = ImageDetectionService.getLines();
                            // encodeLines joins the flags with dots, so {true, false, true, true}
                            // is stored as "true.false.true.true"; newSaveFormat marks this
                            // layout.
                            if (lines == null || lines.length < 4) {
                                lines = new boolean[]{true, true, true, true};
                            }
                            //storing encoded lines;
                            editor2.putString("lines", encodeLines(lines));
                            editor2.putBoolean("newSaveFormat", true);
                            editor2.commit();
                        }
                        // These reads use the fragment's prefs field, which is the same "Mydata"
                        // file. The local prefs above is scoped to the if block.
                        long userID = prefs.getLong("userID", -1);
                        String authType = prefs.getString("authType", null);
                        String palmUserName = prefs.getString("palmistryUserName", "");
                        String userName = prefs.getString("userName", "");
                        String displayName = prefs.getString("displayName", "");
                        // Profile sync requires a user ID other than -1, a non-empty authType, and
                        // a palm user name equal, ignoring case, to either the user name or the
                        // display name. It runs whether or not the file copies succeeded.
                        if (userID != -1 && !TextUtils.isEmpty(authType)
                                && (userName.equalsIgnoreCase(palmUserName) || displayName.equalsIgnoreCase(palmUserName))) {
                            UserDataHelper.updateProfilePalmistry(headLine,
                                    heartLine, lifeLine, userID, getContext());
                        }
                        try {
                            // The message depends only on the result of the file copies.
                            Toast.makeText(
                                    activity,
                                    filesOps ? activity.getResources().getString(
                                            R.string.ReadingSaved)
                                            : activity.getResources().getString(
                                            R.string.SaveFailed), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ExceptionHandler();
                            ExceptionHandler.handleException(e, activity);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionHandler();
                        ExceptionHandler.handleException(e, activity);
                    }
                }
            });
        }

        TextView next = (TextView) rootView.findViewById(R.id.next_line_button);
        TextView back = (TextView) rootView.findViewById(R.id.prev_line_button);
        next.setTypeface(typeface);
        back.setTypeface(typeface);
        // Flags for which lines were detected. A null result is treated as all four present.
        boolean[] lines = ImageDetectionService.getLines();
        if (lines == null) {
            lines = new boolean[]{true, true, true, true};
        }
        // The next button shows the "view again" text on LIFE_LINE, on HEART_LINE when flags 2 and
        // 3 are both false, and on FATE_LINE when flag 2 is false.
        if (lineType.equals("LIFE_LINE") ||
                (lineType.equals("HEART_LINE") && (!lines[2] && !lines[3])) ||
                (lineType.equals("FATE_LINE") && !lines[2])) {
            next.setText(activity.getResources().
                    getString(R.string.view_again));
        }

        // HEAD_LINE has no previous line, so back is disabled and dimmed.
        if (lineType.equals("HEAD_LINE")) {
            back.setEnabled(false);
            back.setAlpha(0.7f);
        }
        // Next is hidden when the other three flags for the current line are all false. Each
        // branch leaves out one index: head 0, heart 1, fate 2, life 3.
        if ((lineType.equals("HEAD_LINE") && (!lines[1] && !lines[2] && !lines[3])) ||
                (lineType.equals("HEART_LINE") && (!lines[0] && !lines[2] & !lines[3])) ||
                (lineType.equals("LIFE_LINE") && (!lines[0] && !lines[1] && !lines[2])) ||
                (lineType.equals("FATE_LINE") && (!lines[0] && !lines[1] && !lines[3]))) {
            next.setVisibility(View.GONE);
        }
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tab switching is handled by whatever receives this broadcast. The current
                    // lineType is sent so the receiver knows which tab to move from.
                    Intent intent = new Intent("android.intent.action.SWITCH_TAB");
                    intent.putExtra("lineType", lineType);
                    new parseTracker().trackParseEvent(activity, "ClickEvent", "NextLine", lineType);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "NextLine", lineType);
                    activity.sendBroadcast(intent);
                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent("android.intent.action.SWITCH_BCK_TAB");
                    intent.putExtra("lineType", lineType);
                    new parseTracker().trackParseEvent(activity, "ClickEvent", "PrevLine", lineType);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "PrevLine", lineType);
                    activity.sendBroadcast(intent);
                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }

            }
        });
        // An unmatched string leaves currentLine null, and that null is passed on to
        // FileUtils.getLine and loadHandImage.
        LineType currentLine = null;
        switch (lineType) {
            case "HEAD_LINE":
                currentLine = LineType.HEAD_LINE;
                break;
            case "HEART_LINE":
                currentLine = LineType.HEART_LINE;
                break;
            case "LIFE_LINE":
                currentLine = LineType.LIFE_LINE;
                break;
            case "FATE_LINE":
                currentLine = LineType.FATE_LINE;
                break;
        }

        final LineType selectedLine = currentLine;

        // Background work that measures the line and builds the reading. UI changes go through
        // runOnUiThread, and the result is cached in preferences.
        Runnable run = new Runnable() {
            @Override
            public void run() {

                resultsText.setTypeface(typeface);
                resultsTextShare.setTypeface(typeface);

                // Hides the text while the reading is computed, unless the premium lock already
                // hides it.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!premiumLocked) {
                                resultsText.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
                System.currentTimeMillis();
                // Reads the detected line for the selected type, from saved or current data
                // according to isSavedResult.
                Line line = FileUtils.getLine(selectedLine, activity, isSavedResult);
                Bitmap bitmap = loadHandBitmap(line);
                // When the hand photo cannot be decoded, the thread ends here. No reading is built
                // or cached, and the visibility restore below does not run.
                if (bitmap == null) {
                    return;
                }

                System.currentTimeMillis();

                List<Point> sorted;
                int lengthX = LineUtils.getLengthAlongX(line);
                int lengthY = LineUtils.getLengthAlongY(line);
                // Life and fate lines are ordered along Y; head and heart lines along X.
                if (selectedLine == LineType.LIFE_LINE || selectedLine == LineType.FATE_LINE) {
                    sorted = LineUtils.sortAlongY(line);
                } else {
                    sorted = LineUtils.sortAlongX(line);
                }
                // Reference point at 50% of the width and 52% of the height. A 1000×2000 bitmap
                // gives (500, 1040).
                Point startPoint = new Point((int) (0.5 * bitmap.getWidth()), (int) (0.52 * bitmap.getHeight()));
                // The sorted points are cut into thirds for the three gradients. With 10 points
                // the ranges are [0,3), [3,6) and [6,10).
                double gradStart = LineUtils.getGradient(sorted.subList(0, sorted.size() / 3));
                double gradMid = LineUtils.getGradient(sorted.subList(sorted.size() / 3, (sorted.size() * 2) / 3));
                double gradEnd = LineUtils.getGradient(sorted.subList((sorted.size() * 2) / 3, sorted.size()));
                double brightness = LineUtils.getBrightness(line);
                float value = (float) brightness;
                int minY = 0;
                // minY is the Y of the point 5% into the sorted list; with 40 points that is index
                // 2. An empty line falls back to the reference point's Y.
                if (sorted.size() > 0) {
                    minY = sorted.get(sorted.size() / 20).getY();
                } else {
                    minY = startPoint.getY();
                }
                // Average brightness is measured from the reference point over a fifth of the
                // bitmap's width and height.
                float avgBrightness = BitmapUtils.getAverageBrightness(
                        bitmap, startPoint, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
                SharedPreferences prefs = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String savedResult = null;
                // In saved mode the stored text for this line is passed on as prevResult. An empty
                // string is treated the same as missing.
                if (isSavedResult) {
                    savedResult = prefs.getString(LineContentUtils.getLineName(selectedLine).concat("SavedResult") , null);
                    if(null!= savedResult && savedResult.length()==0){
                        savedResult = null;
                    }
                }
                String palmistryUserName = ResultsViewFragment.this.prefs.getString("palmistryUserName", "");
                // buildLineContent also posts the text to the screen. Its return value is kept for
                // sharing and caching.
                cachedReading = buildLineContent(resultsText, selectedLine, lengthX, lengthY, startPoint, minY, gradStart, gradMid, gradEnd, value, avgBrightness, palmistryUserName, savedResult);


                // Cached under the lineType key, which onViewStateRestored reads back.
                if (cachedReading != null) {
                    editor.putString(lineType, cachedReading);
                    editor.commit();
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!premiumLocked) {
                                    resultsText.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                new ExceptionHandler();
                                ExceptionHandler.handleException(e, activity);
                            }
                        }
                    });
                }
                // Replaces the initial more/less listener with one that toggles the same way but
                // records no tracking events.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!expanded) {

                                expanded = true;
                                resultsText.setText(fullText);
                                try {
                                    ObjectAnimator.ofInt(resultsText, "maxLines", 100).setDuration(250).start();
                                } catch (Exception e) {

                                }
                                moreText.setText(R.string.view_less);

                            } else {
                                expanded = false;
                                String[] splitString = fullText.split("\\r?\\n");
                                String updatedResults = splitString[0] + (splitString.length > (2) ? "\n\n" + splitString[2] : "");
                                try {
                                    ObjectAnimator.ofInt(resultsText, "maxLines", 12).setDuration(250).start();
                                } catch (Exception e) {

                                }
                                resultsText.setText(updatedResults);

                                moreText.setText(R.string.view_more);
                            }
                        } catch (Exception e) {
                            new ExceptionHandler();
                            ExceptionHandler.handleException(e, getContext());
                            e.printStackTrace();
                        }
                    }
                };
                moreText.setOnClickListener(listener);
            }
        };
        Thread thread = new Thread(run);
        // With a cached reading, no analysis is done and the text is shown at once. The thread is
        // created but never started, so the join below is skipped.
        if (cachedReading == null || cachedReading.length() == 0) {
            thread.start();
        } else {
            if (resultsText != null) {
                showLineText(cachedReading, resultsText);
            }

        }
        // On API 19 and below the hand image loads inline. Otherwise it loads on a thread that is
        // joined at once, so onCreateView waits for the image either way.
        if (Build.VERSION.SDK_INT <= 19) {
            loadHandImage(currentLine, rootView);
        } else {
            Thread handImageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadHandImage(selectedLine, rootView);
                }
            });
            handImageThread.start();
            try {
                handImageThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                new ExceptionHandler();
                ExceptionHandler.handleException(e, activity, false);
            }
        }
        // Waits up to 550 ms for the reading. A slower thread keeps running and posts its text
        // when done.
        try {
            if (thread.isAlive()) {
                thread.join(550);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only life and fate readings can be locked. The lock needs the first-launch marker (not
        // -1), no premium upgrade, and billing not marked unavailable.
        if (lineType.equals(LineType.LIFE_LINE.name()) ||
                lineType.equals(LineType.FATE_LINE.name())) {
            long freePeriodStart = prefs.getLong("APP_FIRST_LAUNCH_AFTER_SEPT_19", -1);

            if (freePeriodStart != -1 && !BillingManager.premiumUpgraded && !BillingManager.billingUnavailable) {
                premiumButton.setVisibility(View.VISIBLE);
                resultsText.setVisibility(View.GONE);
                moreText.setVisibility(View.GONE);
                premiumLocked = true;
            } else {
                premiumLocked = false;
            }

        } else {
            premiumLocked = false;
        }
        return rootView;
    }

    /**
     * Prefers the host activity's current share URL. The argument value is returned only when the
     * cast or call throws; a null from the activity is returned as is.
     */
    private String fetchShareUrl() {
        String shareUrl = this.shareUrl;
        try {
            shareUrl = ((ResultsViewActivity) activity).getShareUrl();
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        return shareUrl;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result, the write permission in request order, decides whether the
        // screenshot share goes ahead.
        if (requestCode == permissionRequestCode && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareScreenshotToInstagram(rootView);
                }
            });

        } else if (requestCode == permissionRequestCode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getResources()
                            .getString(R.string.shareScreenPermission), Toast.LENGTH_LONG).show();

                }
            });
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Loads the reading cached in preferences for this lineType. This runs after onCreateView, so
     * it affects later share clicks and any later onCreateView on this instance, not the view just
     * built.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        try {
            SharedPreferences prefs = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
            String reading = prefs.getString(lineType, null);
            if (reading != null && reading.length() > 0) {
                cachedReading = reading;

            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
    }

    /**
     * Fills a hidden share layout with the hand image and the reading, renders it to a PNG on
     * external storage, and sends it through a content URI to a single target package.
     */
    private void shareScreenshotToInstagram(View rootView) {
        try {

            final View contentView = rootView.findViewById(R.id.content_view_share);
            contentView.setVisibility(View.VISIBLE);
            ImageView resultsImg = (ImageView) rootView.findViewById(R.id.handResultsViewShare);
            resultsImg.setImageBitmap(handBitmap);
            final TextView resultsText = (TextView) rootView.findViewById(R.id.results_text_share);
            TextView resultsTextTitleShare = (TextView) rootView.findViewById(R.id.results_text_title_share);

            String resultsTitle = getResources().getString(R.string.app_name);
            resultsTitle = resultsTitle.concat(" ").concat(getResources().getString(R.string.title_activity_palmistry_report));
            resultsTextTitleShare.setText(resultsTitle);
            // Double line breaks are collapsed, so "A\n\nB" appears as "A\nB" in the image. A null
            // fullText throws here and is reported by the outer catch.
            resultsText.setText(fullText.replaceAll("\n\n", "\n"));


            // Hopping through another thread puts the capture in a later UI-thread message, after
            // the click that made the layout visible has finished.
            Thread shareThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap screenImg = BitmapUtils.loadBitmapFromView(contentView, contentView.getWidth(), contentView.getHeight());
                                // The image always goes to the same file name in a "Screenshots"
                                // folder, replacing the previous share.
                                String extr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
                                File mkFolder = new File(extr);
                                if (!mkFolder.exists()) {
                                    mkFolder.mkdirs();
                                }
                                File mfile = new File(extr, "palmReadingShare" + ".png");
                                // A write failure is only printed; the share still goes ahead with
                                // whatever file is at that path.
                                try {
                                    FileOutputStream fout = new FileOutputStream(mfile);
                                    screenImg.compress(Bitmap.CompressFormat.PNG, 100, fout);
                                    fout.flush();
                                    fout.close();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                final Intent emailIntent1 = new Intent();
                                // The authority is the application package name plus ".provider",
                                // which must match a FileProvider declared for the app.
                                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext()
                                        .getPackageName() + ".provider", mfile);
                                emailIntent1.setAction(Intent.ACTION_SEND);
                                emailIntent1.setType("image/png");
                                emailIntent1.setPackage("com.instagram.android");
                                emailIntent1.putExtra(Intent.EXTRA_SUBJECT, "");
                                emailIntent1.putExtra(android.content.Intent.EXTRA_TEXT, getResources()
                                        .getString(R.string.share_whatsapp));
                                emailIntent1.putExtra(Intent.EXTRA_STREAM, uri);
                                emailIntent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                boolean isInstalled = ShareUtils.isPackageInstalled(emailIntent1.getPackage(), getContext());
                                // When the target package is missing, the user is told instead of
                                // being shown a chooser.
                                if (!isInstalled) {
                                    ShareUtils.appNotInstalled(false, getContext());
                                } else {
                                    try {
                                        startActivity(Intent.createChooser(emailIntent1,
                                                "Share Image"));
                                        new GAEventTracker().trackGAEvent((Application) getActivity().getApplication(), "Palm Reading Share");
                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // The share layout is hidden again once the intent has been
                                // handled.
                                contentView.setVisibility(View.GONE);
                            } catch (Exception e) {
                                ExceptionHandler.handleException(e, getActivity());
                            }
                        }
                    });
                }
            });
            shareThread.start();


        } catch (Exception e) {
            ExceptionHandler.handleException(e, getContext());
        }
    }

    /**
     * The enum parameter selects the line to draw, while the string field this.lineType is the
     * cache key.
     */
    private void loadHandImage(final LineType lineType, final View rootView) {
        try {
            // The cached bitmap is looked up only when a reading already exists. Otherwise
            // handBitmap keeps any value from an earlier view of this fragment.
            if (cachedReading != null) {
                handBitmap = BitmapUtils.getBitmap(this.lineType, activity, false, true);
            }


        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        // With no bitmap, one is built from the hand file using fixed factors and the activity's
        // scale ratios. The result is then saved to the cache under the same key.
        if (handBitmap == null) {
            float scaleRatioX = ((ResultsViewActivity) activity).getScaleRatioX();
            float scaleRatioY = ((ResultsViewActivity) activity).getScaleRatioY();
            handBitmap = BitmapUtils.setBitmap(activity, handFileName, lineType, 0.12f, 0.33f, .177f, scaleRatioX, scaleRatioY, false, isSavedResult);
            BitmapUtils.saveBitmapToCache(handBitmap, this.lineType, activity, true);
        }
        try {
            ImageView resultsImg = (ImageView) rootView.findViewById(R.id.handResultsView);
            resultsImg.setImageBitmap(handBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
    }

    /**
     * Called twice: first with null text, so buttons share only the URL, then from showLineText
     * with the reading. Each call replaces the three listeners.
     */
    private void setShareListeners(ImageButton twitterButton, ImageButton whatsappButton,
                                   ImageButton facebookButton, final String tweetText) {
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    new parseTracker().trackParseEvent(activity, "ClickEvent", "HandTwitterShare", lineType);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "HandTwitterShare", lineType);
                    String finalShareUrl = fetchShareUrl();
                    if (tweetText == null) {
                        ShareUtils.shareUrl(finalShareUrl, v, activity, "twitter", false);

                    } else {
                        ShareUtils.shareUrl(finalShareUrl, tweetText, v, activity, "twitter", false);

                    }

                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }

            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new parseTracker().trackParseEvent(activity, "ClickEvent", "HandWhatsappShare", lineType);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "HandWhatsappShare", lineType);
                    String finalShareUrl = fetchShareUrl();
                    if (tweetText == null) {
                        ShareUtils.shareUrl(finalShareUrl, v, activity, "whatsapp", false);

                    } else {
                        ShareUtils.shareUrl(finalShareUrl, tweetText, v, activity, "whatsapp", false);

                    }

                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new parseTracker().trackParseEvent(activity, "ClickEvent", "HandFacebookShare", lineType);
                    new GAEventTracker().trackGAEvent((Application) activity.getApplication(), "ClickEvent", "HandFacebookShare", lineType);
                    String finalShareUrl = fetchShareUrl();
                    if (tweetText != null) {
                        ShareUtils.shareUrl(finalShareUrl, tweetText, v, activity, "facebook", false);

                    } else {
                        ShareUtils.shareUrl(finalShareUrl, v, activity, "facebook", false);

                    }

                } catch (Exception e) {
                    new ExceptionHandler();
                    ExceptionHandler.handleException(e, getContext());
                    e.printStackTrace();
                }
            }
        });
    }

    private String buildLineContent(final TextView textView, final LineType lineType, final int lengthX, final int lengthY, Point startPoint, int minY, double gradStart, double gradMid, double gradEnd, float brightness, float avgBrightness,String palmistryUserName,String prevResult) {
        // Logs the measurements used for the reading. Start gradient is printed raw; the mid and
        // end gradients are printed as arctangents.
        System.out.println("LineType:" + lineType + " Length X: " + lengthX + " lengthY: " + lengthY +
                " gradStart: " + gradStart + " gradMid: " + Math.atan(gradMid) + " gradEnd: " + Math.atan(gradEnd) + "\n" +
                "brightness: " + brightness + " avgBrightness: " + avgBrightness + " minY: " + minY);
        String lineContent = null;
        // The fate line uses vertical length, minY, the reference point and all three gradients.
        // The other lines use both lengths and one weighted gradient.
        if (lineType == LineType.FATE_LINE) {
            lineContent = LineContentUtils.getFateLineContent(getContext(), lengthY, minY, startPoint, gradStart, gradMid, gradEnd, brightness, avgBrightness,palmistryUserName,prevResult);
        } else {
            // The end third counts four times. Gradients 0.3, 0.6 and 0.9 give (0.3 + 0.6 + 3.6) /
            // 6 = 0.75.
            double gradAvg = (gradStart + gradMid + (4 * gradEnd)) / 6;
            lineContent = LineContentUtils.getLineContent(getContext(), lineType, lengthX, lengthY, gradAvg, brightness, avgBrightness,palmistryUserName,prevResult);
        }
        // Text is posted only while the activity is alive, but it is returned either way so the
        // caller can cache it.
        if (activity != null && !activity.isFinishing()) {
            final String finalLineContent = lineContent;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLineText(finalLineContent, textView);
                }
            });
        }
        return lineContent;
    }

    private void showLineText(String lineContent, TextView textView) {
        try {
            // fullText must be set here because expand, collapse and the screenshot share all read
            // it.
            fullText = lineContent;
            // Short content is the first line plus the third split entry, the same as the
            // collapsed form in the more/less listeners.
            String[] splitString = lineContent.split("\\r?\\n");
            String shortContent = lineContent != null ? splitString[0] +
                    (splitString.length > (2) ? "\n\n" + splitString[2] : "") : null;
            // The share buttons now send a fixed heading followed by the short reading.
            setShareListeners(twitterButton, whatsappButton, facebookButton, "My AstroGuru Palm Reading!\n".concat(shortContent));
            textView.setText(shortContent);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
    }

    /**
     * Joins the flags with dots and no leading separator. An empty array gives "", and each flag
     * is written as "true" or "false".
     */
    private String encodeLines(boolean[] lines) {
        String linesString = "";
        try {
            for (boolean line : lines) {
                if (linesString.length() == 0) {
                    linesString += (line);
                } else {
                    linesString += "." + (line);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
        }
        return linesString;
    }

    private void initViews(View rootView) {

    }

    /**
     * Decodes the hand photo from the files directory. inScaled is false, so pixel size is
     * unchanged by screen density. Returns null when the file is missing or cannot be decoded.
     */
    private Bitmap loadHandBitmap(Line line) {
        File destination = FileUtils.getFilesDir() != null ? FileUtils.getFilesDir() : activity.getFilesDir();
        File fileName = new File(destination, handFileName);
        Bitmap handImg;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        try {
            FileInputStream in = new FileInputStream(fileName.getAbsolutePath());
            handImg = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, activity);
            handImg = null;
        }
        if (handImg == null) {
            return null;
        }
        // Without a detected line the image is returned unrotated.
        if (line == null) {
            return handImg;
        }
        Matrix matrix = new Matrix();
        // A 90-degree rotation swaps the dimensions: a 3000×4000 image becomes 4000×3000, which
        // the reference point and brightness sampling then use.
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(handImg, 0, 0, handImg.getWidth(),
                handImg.getHeight(), matrix, false);
        return rotatedBitmap;
    }
}
