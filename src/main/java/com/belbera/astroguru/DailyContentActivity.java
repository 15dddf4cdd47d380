/*
 * Screen for daily content that applies the saved locale, reads whether tomorrow's content was
 * requested, styles the action bar and reports a screen view. Back presses are routed to an ad
 * call, and real navigation is available through back().
 */
package com.belbera.astroguru;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;

public class DailyContentActivity extends AppCompatActivity {
  
  private boolean tomorrow;

  /**
   * Performs the normal back navigation and ignores any exception it throws.
   */
  public void back() {
    try {
      super.onBackPressed();
    } catch (Exception ignored) {
    }
  }

  public boolean isTomorrow() {
    return tomorrow;
  }

  @Override
  public void onBackPressed() {
    // The default back behaviour is not called here; back() is the public way to run it.
    AdLoader.showAd(DailyContentActivity.this, "DailyContentActivity");
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Applied before setContentView so that the inflated layout picks up the chosen language.
    LocaleHelper.updateContext(this);

    // Defaults to false when the intent has no "tomorrow" extra.
    tomorrow = getIntent().getBooleanExtra("tomorrow", false);

    setContentView(R.layout.activity_daily_content);

    ActionBar mActionBar = getSupportActionBar();
    //noinspection ConstantConditions
    mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
    //noinspection ConstantConditions
    getSupportActionBar().setElevation(0);
    mActionBar.setDisplayHomeAsUpEnabled(true);
    ScreenTracker screenTracker = new ScreenTracker();
    Application app = (Application) getApplication();
    screenTracker.trackScreen("DailyContentPage", app);
  }

}
