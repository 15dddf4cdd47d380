/*
 * Shows a palmistry report file from local storage in a WebView and lets the user share that same
 * file through a system chooser. The "path" extra of the launching Intent feeds two things: the
 * file URL the WebView loads and the FileProvider content URI the share button sends. After each
 * page finishes loading, a short background wait is followed by script calls on the UI thread that
 * hide two page elements. Each time the screen is created, a persisted counter of viewed results
 * goes up by one. Back presses go through AdLoader, and back() performs the real back navigation.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.belbera.astroguru.utils.AdLoader;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.PermissionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public class PalmistryReportActivity extends AppCompatActivity {
    /**
     * Opened on the "Mydata" preferences file; this class uses it only for the
     * "PalmistryResultCount" counter.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    @Override
    public void onBackPressed() {
        // Does not call super, so the screen only closes when something calls back().
        AdLoader.showAd(this,"PalmistryReportActivity");
    }
    /**
     * Runs the default back behaviour and swallows any exception it throws.
     */
    public void back() {
        try {
            super.onBackPressed();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any layout is inflated.
        LocaleHelper.updateContext(getApplicationContext());

        // Any setup failure is passed to ExceptionHandler instead of crashing the activity, and so
        // is a missing "path" extra, since new File(null) throws NullPointerException.
        try {
            setContentView(R.layout.activity_palmistry_report);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));

            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_palmistry_report));
            String path = getIntent().getStringExtra("path");
            System.out.println("Path: " + path);
            // The path is loaded straight from storage as a file URL rather than through the
            // content URI built below.
            String url = "file:///" + path;


            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

            Context context = getApplicationContext();
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared by the app, and the file must sit in a directory that provider exposes, or
            // getUriForFile throws IllegalArgumentException.
            final Uri fileUri = FileProvider.getUriForFile(this, context.getPackageName() + ".provider", new File(path));

            final Intent intent;
            intent = new Intent(Intent.ACTION_VIEW);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the file itself as EXTRA_STREAM along with a share text. The read
                    // grant flag lets the receiving app open the content URI.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_whatsapp));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The wildcard type lets any app that accepts ACTION_SEND appear in the
                    // chooser.
                    sendIntent.setType("*/*");
                    PermissionUtils.grantURIPermissions(sendIntent,fileUri, getApplicationContext());
                    startActivity(Intent.createChooser(sendIntent, "Palmistry Report"));
                    GAEventTracker gaEventTracker = new GAEventTracker();
                    // Logs each share press as a click event for analytics.
                    gaEventTracker.trackGAEvent((Application) getApplication(), "ClickEvent", "HandDetectionOnline", "ShareButtonPressed");
                }
            });


            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            WebView webview = findViewById(R.id.palmistry_report_webview);
            WebSettings webSettings = webview.getSettings();
            // Needed so that the javascript: URLs in onPageFinished can run.
            webSettings.setJavaScriptEnabled(true);

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);

                    // Waits 200 ms on a worker thread and then posts back to the UI thread,
                    // because WebView calls must happen on the thread that created it.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            PalmistryReportActivity.this.runOnUiThread(new Runnable() {
                                public void run() {

                                    try {
                                        // Hides the elements with ids report_header and ref_link.
                                        // A script error inside the page is not a Java exception,
                                        // so the catch only covers failures of loadUrl itself.
                                        view.loadUrl("javascript:document.getElementById(\"report_header\").setAttribute(\"style\",\"display:none;\");");
                                        view.loadUrl("javascript:document.getElementById(\"ref_link\").setAttribute(\"style\",\"display:none;\");");

                                    } catch (Exception e) {
                                    }


                                }
                            });
                        }
                    }).start();

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error replaces the content with the error page bundled in the app's
                    // assets.
                    view.loadUrl("file:///android_asset/www/myerrorpage.html");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                    // Returning true after loading the URL keeps every link inside this WebView
                    // instead of handing it to another app.
                    webview.loadUrl(url);
                    return true;
                }

            });

            webview.loadUrl(url);
            try {
                preferences = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
                preferencesEditor = preferences.edit();
                // A value of -1 means the counter was never set, so the first view stores 1 and
                // each later view stores the previous value plus one; for example, 4 becomes 5.
                if (preferences.getInt("PalmistryResultCount", -1) == -1) {
                    preferencesEditor.putInt("PalmistryResultCount", 1);
                } else {
                    int palmistryResultCount = preferences.getInt("PalmistryResultCount", -1);
                    int orderCountIncremented = palmistryResultCount + 1;
                    preferencesEditor.putInt("PalmistryResultCount", orderCountIncremented);
                }
                // commit writes synchronously, so the new count is on disk before onCreate
                // continues.
                preferencesEditor.commit();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e,this);
                e.printStackTrace();
            }
        } catch (Exception e) {
            ExceptionHandler exhandler = new ExceptionHandler();
            exhandler.handleException(e, getApplication());
        }
    }
}
