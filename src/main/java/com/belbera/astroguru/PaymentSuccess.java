/*
 * Full-screen confirmation screen shown after a payment, whose behaviour depends on the "source"
 * extra. For "Kundli", it resolves the saved report PDF through preferences and, when fileStatus
 * is "Present", opens it in an external PDF viewer after two seconds. For "MatchMaking", it
 * forwards all match inputs to MatchMakingResults after half a second. Back always returns to
 * homeActivity and clears the activities above it. Both onCreate and onBackPressed read "source"
 * without a null check, so a missing extra throws NullPointerException.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belbera.astroguru.utils.PermissionUtils;

import java.io.File;

public class PaymentSuccess extends FragmentActivity {
    /**
     * Kept from onCreate so that onBackPressed and the delayed runnables read the same extras.
     */
    Intent receivedIntent;
    SharedPreferences preferences;
    Activity activity;

    @Override
    public void onBackPressed(){
        // equalsIgnoreCase, so "kundli" in any case also takes this branch.
        if (receivedIntent.getStringExtra("source").equalsIgnoreCase("Kundli")) {
            Intent intent = new Intent(PaymentSuccess.this, homeActivity.class);
            // Only returns from a Kundli payment carry KundliReviewFlag set to true.
            intent.putExtra("KundliReviewFlag", true);
            // CLEAR_TOP brings an existing homeActivity in the task to the front and finishes
            // every activity above it, and finish() also ends this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(PaymentSuccess.this, homeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and requestFeature must come before setContentView; requestFeature throws
        // if content has already been added.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);
        receivedIntent = getIntent();
        activity = this;
        preferences = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        final SharedPreferences.Editor preferencesEditor = preferences.edit();

        if (receivedIntent.getStringExtra("source").equalsIgnoreCase("Kundli")) {
            File reportDir = new File(Environment.getExternalStorageDirectory() + "/AstroReports");
            // Two lookups give the file name under AstroReports. For example, LastKnownTxnId "T1"
            // (default "test") reads key "txnId_T1", and that key's value is the file name.
            final File reportFile = new File(reportDir, preferences.getString("txnId_" + preferences.getString("LastKnownTxnId", "test"), ""));
            // Built even when fileStatus is not "Present", so an invalid location throws here in
            // every Kundli case.
            final Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", reportFile);
            // Created on the UI thread, so the delayed runnable also runs there.
            Handler handler = new Handler();

            // Unlike "source", this check is case-sensitive.
            if (receivedIntent.getStringExtra("fileStatus").equals("Present")) {
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(fileUri, "application/pdf");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            PermissionUtils.grantURIPermissions(intent, fileUri, getApplicationContext());
                                            // Started for a result with request code 201. The URI
                                            // grant helper runs just before, so the viewer can
                                            // read the file.
                                            startActivityForResult(intent, 201);
                                        }
                                    }

                        , 2000);
            }
        } else if (receivedIntent.getStringExtra("source").equalsIgnoreCase("MatchMaking")) {
            Handler handler = new Handler();
            // Copies every match input across unchanged, and coordinates default to 0 when absent.
            // "source" is set to "payment" to mark where the results screen was opened from.
            handler.postDelayed(() -> {
                        Intent intent = new Intent(activity, MatchMakingResults.class);
                        intent.putExtra("MatchMakingJSON", receivedIntent.getStringExtra("MatchMakingJSON"));
                        intent.putExtra("source", "payment");
                        intent.putExtra("BoysName", receivedIntent.getStringExtra("BoysName"));
                        intent.putExtra("GirlsName", receivedIntent.getStringExtra("GirlsName"));
                        intent.putExtra("BoysDOB", receivedIntent.getStringExtra("BoysDOB"));
                        intent.putExtra("GirlsDOB", receivedIntent.getStringExtra("GirlsDOB"));
                        intent.putExtra("BoysTOB", receivedIntent.getStringExtra("BoysTOB"));
                        intent.putExtra("GirlsTOB", receivedIntent.getStringExtra("GirlsTOB"));
                        intent.putExtra("BoysLocName", receivedIntent.getStringExtra("BoysLocName"));
                        intent.putExtra("BoysLat", receivedIntent.getDoubleExtra("BoysLat", 0));
                        intent.putExtra("BoysLng", receivedIntent.getDoubleExtra("BoysLng", 0));
                        intent.putExtra("GirlsLocName", receivedIntent.getStringExtra("GirlsLocName"));
                        intent.putExtra("GirlsLat", receivedIntent.getDoubleExtra("GirlsLat", 0));
                        intent.putExtra("GirlsLng", receivedIntent.getDoubleExtra("GirlsLng", 0));
                        intent.putExtra("EmailId", receivedIntent.getStringExtra("EmailId"));
                        intent.putExtra("PhoneNum", receivedIntent.getStringExtra("PhoneNum"));
                        startActivity(intent);
                    }

                    , 500);
        }


    }
}
