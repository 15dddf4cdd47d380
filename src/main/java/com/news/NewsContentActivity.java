package com.news;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.detection.ScreenTracker;
import com.belbera.astroguru.homeActivity;
import com.belbera.astroguru.utils.AdLoader;
import com.news.tagging.TaggingUtils;
import com.news.utils.NewsUtils;

/**
 * Shows one article's page in a WebView and marks the article read. Back leaves through the ad
 * path.
 */
public class NewsContentActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private boolean notification;

    @Override
    public void onBackPressed() {
        // Back goes through AdLoader; back() performs the actual navigation.
        AdLoader.showAd(this, "NewsContentActivity");
    }

    /**
     * Any exception while leaving is swallowed, so a failure leaves the user on this page and
     * nothing is reported.
     */
    public void back() {
        try {
            // Opened from a notification with nothing below it, back goes to the dashboard, which
            // opens the news home for the newsIntent extra.
            if (notification && isTaskRoot()) {
                Intent intent = new Intent(this, homeActivity.class);
                intent.putExtra("newsIntent", true);
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String articleID = intent.getStringExtra("articleID");
        String url = intent.getStringExtra("url");
        getSupportActionBar().setTitle(intent.getStringExtra("title"));
        getSupportActionBar().setSubtitle(intent.getStringExtra("publisher"));
        // Kept in a field because back() also checks it, long after onCreate has returned.
        notification = intent.getBooleanExtra("notification", false);

        SharedPreferences prefs = getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        // The article is marked read before the page loads, so it counts as read even when the
        // load fails.
        NewsUtils.addItem(articleID, prefs, this);
        if (notification) {
            // The list tags the view when it opens an article; a notification has not.
            try {
                TaggingUtils.addTag(prefs, articleID, intent.getStringArrayListExtra("tags"), "view", getApplicationContext());
            } catch (Exception e) {
                ExceptionHandler.handleException(e, this, false);
                e.printStackTrace();
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notificationId extra this cancels notification 0.
            notificationManager.cancel(intent.getIntExtra("notificationId", 0));
        }

        new ScreenTracker().trackScreen("NewsContentPage", (Application) getApplication());

        webView = findViewById(R.id.news_content_view);
        // Article pages that need DOM storage or JavaScript would otherwise render broken or
        // blank.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = findViewById(R.id.loadProgressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with the bundled error page. It loads through the
                // field, which holds the same WebView as view.
                webView.loadUrl("file:///android_asset/www/myerrorpage.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView rather than in a browser.
                view.loadUrl(url);
                // Returning true after loading it ourselves stops the WebView from also handling
                // the same URL.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 75 rather than 100, so the page shows while its slower parts
                // finish. Nothing sets it visible again, so later link loads show no progress.
                if (newProgress >= 75)
                    progressBar.setVisibility(View.INVISIBLE);
                else
                    progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl(url);
    }
}
