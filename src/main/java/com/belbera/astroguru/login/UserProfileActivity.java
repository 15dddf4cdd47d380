/*
 * Shows a user's profile: name, photo, zodiac sign, the three best-matching signs, six sign
 * qualities, saved palm-line readings and liked articles. Profile data comes either from a
 * deep-link Uri carrying user_id, which triggers a server request, or from intent extras, with a
 * follow-up request when no line results were passed. Liked articles are fetched separately
 * through NewsFetchContinuation and its runnables, which read the package-visible fields below.
 * populateProfile posts its view work to the UI thread, so network callbacks can call it. onResume
 * can rerun the whole load after a settings change.
 */
package com.belbera.astroguru.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.CircularTextView;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.LineContentUtils;
import com.belbera.astroguru.QualitiesAdapter;
import com.belbera.astroguru.R;
import com.belbera.astroguru.SettingsActivity;
import com.belbera.astroguru.ShareUtils;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.detection.utils.LineUtils;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.http.HttpTasksExecutor;
import com.belbera.astroguru.http.JSONResult;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QualityUtils;
import com.belbera.astroguru.utils.QuotesUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.news.NewsContentActivity;
import com.news.NewsItem;
import com.news.RemoteImageView;
import com.news.UserDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    /**
     * ShowAdapterRunnable and HideListRunnable read this field and set its adapter and visibility
     * from the UI thread.
     */
    RecyclerView likedArticlesList;
    /**
     * The private "Mydata" preferences; onResume reads the current user's saved profile values
     * from here, and LikedArticlesAdapter receives this object.
     */
    SharedPreferences preferences;
    /**
     * A self-reference set in onCreate; the helper classes in this package reach runOnUiThread
     * through it, as in activity.activity.
     */
    UserProfileActivity activity;
    /**
     * Shown in onCreate and hidden by HideLoadingRunnable when the liked-articles fetch completes;
     * a reload from onResume does not show it again.
     */
    ResourceImageView loadingView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        preferences.edit();
        // Must be set before loadUserProfile runs, since populateProfile and the fetch callbacks
        // call activity.runOnUiThread and read preferences through this activity.
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        likedArticlesList = findViewById(R.id.likedArticlesContainer);
        likedArticlesList.setNestedScrollingEnabled(false);

        loadingView = findViewById(R.id.profile_loading);
        loadingView.loadResourceImage();
        loadingView.setVisibility(View.VISIBLE);

        // Fills all profile views, starts the liked-articles fetch and sets the button listeners;
        // onResume may call it again.
        loadUserProfile();
    }


    /**
     * Opens NewsContentActivity for the given item; each extra comes straight from the matching
     * item field.
     */
    public void onListInteraction(NewsItem item) {
        Intent intent = new Intent(getApplicationContext(), NewsContentActivity.class);
        intent.putExtra("articleID", item.id);
        intent.putExtra("url", item.articleUrl);
        intent.putExtra("publisher", item.publisher);
        intent.putExtra("imageUrl",item.imageUrl );
        intent.putExtra("title", item.title);
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        // The static flag is cleared before the reload, so one settings change triggers at most
        // one refresh even when the branch below is skipped.
        if(LocaleHelper.userProfileSettingsUpdateNeeded) {
            LocaleHelper.userProfileSettingsUpdateNeeded = false;
            // The check passes when the extra is missing or false; the edit-profile button sets
            // newLaunch to false, so returning from settings passes it.
            if (!getIntent().hasExtra("newLaunch") || !getIntent().getBooleanExtra("newLaunch", false)){

                // Saved values overwrite the display name, zodiac, date of birth and country
                // extras so the extras branch shows the edited profile; line-result extras are
                // left as they were. With a data Uri present, loadUserProfile ignores these extras
                // and refetches from the server.
                String displayName = preferences.getString("displayName", "");
                preferences.getString("userPhotoUrl", "");
                String zodiac = preferences.getString("Zodiac", "Libra");
                String dateOfBirth = preferences.getString("DateOfBirth", "01/01/1990");
                String country = homeActivity.country;
                getIntent().putExtra("displayName", displayName );

                getIntent().putExtra("zodiac", zodiac );

                getIntent().putExtra("dateOfBirth", dateOfBirth );

                getIntent().putExtra("country", country );
                // Reruns the full load: views are refilled, liked articles are fetched again,
                // listeners are replaced and the screen is tracked again.
                loadUserProfile();
            }

        }
        super.onResume();
    }



    /**
     * Picks the data source by the intent's data Uri. With a Uri the profile comes only from the
     * server, and missing line results hide the palmistry section. Without one, extras fill the
     * views at once and the server is asked for line results only when none were passed. Both
     * paths then fetch liked articles and set up the share and edit buttons with the same userID.
     */
    private void loadUserProfile() {
        Intent intent = getIntent();
        long userID;

        boolean isCurrentUser = getIntent()
                .getBooleanExtra("isCurrentUser", false);
        Uri queryUri = intent.getData();

        if (queryUri != null) {

            // A missing or non-numeric user_id parameter makes Long.valueOf throw
            // NumberFormatException here, before any request is sent.
            userID = Long.valueOf(queryUri.getQueryParameter("user_id"));


            HttpTasksExecutor.executeAsyncTask("https://www.newsapp.example" + "/astroguru/user/profile?"+"user_id="+String.valueOf(userID), JSONResult.ResultType.OBJECT, getApplicationContext(), HttpTasksExecutor.Method.GET, null, false)
                    .continueWith(new Continuation<JSONResult, Object>() {
                        @Override
                        public Object then(Task<JSONResult> task) {
                            // A failed task, a null result and a result without a JSON object are
                            // handled alike: each is logged through ExceptionHandler with the task
                            // error as cause, which is null when the task itself succeeded, and a
                            // toast is posted to the UI thread.
                            if(task.getError() != null || task.getResult() == null || task.getResult().jsonObject == null) {
                                ExceptionHandler.handleException(new Exception("UserDataFetchException", task.getError()), getApplication());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failed to fetch user data", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {
                                JSONObject jsonObject = task.getResult().jsonObject;
                                try {
                                    // These five keys are required; if any is missing, getString
                                    // throws JSONException and populateProfile is skipped
                                    // entirely.
                                    String zodiac = jsonObject.getString("zodiac");
                                    String dateOfBirth = jsonObject.getString("dateOfBirth");
                                    String country = jsonObject.getString("country");
                                    String displayName = jsonObject.getString("profileName");
                                    String userPhotoUrl = jsonObject.getString("profileImageUrl");
                                    String headLineResult = null, heartLineResult = null, lifeLineResult = null;
                                    // Line results are optional: the has and isNull checks leave a
                                    // missing or JSON-null value as a Java null, which
                                    // showLineResults counts as no result.
                                    if (jsonObject.has("head_line_result") && !jsonObject.isNull("head_line_result"))
                                        headLineResult = jsonObject.getString("head_line_result");
                                    if (jsonObject.has("heart_line_result") && !jsonObject.isNull("heart_line_result"))
                                        heartLineResult = jsonObject.getString("heart_line_result");
                                    if (jsonObject.has("life_line_result") && !jsonObject.isNull("life_line_result"))
                                        lifeLineResult = jsonObject.getString("life_line_result");


                                    // showNoResultView is false, so a profile with fewer than two
                                    // line results hides the whole palmistry section instead of
                                    // showing the placeholder.
                                    populateProfile(displayName, userPhotoUrl, zodiac, headLineResult, heartLineResult, lifeLineResult, false);


                                } catch (JSONException e) {
                                    ExceptionHandler.handleException(e, getApplication());
                                    e.printStackTrace();
                                }
                            }
                            return null;

                        }
                    });

        } else {
            // Without the userID extra the id is -1, and that value goes into the line-result
            // request, the liked-articles fetch and the share link.
            userID = getIntent().getLongExtra("userID", -1);
            String zodiac = intent.getStringExtra("zodiac");
            String headLineResult = intent.getStringExtra("headLine");
            String heartLineResult = intent.getStringExtra("heartLine");
            String lifeLineResult = intent.getStringExtra("lifeLine");
            String country = intent.getStringExtra("country");
            String dateOfBirth = intent.getStringExtra("dateOfBirth");

            final String displayName = intent.getStringExtra("displayName");
            final String userPhotoUrl = intent.getStringExtra("userPhotoUrl");

            // The views are filled at once from the extras; with showNoResultView true, fewer than
            // two results show the no-saved-result placeholder.
            populateProfile(displayName, userPhotoUrl, zodiac, headLineResult, heartLineResult, lifeLineResult, true);
            // Refetches only when no line result was passed at all; one or two passed results are
            // kept as they are.
            if(headLineResult == null && heartLineResult == null && lifeLineResult == null){
                final long finalUserID = userID;
                // onSuccess runs the callback only when the request succeeded; on failure nothing
                // runs and the views keep what the extras gave them.
                HttpTasksExecutor.executeAsyncTask("https://www.newsapp.example" + "/astroguru/user/profile?"+"user_id="+String.valueOf(finalUserID), JSONResult.ResultType.OBJECT, getApplicationContext(), HttpTasksExecutor.Method.GET, null, false).onSuccess(new Continuation<JSONResult, Object>() {
                    @Override
                    public Object then(Task<JSONResult> task) throws Exception {
                        // If jsonObject is null, the first has call throws inside the runnable's
                        // try block, so the error is reported and the views stay unchanged.
                        final JSONObject jsonObject = task.getResult().jsonObject;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String  headLineResult = null, heartLineResult = null, lifeLineResult = null;
                                    if (jsonObject.has("head_line_result") && !jsonObject.isNull("head_line_result"))
                                        headLineResult = jsonObject.getString("head_line_result");
                                    if (jsonObject.has("heart_line_result") && !jsonObject.isNull("heart_line_result"))
                                        heartLineResult = jsonObject.getString("heart_line_result");
                                    if (jsonObject.has("life_line_result") && !jsonObject.isNull("life_line_result"))
                                        lifeLineResult = jsonObject.getString("life_line_result");

                                    // Only the line-result section is refreshed; the name, photo
                                    // and zodiac views keep the values from the extras.
                                    showLineResults(headLineResult, heartLineResult, lifeLineResult, displayName, true);
                                } catch (Exception e) {
                                    ExceptionHandler.handleException(e, getApplication());
                                    e.printStackTrace();
                                }

                            }
                        });
                        return null;
                    }
                });
            }
        }

        // Runs on both branches; NewsFetchContinuation hides the loading view and then fills or
        // hides the liked-articles list.
        fetchLikedArticles(userID, isCurrentUser);


        // Copied into a final local so the anonymous click listener can capture it.
        final long finalUserID = userID;
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String share = getResources().getString(R.string.share_user_profile);
                        // The shared text is the localized share_user_profile string, a space,
                        // then the profile link with the id appended; for example, user 42 ends
                        // the link with user_id=42.
                        final String dynamicLink = share.concat(" ").concat("http://www.horoscope-site.example/users/profile?user_id=").concat(String.valueOf(finalUserID));
                        Intent ip = ShareUtils.getShareIntent(dynamicLink, getApplicationContext());
                        if (activity != null)
                            activity.startActivity(Intent.createChooser(ip, getResources().getString(R.string.share_title_summary)));
                    }
                });
            }
        });

        View editProfile = findViewById(R.id.editProfile);
        // Only the current user can edit; for anyone else the button is made INVISIBLE, which
        // keeps its layout space.
        if(isCurrentUser) {
            editProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    if(getIntent().hasExtra("newLaunch"))
                        getIntent().putExtra("newLaunch", false);
                    startActivity(intent);
                }
            });
        } else {
            editProfile.setVisibility(View.INVISIBLE);
        }

        // Screen tracking runs after every load, including reloads from onResume; any exception it
        // throws is caught here and does not affect the screen.
        try {
            Application application = (Application) getApplication();
            ScreenTracker screenTracker = new ScreenTracker();
            screenTracker.trackScreen("UserProfileActivity",application);
        }
        catch (Exception e){

        }
    }

    /**
     * View lookups and the top-zodiac computation run on the calling thread. All view changes are
     * posted through runOnUiThread, which runs them right away when already on the UI thread, so
     * this works from onCreate and from network callbacks alike.
     */
    private void populateProfile(final String displayName, final String userPhotoUrl, final String zodiac, final String headLineResult, final String heartLineResult, final String lifeLineResult, final boolean showNoResultView) {
        final TextView nameView = findViewById(R.id.userDisplayName);
        final RemoteImageView profileImageView = findViewById(R.id.profilePicView);

        // showZodiacs reads indices 0 to 2, so this list needs at least three scored signs.
        final List<Pair<String, Integer>> zodiacs = pickTopZodiacs(zodiac, getApplicationContext());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nameView.setText(displayName);
                profileImageView.loadRemoteImage(userPhotoUrl);


                // The lowercased sign name is looked up as a string resource; an unknown sign gets
                // id 0 and an empty label instead of an exception.
                int zodiacTextId = getResources().getIdentifier(zodiac.toLowerCase(), "string", getPackageName());
                String zodiacText = zodiacTextId == 0 ? "" : getResources().getString(zodiacTextId);
                ((TextView)findViewById(R.id.zodiacText)).setText(zodiacText);

                showZodiacs(zodiacs);
                // Quality images and colors arrive asynchronously through QualityUtils; see
                // loadQualities.
                loadQualities(zodiac);

                findViewById(R.id.scanPalm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(getApplicationContext(), homeActivity.class);
                        // If homeActivity is already in the task, CLEAR_TOP closes the activities
                        // above it, this one included.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("HomeTab", 1);
                        startActivity(intent);
                    }
                });
                showLineResults(headLineResult, heartLineResult, lifeLineResult, displayName, showNoResultView);
            }
        });
    }



    /**
     * Only the call itself is guarded; errors from the fetch task reach NewsFetchContinuation
     * through continueWith, which runs on both success and failure.
     */
    private void fetchLikedArticles(long userID, boolean isCurrentUser) {
        try {
            UserDataHelper.fetchLikedNewsItem(userID, getApplicationContext())
                    .continueWith(new NewsFetchContinuation(this, isCurrentUser));
        } catch (Exception ex){
            ex.printStackTrace();
            ExceptionHandler.handleException(ex, getApplication());
        }
    }

    private void loadQualities(final String zodiac) {
        Task<QualitiesAdapter> adapterTask = QualityUtils.getQualitiesAdapter(zodiac, this);
        // Ten candidate colors; each of the six qualities takes one entry and removes it, so no
        // list entry is used twice.
        final List<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.libra));
        colors.add(getResources().getColor(R.color.pisces));
        colors.add(getResources().getColor(R.color.leo));
        colors.add(getResources().getColor(R.color.greenCircle2));
        colors.add(getResources().getColor(R.color.yellowL));
        colors.add(getResources().getColor(R.color.scorpio));
        colors.add(getResources().getColor(R.color.orangeCircle2));
        colors.add(getResources().getColor(R.color.purpleCircle2));
        colors.add(getResources().getColor(R.color.material_deep_teal_200));
        colors.add(getResources().getColor(R.color.tarot_yes_no));


        // Runs only if the adapter task succeeded; the adapter must hold at least six names and
        // image ids.
        adapterTask.onSuccess(new Continuation<QualitiesAdapter, Object>() {
            @Override
            public Object then(Task<QualitiesAdapter> task) {
                QualitiesAdapter adapter = task.getResult();
                // Each pick indexes the shrinking list by the name's hash, over sizes 10, 9, 8, 7,
                // 6 and 5. For example, a hash of 23 gives 23 % 10 = 3, the greenCircle2 entry,
                // which is then removed, so the next name chooses among nine. The same names in
                // the same order get the same colors each time.
                int colorPos = Math.abs(adapter.qualityname[0].hashCode()) % colors.size();
                int color0 = colors.get(colorPos);
                colors.remove(colorPos);

                colorPos = Math.abs(adapter.qualityname[1].hashCode()) % colors.size();
                int color1 = colors.get(colorPos);
                colors.remove(colorPos);

                colorPos = Math.abs(adapter.qualityname[2].hashCode()) % colors.size();
                int color2 = colors.get(colorPos);
                colors.remove(colorPos);

                colorPos = Math.abs(adapter.qualityname[3].hashCode()) % colors.size();
                int color3 = colors.get(colorPos);
                colors.remove(colorPos);

                colorPos = Math.abs(adapter.qualityname[4].hashCode()) % colors.size();
                int color4 = colors.get(colorPos);
                colors.remove(colorPos);

                colorPos = Math.abs(adapter.qualityname[5].hashCode()) % colors.size();
                int color5 = colors.get(colorPos);
                colors.remove(colorPos);


                // Screen slot i gets quality name i, image i and the color picked for name i.
                setQualityView((ImageView) findViewById(R.id.qualityImage0), (TextView) findViewById(R.id.qualityText0), adapter.imgid[0], adapter.qualityname[0], color0);
                setQualityView((ImageView) findViewById(R.id.qualityImage1), (TextView) findViewById(R.id.qualityText1), adapter.imgid[1], adapter.qualityname[1], color1);
                setQualityView((ImageView) findViewById(R.id.qualityImage2), (TextView) findViewById(R.id.qualityText2), adapter.imgid[2], adapter.qualityname[2], color2);
                setQualityView((ImageView) findViewById(R.id.qualityImage3), (TextView) findViewById(R.id.qualityText3), adapter.imgid[3], adapter.qualityname[3], color3);
                setQualityView((ImageView) findViewById(R.id.qualityImage4), (TextView) findViewById(R.id.qualityText4), adapter.imgid[4], adapter.qualityname[4], color4);
                setQualityView((ImageView) findViewById(R.id.qualityImage5), (TextView) findViewById(R.id.qualityText5), adapter.imgid[5], adapter.qualityname[5], color5);

                return null;
            }
        });


    }

    /**
     * Tints the drawable nid with color and shows the text uppercased in the same color. The two
     * steps have separate try blocks, so a missing drawable still lets the text be set.
     */
    private void setQualityView(ImageView imageView, TextView textView, int nid, String text, int color) {
        try {
            Drawable drawable = AppCompatResources.getDrawable(this, nid);
            // DrawableCompat.wrap lets setTint work on older platform versions as well.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
            imageView.setImageDrawable(drawable);
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            textView.setText(text.toUpperCase());
            textView.setTextColor(color);
        } catch (Exception e){
            ExceptionHandler.handleException(e, getApplicationContext());
            e.printStackTrace();
        }
    }

    /**
     * The saved-result section needs at least two of the three results. For example, head and
     * heart present with life null shows the section with only head and heart filled, while head
     * alone counts as no result. In that case showNoResultView chooses between the placeholder and
     * hiding the whole palmistry layout.
     */
    private void showLineResults(String headLineResult, String heartLineResult, String lifeLineResult, String displayName, boolean showNoResultView) {
        final View noSavedResultView = findViewById(R.id.noSavedResultView);
        if ((headLineResult != null && heartLineResult != null) || (headLineResult != null && lifeLineResult != null) || (heartLineResult != null && lifeLineResult != null)) {
            findViewById(R.id.savedResultView).setVisibility(View.VISIBLE);
            noSavedResultView.setVisibility(View.GONE);
            // Each present line is turned into text by LineContentUtils with the five numeric
            // arguments fixed at 0 and the user's name; an absent line leaves its title and text
            // views untouched.
            if (headLineResult != null) {

                String output = LineContentUtils.getLineContent(getApplicationContext(), LineUtils.LineType.HEAD_LINE, 0, 0, 0, 0, 0, displayName, headLineResult);

                setTitleAndText(findViewById(R.id.lineTitleHead), findViewById(R.id.lineTextHead), getResources().getString(R.string.head_line_text), output);
            }
            if (heartLineResult != null) {
                String output = LineContentUtils.getLineContent(getApplicationContext(), LineUtils.LineType.HEART_LINE, 0, 0, 0, 0, 0, displayName, heartLineResult);
                setTitleAndText(findViewById(R.id.lineTitleHeart), findViewById(R.id.lineTextHeart), getResources().getString(R.string.heart_line_text), output);
            }
            if (lifeLineResult != null) {
                String output = LineContentUtils.getLineContent(getApplicationContext(), LineUtils.LineType.LIFE_LINE, 0, 0, 0, 0, 0, displayName, lifeLineResult);
                setTitleAndText(findViewById(R.id.lineTitleLife), findViewById(R.id.lineTextLife), getResources().getString(R.string.life_line_text), output);
            }
        } else {
            if (showNoResultView) {
                noSavedResultView.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.userPalmistryLayout).setVisibility(View.GONE);
            }
        }
    }
    private void setTitleAndText(TextView titleView, TextView textView, String title, String text) {
        titleView.setText(title);
        textView.setText(text);
    }

    /**
     * Fills the three zodiac slots in list order; pickTopZodiacs does not sort, so slot 0 is not
     * necessarily the best match.
     */
    private void showZodiacs(List<Pair<String, Integer>> zodiacs) {
        CircularTextView circularTextViewZodiac0 = findViewById(R.id.circularTextViewZodiac0);
        ImageView zodiacImageView0 = findViewById(R.id.zodiacImageView0);
        TextView zodiacText0 = findViewById(R.id.zodiac_text0);
        setZodiacView(circularTextViewZodiac0, zodiacImageView0, zodiacText0, zodiacs.get(0));

        CircularTextView circularTextViewZodiac1 = findViewById(R.id.circularTextViewZodiac1);
        ImageView zodiacImageView1 = findViewById(R.id.zodiacImageView1);
        TextView zodiacText1 = findViewById(R.id.zodiac_text1);
        setZodiacView(circularTextViewZodiac1, zodiacImageView1, zodiacText1, zodiacs.get(1));

        CircularTextView circularTextViewZodiac2 = findViewById(R.id.circularTextViewZodiac2);
        ImageView zodiacImageView2 = findViewById(R.id.zodiacImageView2);
        TextView zodiacText2 = findViewById(R.id.zodiac_text2);
        setZodiacView(circularTextViewZodiac2, zodiacImageView2, zodiacText2, zodiacs.get(2));
    }



    /**
     * Derives every resource from the lowercased sign name: a drawable and a color of that name,
     * plus the name and name_secondary passed to setColor. The score is a percentage, so 85 gives
     * a ratio of 0.85f. Any failure, such as a missing resource, is reported and leaves the
     * remaining steps for this slot undone.
     */
    private void setZodiacView(
            CircularTextView circularTextViewZodiac,
            ImageView zodiacImageView,
            TextView zodiacTextView,
            Pair<String, Integer> zodiac
    ){
        try {
            int zodiacImageId = getResources().getIdentifier(zodiac.first.toLowerCase(), "drawable", getPackageName());
            zodiacImageView.setImageDrawable( getResources().getDrawable(zodiacImageId) );
            circularTextViewZodiac.setRatio(zodiac.second / 100.0f);
            circularTextViewZodiac.setColor(zodiac.first.toLowerCase(), zodiac.first.toLowerCase()+"_secondary", getApplicationContext());
            int zodiacColorId = getResources().getIdentifier(zodiac.first.toLowerCase(), "color", getPackageName());
            zodiacTextView.setTextColor(getResources().getColor(zodiacColorId));
            zodiacTextView.setText(zodiac.first.toUpperCase());
        } catch (Exception e){
            ExceptionHandler.handleException(e, getApplicationContext());
            e.printStackTrace();
        }

    }

    // Keeps the three zodiacs with the highest match score against the given one
    private static List<Pair<String, Integer>> pickTopZodiacs(String givenZod, Context context) {
        // A single pass over all signs keeps up to three entries plus the smallest kept score and
        // its index, so each new score is compared only against the current minimum.
        final int TOP_ZOD_COUNT = 3;
        List<Pair<String, Integer>> topZodiacs = new ArrayList<>(TOP_ZOD_COUNT);
        int smallest = -1;
        int smallestPos = 0;
        QuotesUtils.Zodiac zodiacs[] = QuotesUtils.Zodiac.values();
        for (QuotesUtils.Zodiac _zod:
                zodiacs) {
            // The score is a string resource named given_other_score, with other_given_score as
            // fallback; getIdentifier returns 0 for a missing name. If both are missing,
            // getString(0) throws NotFoundException, the miss is reported, and the sign is skipped
            // because the string stays null.
            String keyVal1 = (givenZod + "_"+_zod.getZodName()+"_score");
            String keyVal2 = (_zod.getZodName() + "_"+givenZod+"_score");
            String matchScoreStr = null;
            int resId1 = context.getResources().getIdentifier(keyVal1, "string", context.getPackageName());
            int resId2 = context.getResources().getIdentifier(keyVal2, "string", context.getPackageName());
            try {
                matchScoreStr = resId1 == 0 ? context.getResources().getString(resId2) : context.getResources().getString(resId1);
            } catch (Resources.NotFoundException e){
                ExceptionHandler.handleException(new Exception("ResourceMissing: "+keyVal1 + " : "+keyVal2 +" lang: "+LocaleHelper.language), context);
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(matchScoreStr)){
                // A score string that is not a plain integer makes parseInt throw
                // NumberFormatException out of this method.
                int matchScore = Integer.parseInt(matchScoreStr);
                // Fill phase: the first three scored signs are added in iteration order while the
                // minimum is tracked.
                if (topZodiacs.size() < TOP_ZOD_COUNT) {
                    topZodiacs.add(new Pair<>(_zod.getZodName(), matchScore));
                    // The position comes from the list size, so skipped signs do not shift it.
                    if (topZodiacs.size() == 1){
                        smallest = matchScore;
                    } else if (matchScore < smallest) {
                        smallest = matchScore;
                        smallestPos = topZodiacs.size() - 1;
                    }
                } else {
                    // Replace phase: only a score strictly greater than the minimum evicts it, so
                    // ties keep the earlier sign.
                    if (matchScore > smallest) {
                        topZodiacs.remove(smallestPos);
                        smallest = matchScore;
                        // After the removal two entries remain, and the new one will be appended
                        // at index 2, so it is the default minimum. The scan then moves the
                        // minimum to an older entry if one is lower. Example: kept 50, 70, 40 with
                        // minimum 40 at index 2; a new 90 removes 40, the scan finds 50 at index
                        // 0, and the list becomes 50, 70, 90.
                        smallestPos = 2;
                        int pos = 0;
                        for (Pair<String, Integer> zodScore : topZodiacs) {
                            if(zodScore.second < smallest) {
                                smallest = zodScore.second;
                                smallestPos = pos;
                            }
                            pos++;
                        }
                        topZodiacs.add(new Pair<>(_zod.getZodName(), matchScore));

                    }
                }

            }
        }

        // Fewer than three entries come back when fewer than three signs have a score.
        return topZodiacs;
    }


}
