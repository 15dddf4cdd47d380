/*
 * Shows the daily three-card reading. The card names arrive as the intent extras card1, card2 and
 * card3, and each name is turned into an image, a reading text and a display name by TarotHelper
 * lookups on derived keys. A banner ad loads only while BillingManager.premiumUpgraded is false.
 * The share button builds one text from the names and readings already on screen and records an
 * analytics event. At the end of onCreate, today's formatted date is saved under DailyTarot in the
 * Mydata preferences.
 */
package com.belbera.astroguru.tarot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.ShareUtils;
import com.belbera.astroguru.alarms.TarotAlarm;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

public class DailyTarotResultActivity extends AppCompatActivity {
  /**
   * Holds this activity; used to open the shared preferences at the end of onCreate.
   */
  private Activity activity;
  /**
   * Runs the default back handling that onBackPressed skips, and swallows any exception it throws.
   */
  public void back() {
    try {
      super.onBackPressed();
    } catch (Exception e) {
    }
  }

  @Override
  public void onBackPressed() {
    // Does not call super, so the ad helper decides whether this screen closes.
    AdLoader.showAd(this,"DailyTarotResultActivity");
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocaleHelper.updateContext(getApplicationContext());
    activity = this;
    setContentView(R.layout.activity_daily_tarot_result);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
    getSupportActionBar().setElevation(0);
    actionBar.setDisplayHomeAsUpEnabled(true);
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
      }
    });
    // Load the ad only for users who are not premium subscribers
    try{
      // A failure while loading the ad is reported through ExceptionHandler and printed. The rest
      // of the screen is still built.
      if(!BillingManager.premiumUpgraded) {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
      }
    }
    catch(Exception e) {ExceptionHandler.handleException(e,getApplicationContext()); e.printStackTrace();}
    String card1 = getIntent().getStringExtra("card1");
    String card2 = getIntent().getStringExtra("card2");
    String card3 = getIntent().getStringExtra("card3");
    // Each missing extra falls back to a fixed card name, so this screen can still show a full
    // reading when it is opened without extras.
    card1 = (card1 == null ) ? "theworld" : card1;
    card2 = (card2 == null ) ? "stength" : card2;
    card3 = (card3 == null ) ? "thefool" : card3;
    ImageView careerImage = (ImageView) findViewById(R.id.careerImage);
    ImageView loveImage = (ImageView) findViewById(R.id.loveImage);
    ImageView fortuneImage = (ImageView) findViewById(R.id.fortuneImage);
    TextView career_text = (TextView) findViewById(R.id.careerText);
    TextView love_text = (TextView) findViewById(R.id.loveText);
    TextView fortune_text = (TextView) findViewById(R.id.fortuneText);
    Drawable careerDrawable = TarotHelper.getImageForCard(card1,getApplicationContext());
    Drawable loveDrawable = TarotHelper.getImageForCard(card2,getApplicationContext());
    Drawable fortuneDrawable = TarotHelper.getImageForCard(card3,getApplicationContext());
    // A card with no image keeps the layout's default image.
    if(careerDrawable!=null) careerImage.setImageDrawable(careerDrawable);
    if(loveDrawable!=null) loveImage.setImageDrawable(loveDrawable);
    if(fortuneDrawable!=null) fortuneImage.setImageDrawable(fortuneDrawable);
    // Keys are the card name plus a slot suffix. For example, the fallback card1 "theworld" looks
    // up "theworld_career", and card2 is looked up with "_love".
    final String careerReading  = TarotHelper.getStringForName(card1 + "_career",getApplicationContext());
    final String loveReading  = TarotHelper.getStringForName(card2 + "_love",getApplicationContext());
    final String fortuneReading  = TarotHelper.getStringForName(card3 + "_fortune",getApplicationContext());
    career_text.setText(careerReading);
    love_text.setText(loveReading);
    fortune_text.setText(fortuneReading);

    TextView career_card_name = (TextView) findViewById(R.id.careerCardName);
    TextView love_card_name = (TextView) findViewById(R.id.loveCardName);
    TextView fortune_card_name = (TextView) findViewById(R.id.fortuneCardName);

    // The leading space separates the card name from the text before it, both on screen and in the
    // share text, where each name follows a result heading.
    final String careerName = " " + TarotHelper.getStringForName(card1 + "_name",getApplicationContext());
    final String loveName = " " + TarotHelper.getStringForName(card2 + "_name",getApplicationContext());
    final String fortuneName = " " + TarotHelper.getStringForName(card3 + "_name",getApplicationContext());
    career_card_name.setText(careerName);
    love_card_name.setText(loveName);
    fortune_card_name.setText(fortuneName);
    findViewById(R.id.dailyTarotResults);

    findViewById(R.id.shareReading).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Share layout: the app name and page title, a blank line, then for each slot its heading,
        // card name, a newline and the reading, with a blank line between slots.
        String shareText = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.title_activity_daily_tarot) + "\n\n" +
                getResources().getString(R.string.career_reading_result) + careerName + "\n" + careerReading + "\n\n" +
                getResources().getString(R.string.love_reading_result) + loveName + "\n" + loveReading + "\n\n" +
                getResources().getString(R.string.fortune_reading_result) + fortuneName + "\n" + fortuneReading;
        Intent shareIntent = ShareUtils.getShareIntent("Share Tarot Reading",shareText);
        // Wrapping the intent in a chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(shareIntent, "Share Tarot Reading"));
        GAEventTracker gaTracker = new GAEventTracker();
        // Recorded after the chooser is started, whether or not the user goes on to share.
        gaTracker.trackGAEvent((Application) getApplication(),"Daily Tarot Shared");
      }
    });

    // Stored with TarotAlarm.simpleDateFormat, so code that reads DailyTarot can compare it with a
    // date in that same format.
    SharedPreferences settings = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("DailyTarot", TarotAlarm.simpleDateFormat.format(Calendar.getInstance().getTime()));
    // commit writes synchronously, so the date is saved before onCreate returns.
    editor.commit();
  }

}
