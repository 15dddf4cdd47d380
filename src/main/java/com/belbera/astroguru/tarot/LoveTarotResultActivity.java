/*
 * Shows a three-card love reading (past, present and future) for the card names passed as the
 * intent extras "card1", "card2" and "card3". Each name becomes resource keys that TarotHelper
 * resolves: an image, a "<name>_love" text and a "<name>_name" title. The share button captures
 * the texts computed in onCreate, combines them with localized labels into one message, opens a
 * chooser and logs an analytics event. Back presses go to AdLoader instead of closing the screen,
 * and back() performs the default back handling.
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
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.ShareUtils;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class LoveTarotResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.updateContext(getApplicationContext());

        setContentView(R.layout.activity_love_tarot_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar tb = getSupportActionBar();
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        tb.setBackgroundDrawable(colorDrawable);

        getSupportActionBar().setElevation(0f);
        tb.setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        ImageView pastImage = findViewById(R.id.pastImage);
        ImageView presentImage = findViewById(R.id.presentImage);
        ImageView futureImage = findViewById(R.id.futureImage);
        // Any extra may be absent when the activity is started without it, so each missing name
        // falls back to a fixed card name and every resource key built below still has a base.
        String past = getIntent().getStringExtra("card1");
        String present = getIntent().getStringExtra("card2");
        String future = getIntent().getStringExtra("card3");

        if (past == null)
            past = "theworld";
        if (present == null)
            present = "stength";
        if (future == null)
            future = "thefool";

        TextView past_text = findViewById(R.id.pastText) ;
        TextView current_text = findViewById(R.id.currentText);
        TextView future_text = findViewById(R.id.futureText);

        // getImageForCard returns null when no drawable named "tarot_<name>" exists; in that case
        // the ImageView keeps the image set by the layout.
        Drawable pastDrawable = TarotHelper.getImageForCard(past,getApplicationContext());
        Drawable presentDrawable = TarotHelper.getImageForCard(present,getApplicationContext());
        Drawable futureDrawable = TarotHelper.getImageForCard(future,getApplicationContext());

        if(pastDrawable != null)
            pastImage.setImageDrawable(pastDrawable);
        if(presentDrawable != null)
            presentImage.setImageDrawable(presentDrawable);
        if(futureDrawable != null)
            futureImage.setImageDrawable(futureDrawable);

        // Keys are built by suffix, so card "thefool" reads the string "thefool_love". An unknown
        // key yields one of TarotHelper's randomly chosen fallback texts rather than null. The
        // results are final so the share listener below can capture them.
        final String past_string = TarotHelper.getStringForName(past+"_love",getApplicationContext());
        final String present_string = TarotHelper.getStringForName(present+"_love",getApplicationContext());
        final String future_string = TarotHelper.getStringForName(future+"_love",getApplicationContext());

        past_text.setText(past_string);
        current_text.setText(present_string);
        future_text.setText(future_string);

        TextView past_card_name = findViewById(R.id.pastCardName);
        TextView current_card_name = findViewById(R.id.currentCardName);
        TextView future_card_name = findViewById(R.id.futureCardName);

        // The leading space lets each name follow a result label directly in the share text,
        // giving label + " " + name.
        final String past_card_name_string = " "+TarotHelper.getStringForName(past+"_name", getApplicationContext());
        final String present_card_name_string = " "+TarotHelper.getStringForName(present+"_name", getApplicationContext());
        final String future_card_name_string = " "+TarotHelper.getStringForName(future+"_name", getApplicationContext());

        past_card_name.setText(past_card_name_string);
        current_card_name.setText(present_card_name_string);
        future_card_name.setText(future_card_name_string);

        findViewById(R.id.dailyTarotResults);
        View share = findViewById(R.id.shareReading);
        // The share text is assembled at tap time from strings already resolved in onCreate; only
        // the labels and app name are read again here.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String appName = getResources().getString(R.string.app_name);
                String appFeatureName = getResources().getString(R.string.title_activity_love_tarot);

                // The message is laid out as an app and feature title, a blank line, then three
                // blocks of label plus card name, a newline and the love text, with blank lines
                // between the blocks.
                String shareText = appName+ " " + appFeatureName+ "\n\n" +
                        getResources().getString(R.string.past_reading_result) + past_card_name_string + "\n"+ past_string + "\n\n" +
                        getResources().getString(R.string.present_reading_result) + present_card_name_string + "\n"+ present_string + "\n\n" +
                        getResources().getString(R.string.future_reading_result) + future_card_name_string + "\n"+ future_string;
                Intent shareIntent = ShareUtils.getShareIntent("Share Tarot Reading", shareText);
                startActivity(Intent.createChooser(shareIntent, "Share Tarot Reading"));

                // The analytics event is sent after the chooser is started, so it is logged
                // whether or not the user picks a target.
                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) getApplication(),"Love Tarot Shared");
            }
        });

    }

    @Override
    public void onBackPressed() {
        AdLoader.showAd(LoveTarotResultActivity.this, "LoveTarotResultActivity");
    }

    public void back(){
        // Runs the superclass back handling, which by default finishes the activity; any exception
        // it throws is swallowed so the caller continues.
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

}
