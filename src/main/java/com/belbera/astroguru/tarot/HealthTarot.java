/*
 * Lets the user draw three cards for a health reading and turn each one face up before seeing the
 * result. onCreate takes three names from TarotHelper.getMajorCards and shows their images on the
 * faces of three flip views. It wires each view to flip once and set a flag. The show reading
 * button launches HealthTarotResultActivity only when all three flags are set, passing the names
 * as "card1" to "card3", the keys that activity reads. Back presses go through AdLoader.showAd,
 * and back() keeps the default behaviour available.
 */
package com.belbera.astroguru.tarot;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.GAEventTracker;
import com.belbera.astroguru.R;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.List;

public class HealthTarot extends AppCompatActivity {
    /**
     * Gives callers the default back handling, which onBackPressed no longer runs. Any exception
     * from it is swallowed.
     */
    public void back(){
        try {
            super.onBackPressed();
        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so this method does not finish the activity itself.
        AdLoader.showAd(HealthTarot.this, "HealthTarot");
    }
    /**
     * The card listeners set these flags and the show reading button reads them. They are plain
     * fields, so a recreated activity starts with all three false, and onCreate draws a new set of
     * cards.
     */
    boolean pastFlipped = false, presentFlipped = false, futureFlipped = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.updateContext(getApplicationContext());
        setContentView(R.layout.activity_health_tarot);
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



            // Records the current language as a dimension of the health session, then logs the
            // view of this screen.
            GAEventTracker gaEventTracker = new GAEventTracker();
            gaEventTracker.trackGADimension((Application)getApplication(), "HealthSession","Language", LocaleHelper.language, 4);
            ScreenTracker screenTracker = new ScreenTracker();
            screenTracker.trackScreen("HealthTarot", ((Application)getApplication()));



        // Indexes 0, 1 and 2 hold the past, present and future cards. The images and the extras
        // both read from this one list, so the result screen always gets the same cards the user
        // turned over.
        final List<String> pastPresentFuture = TarotHelper.getMajorCards(3);

        final EasyFlipView pastCard = (EasyFlipView) findViewById(R.id.pastCard);
        final EasyFlipView presentCard = (EasyFlipView) findViewById(R.id.presentCard);
        final EasyFlipView futureCard = (EasyFlipView) findViewById(R.id.futureCard);

        ImageView pastCardImage = findViewById(R.id.pastImage);
        ImageView pastPresnetImage = findViewById(R.id.presentImage);
        ImageView pastFutureImage = findViewById(R.id.futureImage);

        Drawable pastCardImageDrawable = TarotHelper.getImageForCard(pastPresentFuture.get(0), getApplicationContext());
        Drawable presentCardImageDrawable = TarotHelper.getImageForCard(pastPresentFuture.get(1), getApplicationContext());
        Drawable futureCardImageDrawable = TarotHelper.getImageForCard(pastPresentFuture.get(2), getApplicationContext());

        // The image is set only when a drawable was found, so a missing one leaves the layout's
        // own image on that card face.
        if(pastCardImageDrawable != null)
            pastCardImage.setImageDrawable(pastCardImageDrawable);
        if(presentCardImageDrawable != null)
            pastPresnetImage.setImageDrawable(presentCardImageDrawable);
        if(futureCardImageDrawable != null)
            pastFutureImage.setImageDrawable(futureCardImageDrawable);

        // The listener removes itself after the first tap, so a card turns over only once and a
        // second tap cannot flip it face down again.
        pastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pastCard.flipTheView();
                pastCard.setOnClickListener(null);
                pastFlipped = true;
            }
        });
        presentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentCard.flipTheView();
                presentCard.setOnClickListener(null);
                presentFlipped = true;
            }
        });
        futureCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                futureCard.flipTheView();
                futureCard.setOnClickListener(null);
                futureFlipped = true;
            }
        });

        findViewById(R.id.showReading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three cards must be face up. With only one or two flipped, the user just
                // sees the instruction toast.
                if(presentFlipped && futureFlipped && pastFlipped){
                    Intent intent = new Intent(getApplicationContext(), HealthTarotResultActivity.class);
                    intent.putExtra("card1", pastPresentFuture.get(0));
                    intent.putExtra("card2", pastPresentFuture.get(1));
                    intent.putExtra("card3", pastPresentFuture.get(2));
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_tarot_instruction), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
