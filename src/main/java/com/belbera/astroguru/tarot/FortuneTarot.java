/*
 * Deals three face-down cards from TarotHelper.getMajorCards(3) for past, present and future, and
 * lets the user flip each one once by tapping it. One flag per card records the flip. The
 * show-reading button opens FortuneTarotResultActivity with the names as card1, card2 and card3
 * only when all three are face up, and otherwise shows an instruction toast. Back presses go
 * through AdLoader.showAd, and analytics are sent once the views are wired.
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

public class FortuneTarot extends AppCompatActivity {
  /**
   * Each flag is set by its card's click handler. All three must be true before the result screen
   * opens.
   */
  boolean pastRevealed = false;
  boolean presentRevealed = false;
  boolean futureRevealed = false;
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
    // super is not called here, so whether the screen closes depends on the ad helper.
    AdLoader.showAd(this,"FortuneTarot");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocaleHelper.onCreate(getApplicationContext());
    LocaleHelper.updateContext(getApplicationContext());
    setContentView(R.layout.activity_fortune_tarot);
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

    // The count of 3 matches the three slots read at indexes 0, 1 and 2 below. Past is index 0,
    // present is 1 and future is 2.
    final List<String> tarotCards = com.belbera.astroguru.tarot.TarotHelper.getMajorCards(3);
    EasyFlipView aa = (EasyFlipView)findViewById(R.id.pastCard);
    EasyFlipView bb = (EasyFlipView)findViewById(R.id.presentCard);
    EasyFlipView cc = (EasyFlipView)findViewById(R.id.futureCard);
    ImageView pastImage = (ImageView)findViewById(R.id.pastImage);
    ImageView presentImage = (ImageView)findViewById(R.id.presentImage);
    ImageView futureImage = (ImageView)findViewById(R.id.futureImage);
    Drawable pastDrawable = com.belbera.astroguru.tarot.TarotHelper.getImageForCard(tarotCards.get(0),getApplicationContext());
    Drawable presentDrawable = com.belbera.astroguru.tarot.TarotHelper.getImageForCard(tarotCards.get(1),getApplicationContext());
    Drawable futureDrawable = com.belbera.astroguru.tarot.TarotHelper.getImageForCard(tarotCards.get(2),getApplicationContext());
    // When a card has no image, the layout's default image stays on it.
    if(pastDrawable!=null) pastImage.setImageDrawable(pastDrawable);
    if(presentDrawable!=null) presentImage.setImageDrawable(presentDrawable);
    if(futureDrawable!=null) futureImage.setImageDrawable(futureDrawable);

    aa.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        aa.flipTheView();
        // Clearing the listener makes the flip one-way: later taps neither turn the card back nor
        // change the flag.
        aa.setOnClickListener(null);
        pastRevealed = true;
      }
    });
    bb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bb.flipTheView();
        bb.setOnClickListener(null);
        presentRevealed = true;
      }
    });
    cc.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cc.flipTheView();
        cc.setOnClickListener(null);
        futureRevealed = true;
      }
    });
    findViewById(R.id.showReading).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // For example, with past and present flipped but future still face down, only the toast
        // appears.
        if(presentRevealed && futureRevealed && pastRevealed) {
          Intent intent = new Intent(getApplicationContext(), FortuneTarotResultActivity.class);
          // The extras keep the slot order, so the result screen gets past as card1, present as
          // card2 and future as card3.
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
    // This tracking comes at the end of onCreate, so an exception anywhere earlier in setup skips
    // it.
    GAEventTracker gaTracker = new GAEventTracker();
    gaTracker.trackGADimension((Application) this.getApplication(), "FortuneTarotSession", "Language", LocaleHelper.language, 4);
    ScreenTracker screenTracker = new ScreenTracker();
    screenTracker.trackScreen("FortuneTarot",(Application)this.getApplication());
  }
}
