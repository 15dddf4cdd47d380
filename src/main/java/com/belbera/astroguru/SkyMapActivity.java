/*
 * Shows one web page in a WebView below a toolbar. Links stay inside the view, a bundled error
 * page replaces the content when a load fails, and a progress bar follows load progress. onCreate
 * sets up the WebView and both of its clients before it loads getPageUrl(). onBackPressed steps
 * back through the web history before it leaves the screen, keeping a count across presses.
 */
package com.belbera.astroguru;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.detection.ScreenTracker;

public class SkyMapActivity extends AppCompatActivity {

    private WebView webView;

    private ProgressBar progressBar;

    /**
     * Counts back presses spent on web history. It resets only when the default back action runs.
     */
    private int backPressCount=0;

    @Override
    public void onBackPressed() {
        // Steps back through the page history for at most six presses. With a long history,
        // presses one to six call goBack and raise the count to 6, and the seventh press leaves
        // the screen. If there is no history, the first press leaves.
        if (backPressCount<6 && webView.canGoBack())
        {
            backPressCount++;
            webView.goBack();
        }
        else
        {
            backPressCount=0;
            super.onBackPressed();
        }
    }

    /** The page this screen shows. */
    protected String getPageUrl() {
        // Subclasses can override this to reuse the screen, because onCreate loads whatever this
        // returns.
        return "https://theskylive.com/planetarium";
    }

    /**
     * Leaves through the default back handling, skipping both the web history and the counter, and
     * ignores any exception that handling throws.
     */
    public void back(){
        try {
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sky_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        new ScreenTracker().trackScreen("SkyMapActivity", (Application) getApplication());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.map_content_view);
        // DOM storage, the web database and JavaScript are all enabled before any page loads, so
        // the page's scripts and storage work from the first load.
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = findViewById(R.id.loadProgressBar);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view,String url){
                super.onPageFinished(view,url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the content with the error page bundled in the app's
                // assets.
                webView.loadUrl("file:///android_asset/www/myerrorpage.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView. Returning true tells WebView that the
                // load is handled here.
                view.loadUrl(url);
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress){
                try {
                    // Below 75 percent the bar follows the progress, and from 75 on it is hidden.
                    // For example, 40 sets the bar to 40 and 80 hides it.
                    if (newProgress >= 75)
                        progressBar.setVisibility(View.INVISIBLE);
                    else
                        progressBar.setProgress(newProgress);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ExceptionHandler exceptionHandler=new ExceptionHandler();
                    exceptionHandler.handleException(e,getApplication());
                }
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // in KitKat or later, use hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // pre-KitKat, only support software rendering
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(getPageUrl());
        new GAEventTracker().trackGAEvent((Application) getApplication(),"LoadEvent","SkyMapActivityLoaded");
    }
}
