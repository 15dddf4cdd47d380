package com.belbera.astroguru.consultancy;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belbera.astroguru.Application;
import com.belbera.astroguru.R;
import com.belbera.astroguru.detection.ScreenTracker;

/**
 * Books a consultation with an astrologer: shows the consultation site in a WebView, as
 * SkyMapActivity shows its page.
 */
public class ConsultancyActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sky_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        new ScreenTracker().trackScreen("ConsultancyActivity", (Application) getApplication());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.map_content_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        final ProgressBar progressBar = findViewById(R.id.loadProgressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.loadUrl("file:///android_asset/www/myerrorpage.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 75)
                    progressBar.setVisibility(View.INVISIBLE);
                else
                    progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl("https://consult.example/appointment/");
    }
}
