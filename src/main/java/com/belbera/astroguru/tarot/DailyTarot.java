/*
 * Deals three face-down cards from TarotHelper.getDailyCards for career, love and fortune, and
 * lets the user flip each one once by tapping it. Three flags record which cards are face up. The
 * show-reading button opens DailyTarotResultActivity with the three card names only when all three
 * flags are set; otherwise it shows an instruction toast. The system back key goes through
 * AdLoader.showAd, while back() runs the platform's default back handling.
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

public class DailyTarot extends AppCompatActivity {

  /**
   * Each flag is set by its card's click handler. All three must be true before the reading screen
   * opens.
   */
  boolean careerRevealed = false;
  boolean loveRevealed = false;
  boolean fortuneRevealed = false;
  /**
   * Runs the default back handling that the override below skips. Any exception it throws is
   * swallowed.
   */
  public void back() {
    try {
      super.onBackPressed();
    } catch (Exception e) {
    }
  }

  @Override
  public void onBackPressed() {
    // super is not called here, so pressing back leaves the screen only if the ad helper makes
    // that happen.
    AdLoader.showAd(this,"DailyTarot");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocaleHelper.onCreate(getApplicationContext());
    LocaleHelper.updateContext(getApplicationContext());
    setContentView(R.layout.activity_daily_tarot);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
    getSupportActionBar().setElevation(0);
    actionBar.setDisplayHomeAsUpEnabled(true);
    GAEventTracker gaTracker = new GAEventTracker();
    // Sends the current LocaleHelper.language as custom dimension 4 for the DailyTarotSession.
    gaTracker.trackGADimension((Application) this.getApplication(), "DailyTarotSession", "Language", LocaleHelper.language, 4);
    ScreenTracker screenTracker = new ScreenTracker();
    screenTracker.trackScreen("DailyTarot",(Application)this.getApplication());
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
      }
    });
    // Indexes 0, 1 and 2 stand for career, love and fortune, both here and in the extras sent to
    // the result screen. The list must therefore hold at least three names.
    final List<String> tarotCards = TarotHelper.getDailyCards();
    EasyFlipView aa = (EasyFlipView)findViewById(R.id.careerCard);
    EasyFlipView bb = (EasyFlipView)findViewById(R.id.loveCard);
    EasyFlipView cc = (EasyFlipView)findViewById(R.id.fortuneCard);
    final ImageView careerImage = (ImageView)findViewById(R.id.careerImage);
    final ImageView loveImage = (ImageView)findViewById(R.id.loveImage);
    final ImageView fortuneImage = (ImageView)findViewById(R.id.fortuneImage);
    Drawable careerDrawable = TarotHelper.getImageForCard(tarotCards.get(0),getApplicationContext());
    Drawable loveDrawable = TarotHelper.getImageForCard(tarotCards.get(1),getApplicationContext());
    Drawable fortuneDrawable = TarotHelper.getImageForCard(tarotCards.get(2),getApplicationContext());
    // When no image is found for a card, the image from the layout stays on that card.
    if(careerDrawable!=null)
    {
      careerImage.setImageDrawable(careerDrawable);
    }
    if(loveDrawable!=null)
    {
      loveImage.setImageDrawable(loveDrawable);
    }
    if(fortuneDrawable!=null)
    {
      fortuneImage.setImageDrawable(fortuneDrawable);
    }

    aa.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        aa.flipTheView();
        // Clearing the listener makes the flip one-way: a second tap neither turns the card back
        // nor changes the flag.
        aa.setOnClickListener(null);
        careerRevealed = true;
      }
    });
    bb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bb.flipTheView();
        bb.setOnClickListener(null);
        loveRevealed = true;
      }
    });
    cc.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cc.flipTheView();
        cc.setOnClickListener(null);
        fortuneRevealed = true;
      }
    });
    findViewById(R.id.showReading).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // For example, with career and love flipped but fortune still face down, the toast is
        // shown and nothing is started.
        if(loveRevealed && fortuneRevealed && careerRevealed) {
          Intent intent = new Intent(getApplicationContext(), DailyTarotResultActivity.class);
          // The keys card1, card2 and card3 are the ones DailyTarotResultActivity reads back.
          intent.putExtra("card1",tarotCards.get(0));
          intent.putExtra("card2",tarotCards.get(1));
          intent.putExtra("card3",tarotCards.get(2));
          startActivity(intent);
        }
        else {
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_tarot_instruction), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
}
