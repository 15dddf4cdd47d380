/*
 * Decides where the app goes after an interstitial closes, and keeps the ad counters that the show
 * throttle in AdSetter reads. onAdClose checks the activity against a fixed list of screen types
 * in order and calls that screen's back() on the UI thread. CamActivity gets a broadcast instead,
 * and any other non-null activity opens homeActivity. updateAdCounters raises the shown count and
 * records the time of the latest ad in the Mydata preferences, the same file AdSetter opens
 * through Constants.SHARED_PREF_MAIN_KEY.
 */
package com.belbera.astroguru.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belbera.astroguru.CamActivity;
import com.belbera.astroguru.DailyContentActivity;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.PalmistryReportActivity;
import com.belbera.astroguru.QuotesActivity;
import com.belbera.astroguru.ResultsViewActivity;
import com.belbera.astroguru.WeeklyHororscope;
import com.belbera.astroguru.SkyMapActivity;
import com.belbera.astroguru.compatibilityMatch;
import com.belbera.astroguru.hiddenQualities;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.tarot.DailyTarot;
import com.belbera.astroguru.tarot.DailyTarotResultActivity;
import com.belbera.astroguru.tarot.FortuneTarot;
import com.belbera.astroguru.tarot.FortuneTarotResultActivity;
import com.belbera.astroguru.tarot.HealthTarot;
import com.belbera.astroguru.tarot.HealthTarotResultActivity;
import com.belbera.astroguru.tarot.LoveTarot;
import com.belbera.astroguru.tarot.LoveTarotResultActivity;
import com.belbera.astroguru.tarot.OneCardTarot;
import com.belbera.astroguru.tarot.OneCardTarotResultActivity;
import com.belbera.astroguru.tarot.YesNoTarot;
import com.belbera.astroguru.tarot.YesNoTarotResultActivity;
import com.news.NewsContentActivity;
import com.news.NewsHomeActivity;

public class AdUtils {

    /**
     * Called from AdLoader.showAd. The instanceof chain is tested top to bottom and the first
     * matching type wins, so only one action runs per call. A null activity fails every instanceof
     * test and the final null check, so nothing happens. runOnUiThread runs back() at once when
     * already on the UI thread and otherwise queues it there.
     */
    public static void onAdClose(final Activity activity) {
        try {
            if (activity instanceof compatibilityMatch) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((compatibilityMatch) activity).back();
                    }
                });
            } else if (activity instanceof WeeklyHororscope) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WeeklyHororscope) activity).back();
                    }
                });
            } else if (activity instanceof hiddenQualities) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((hiddenQualities) activity).back();
                    }
                });
            } else if (activity instanceof ResultsViewActivity) {
                // ResultsViewActivity and the other listed screens each expose a no-argument
                // back(), which this dispatch depends on for every type it names.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ResultsViewActivity) activity).back();
                    }
                });
            }
            else if (activity instanceof NewsHomeActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NewsHomeActivity) activity).back();
                    }
                });
            }
            else if (activity instanceof QuotesActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((QuotesActivity) activity).back();
                    }
                });
            }else if (activity instanceof DailyContentActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DailyContentActivity) activity).back();
                    }
                });
            } else if (activity instanceof PalmistryReportActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PalmistryReportActivity) activity).back();
                    }
                });
            } else if(activity instanceof CamActivity)
                activity.sendBroadcast(new Intent("android.intent.action.ONLINE_PDF_DISPLAY"));
            else if(activity instanceof YesNoTarot){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((YesNoTarot)activity).back();
                    }
                });
            }else if(activity instanceof YesNoTarotResultActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((YesNoTarotResultActivity)activity).back();
                    }
                });
            } else if(activity instanceof LoveTarot){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LoveTarot)activity).back();
                    }
                });
            }else if(activity instanceof LoveTarotResultActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((LoveTarotResultActivity)activity).back();
                    }
                });
            } else if(activity instanceof DailyTarot){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DailyTarot)activity).back();
                    }
                });
            }else if(activity instanceof DailyTarotResultActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DailyTarotResultActivity)activity).back();
                    }
                });
            }else if(activity instanceof FortuneTarot){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((FortuneTarot)activity).back();
                    }
                });
            } else if(activity instanceof FortuneTarotResultActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((FortuneTarotResultActivity)activity).back();
                    }
                });
            } else if(activity instanceof HealthTarot){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HealthTarot)activity).back();
                    }
                });
            } else if(activity instanceof HealthTarotResultActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HealthTarotResultActivity)activity).back();
                    }
                });
            } else if(activity instanceof OneCardTarot){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OneCardTarot)activity).back();
                    }
                });
            }else if(activity instanceof OneCardTarotResultActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OneCardTarotResultActivity)activity).back();
                    }
                });
            } else if(activity  instanceof NewsContentActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NewsContentActivity)activity).back();
                    }
                });
            } else if(activity instanceof SkyMapActivity){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SkyMapActivity)activity).back();
                    }
                });
            } else if (activity != null) {
                activity.startActivity(new Intent(activity, homeActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler();
            // Failures are wrapped with the label BackPressException so that reports from this
            // path can be told apart from other ad errors.
            ExceptionHandler.handleException(new Exception("BackPressException",e), activity);
        }
    }

    /**
     * Runs right after an interstitial's show() is called, either from AdSetter or from the load
     * callback when showWhenLoaded is set. It reads the count, adds one and writes it back, so a
     * count of 3 becomes 4. LAST_AD_TIME gets the current epoch milliseconds, which restarts the
     * minimum-gap timer in AdSetter. A null context skips the update.
     */
    public static void updateAdCounters(Context context) {
        try {

            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("numAdsShowninThisSession", sharedPreferences.getInt("numAdsShowninThisSession", 0) + 1);
                editor.putLong(Constants.LAST_AD_TIME, System.currentTimeMillis());
                // apply() updates the in-memory values at once and writes them to disk in the
                // background, so the next AdSetter check sees the new values without waiting.
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors here are labelled UpdateAdCounterException, and the counters stay unchanged
            // when apply is not reached.
            ExceptionHandler.handleException(new Exception("UpdateAdCounterException",e), context);
        }
    }
}
