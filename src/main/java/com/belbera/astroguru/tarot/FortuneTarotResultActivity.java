/*
 * Shows the fortune reading for three tarot cards that the launching screen passes in as past,
 * present and future. onCreate reads the card names from the intent extras "card1" to "card3" and
 * puts a fixed name in place of any extra that is absent. It then uses each name as a lookup key
 * three ways: alone for the image, with "_fortune" for the reading text, and with "_name" for the
 * label. The share button joins those same strings into one message.
 */
package com.belbera.astroguru.tarot;

import android.content.Intent;
import android.content.res.Resources;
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

public class FortuneTarotResultActivity extends AppCompatActivity {
    /**
     * Runs the framework's default back handling, which the onBackPressed override below no longer
     * does. Any exception it throws is swallowed, so the caller carries on.
     */
    public void back(){
        try {
            super.onBackPressed();
        }catch (Exception e){

        }
    }
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour entirely, so this method does not finish the
        // activity itself. The string tells the ad loader which screen the ad is shown from.
        AdLoader.showAd(FortuneTarotResultActivity.this, "FortuneTarotResultActivity");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Updates the locale before the layout is inflated, so the strings looked up further down
        // come out in the selected language.
        LocaleHelper.updateContext(getApplicationContext());
        setContentView(R.layout.activity_fortune_tarot_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        try {
            // If the colour resource is missing, the action bar keeps its default background and
            // the screen still opens.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
        }catch (Resources.NotFoundException e){

        }
        getSupportActionBar().setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        
        // Each extra is null when the activity is started without it, for example from an intent
        // that carries no cards.
        String pastCard = getIntent().getStringExtra("card1");
        String presentCard = getIntent().getStringExtra("card2");
        String futureCard = getIntent().getStringExtra("card3");
        
        // The fallback names keep the lookups below from building keys such as "null_fortune" when
        // an extra is missing.
        if(pastCard == null)
            pastCard = "theworld";
        if(presentCard == null)
            presentCard = "stength";
        if(futureCard == null)
            futureCard = "thefool";
        
        ImageView pastCardImage = findViewById(R.id.pastImage);
        ImageView currentCardImage = findViewById(R.id.presentImage);
        ImageView futureCardImage = findViewById(R.id.futureImage);

        TextView pastText = findViewById(R.id.pastText);
        TextView currentText = findViewById(R.id.currentText);
        TextView futureText = findViewById(R.id.futureText);
        
        Drawable pastCardImageDrawable = TarotHelper.getImageForCard(pastCard, getApplicationContext());
        Drawable currentCardImageDrawable = TarotHelper.getImageForCard(presentCard, getApplicationContext());
        Drawable futureCardImageDrawable = TarotHelper.getImageForCard(futureCard, getApplicationContext());
        
        // A null drawable means no image was found for that name, so the view keeps whatever image
        // the layout gives it.
        if(pastCardImageDrawable != null)
            pastCardImage.setImageDrawable(pastCardImageDrawable);
        if(currentCardImageDrawable != null)
            currentCardImage.setImageDrawable(currentCardImageDrawable);
        if(futureCardImageDrawable != null)
            futureCardImage.setImageDrawable(futureCardImageDrawable);

        // The key is the card name plus a suffix, so a card named "thefool" takes its text from
        // "thefool_fortune".
        final String pastFortuneReading = TarotHelper.getStringForName(pastCard+"_fortune", getApplicationContext());
        final String presentFortuneReading = TarotHelper.getStringForName(presentCard+"_fortune", getApplicationContext());
        final String futureFortuneReading = TarotHelper.getStringForName(futureCard+"_fortune", getApplicationContext());

        pastText.setText(pastFortuneReading);
        currentText.setText(presentFortuneReading);
        futureText.setText(futureFortuneReading);

        TextView pastCardName = findViewById(R.id.pastCardName);
        TextView presentCardName = findViewById(R.id.currentCardName);
        TextView futureCardName = findViewById(R.id.futureCardName);

        // The leading space separates the label from the heading it follows, both on screen and in
        // the shared text.
        final String pastCardLabel = " "+ TarotHelper.getStringForName(pastCard+"_name", getApplicationContext());
        final String presentCardLabel = " "+ TarotHelper.getStringForName(presentCard+"_name", getApplicationContext());
        final String futureCardLabel = " "+ TarotHelper.getStringForName(futureCard+"_name", getApplicationContext());

        pastCardName.setText(pastCardLabel);
        presentCardName.setText(presentCardLabel);
        futureCardName.setText(futureCardLabel);

        findViewById(R.id.shareReading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message starts with the app name and screen title. For each card it then
                // adds a blank line, the heading with the label, and the reading on the next line.
                Intent shareIntent = ShareUtils.getShareIntent("Share Tarot Reading", getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.title_activity_fortune_tarot)
                        +"\n\n" + getResources().getString(R.string.past_reading_result) + pastCardLabel + "\n" + pastFortuneReading + "\n\n" +getResources().getString(R.string.present_reading_result) + presentCardLabel + "\n" + presentFortuneReading + "\n\n" +getResources().getString(R.string.future_reading_result)  + futureCardLabel + "\n" + futureFortuneReading);
                startActivity(Intent.createChooser(shareIntent, "Share Tarot Reading"));
                // The share event is logged as soon as the chooser starts, whether or not the user
                // finishes sharing.
                new GAEventTracker().trackGAEvent((Application)getApplication(), "Fortune Tarot Shared");
            }
        });
    }


}
