/*
 * Displays the full reading for the single card named by the "card1" extra, upright or reversed
 * according to "isReversed". Its texts come from string resources named after the card with the
 * suffixes _meaning or _reversed, _name, _keywords and _intro, looked up through TarotHelper. A
 * banner ad loads unless BillingManager.premiumUpgraded is set. A share button sends the keywords,
 * name and meaning through a chooser and logs an analytics event.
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

public class OneCardTarotResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.updateContext(getApplicationContext());

        setContentView(R.layout.activity_onecard_tarot_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar tb = getSupportActionBar();
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.purple_1));
        tb.setBackgroundDrawable(colorDrawable);

        getSupportActionBar().setElevation(0f);
        tb.setDisplayHomeAsUpEnabled(true);

        // When the extra is absent, the card is treated as upright.
        final boolean is_reversed = getIntent().getBooleanExtra("isReversed",false);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        ImageView tarotImage = findViewById(R.id.tarotImage);
        TextView tarotText = findViewById(R.id.tarotText);
        String card1 = getIntent().getStringExtra("card1");
        // A missing name falls back to "theworld", so every resource key below can still be built.
        if (card1 == null) {
            card1 = "theworld";
        }

        /**** Start Ad Request ****/
        try {
            // A banner is requested only for users without premium. Any exception while loading it
            // is reported to ExceptionHandler, and the screen continues without the ad.
            if (!BillingManager.premiumUpgraded) {
                AdView mAdView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex,getApplicationContext());
            ex.printStackTrace();
        }
        /**** End Ad Request ****/

        Drawable tarotDrawable = TarotHelper.getImageForCard(card1,getApplicationContext());

        if(tarotDrawable != null) {
            if(is_reversed)
                tarotImage.setRotation(180);
            tarotImage.setImageDrawable(tarotDrawable);
        }

        // The orientation picks the text key: a reversed "theworld" reads theworld_reversed, while
        // an upright one reads theworld_meaning.
        final String meaning = TarotHelper.getStringForName((is_reversed)?(card1+"_reversed"):(card1+"_meaning"),getApplicationContext());
        tarotText.setText(meaning);

        TextView tarotCardName = findViewById(R.id.tarotCardName);
        // The localized reversed label is appended after the name only for reversed cards, giving
        // " <name> <reversed label>"; upright cards get an empty suffix.
        final String reversed_str = (is_reversed) ? (" "+getResources().getString(R.string.reversed_str)): "";
        final String cardName = " "+ TarotHelper.getStringForName(card1+"_name",getApplicationContext()) + reversed_str;

        tarotCardName.setText(cardName);

        TextView tarotKeywords = findViewById(R.id.tarotKeywords);
        // The keywords line is the localized qualities label, a space, then the card's _keywords
        // string. It is final so the share text can reuse it.
        final String keywords = getResources().getString(R.string.qualities_str)+" "+ TarotHelper.getStringForName(card1+"_keywords",getApplicationContext());
        tarotKeywords.setText(keywords);

        TextView tarotIntro = findViewById(R.id.tarotIntro);
        String intro = TarotHelper.getStringForName(card1+"_intro", getApplicationContext());
        tarotIntro.setText(intro);

        View share = findViewById(R.id.shareReading);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String appName = getResources().getString(R.string.app_name);
                String appFeatureName = getResources().getString(R.string.title_activity_onecard_tarot);

                // The share text holds the app and feature title, the keywords line, then the
                // result label with the card name and meaning. The intro text is shown on screen
                // but not shared.
                String shareText = appName+" "+
                        appFeatureName+"\n\n" +
                        keywords+"\n\n" +
                        getResources().getString(R.string.reading_result) +
                        cardName+ "\n"+ meaning + "\n";
                Intent shareIntent = ShareUtils.getShareIntent("One Card Tarot Reading",shareText);
                startActivity(Intent.createChooser(shareIntent, "One Card Tarot Reading"));

                GAEventTracker gaEventTracker = new GAEventTracker();
                gaEventTracker.trackGAEvent((Application) getApplication(),"One Card Tarot Shared");
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back is routed to AdLoader with this screen's tag; the default back action runs only
        // through back().
        AdLoader.showAd(OneCardTarotResultActivity.this, "OneCardTarotResultActivity");
    }

    public void back(){
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

}
