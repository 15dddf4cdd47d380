/*
 * Shows one yes/no tarot result: a random answer, plus the card key and question taken from the
 * launching intent, fills in the card image, answer, reading text and card name. The reading and
 * name texts are looked up through TarotHelper by adding "_yes", "_no" or "_name" to the card key.
 * The values captured in onCreate are reused by the share button to build a plain-text summary.
 * Back presses go to AdLoader.showAd, and back() is the method that performs the real back
 * navigation.
 */
package com.belbera.astroguru.tarot;

import android.content.Intent;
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
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class YesNoTarotResultActivity extends AppCompatActivity {
	
	public YesNoTarotResultActivity() {
	}
	
	public void back() {
		// Calls the superclass handler directly, skipping the override below, so this is the path
		// that actually leaves the screen; any exception it throws is swallowed.
		try{super.onBackPressed();}catch(Exception e) {}
	}
	
	@Override
	public void onBackPressed(){
		// Does not call super, so whether the screen closes depends on what showAd does with this
		// activity.
		AdLoader.showAd(this, "YesNoTarotResultActivity");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleHelper.onCreate(getApplicationContext());
		LocaleHelper.updateContext(getApplicationContext());

		setContentView(R.layout.activity_yes_no_tarot_result);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Read after setSupportActionBar so it returns the toolbar-backed action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.purple_1)));

		getSupportActionBar().setElevation(0);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// 1 means "yes" (about 35% of the time), 0 means "no"
		final int yesOrNo = Math.random() > 0.35 ? 0 : 1;

		try {
			// Ads are requested only while the premium flag is false; a failure is reported
			// through ExceptionHandler and the rest of the screen still builds.
			if(!BillingManager.premiumUpgraded) {
				AdView mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		} catch(Exception e) {
			ExceptionHandler.handleException(e, getApplicationContext());
			e.printStackTrace();
		}

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
			}
		});

		Intent startIntent = getIntent();

		final String card = startIntent.getStringExtra("card1");
		final String question = startIntent.getStringExtra("question");
		// A missing "card1" extra falls back to "theworld" so every lookup below still has a key;
		// the question has no fallback, so a missing question shows as empty text and is written
		// as "null" in the shared text.
		final String _card = card != null ? card : "theworld";

		ImageView image = (ImageView) findViewById(R.id.tarotImage);
		TextView textView = (TextView) findViewById(R.id.tarotText);

		TextView questionView = (TextView) findViewById(R.id.yes_no_question);
		questionView.setText(question);

		final TextView answerTextView = (TextView) findViewById(R.id.yes_no_answer);
		final String yesStr = getResources().getString(R.string.yes_str);

		final String answer = yesOrNo == 0 ? getResources().getString(R.string.no_str) : yesStr;

		answerTextView.setText(answer);

		Drawable drawable = TarotHelper.getImageForCard(_card, getApplicationContext());
		// With no drawable for the key, the image keeps whatever the layout set.
		if (drawable != null)
			image.setImageDrawable(drawable);

		// For example, card "theworld" with yesOrNo 1 looks up "theworld_yes", and with 0 it looks
		// up "theworld_no".
		final String reading = yesOrNo != 0 ? TarotHelper.getStringForName(_card + "_yes", getApplicationContext()) :
				TarotHelper.getStringForName(_card + "_no", getApplicationContext());
		textView.setText(reading);

		TextView tarotCardName = (TextView) findViewById(R.id.tarotCardName);
		// The leading space separates the name from the reading_result label it follows in the
		// shared text.
		final String cardName = " " + TarotHelper.getStringForName(_card + "_name", getApplicationContext());
		tarotCardName.setText(cardName);


		findViewById(R.id.shareReading).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Built from the final values captured in onCreate, so the shared answer and
				// reading match what the screen shows.
				String share = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.title_activity_yesno_tarot) +
						"\n\n" + getResources().getString(R.string.question_str) +
						"\n" + question +
						"\n\n" + getResources().getString(R.string.answer_str) + answer;
				share += "\n\n" + getResources().getString(R.string.reading_result) + cardName + "\n";
				share += reading + "\n";

				Intent i =  ShareUtils.getShareIntent("Yes No Tarot Reading", share);
				startActivity(Intent.createChooser(i,"Yes No Tarot Reading"));
				GAEventTracker t = new GAEventTracker();
				t.trackGAEvent((Application) getApplication(), "YesNo Tarot Shared");
			}
		});


	}

	@Override
	protected void onPause() {
		activityPaused();
		super.onPause();
	}
	@Override
	protected void onResume() {
		activityResumed();
		super.onResume();
	}
	/**
	 * Empty static hooks, called on every pause and resume.
	 */
	public static void activityPaused() { }
	public static void activityResumed() { }

}
