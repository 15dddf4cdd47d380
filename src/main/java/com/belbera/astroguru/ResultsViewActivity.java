package com.belbera.astroguru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belbera.astroguru.detection.ImageDetectionService;
import com.belbera.astroguru.utils.AdLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the palm reading one detected line at a time, in the order head, heart, fate, life. The
 * line fragments ask for the next or previous line by broadcast; next on the last line starts
 * over.
 */
public class ResultsViewActivity extends FragmentActivity {

    private final List<String> lineTypes = new ArrayList<>();
    private float scaleRatioX;
    private float scaleRatioY;
    private String shareUrl;
    private String handFile;
    private boolean isSavedResult;

    private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An unknown or missing lineType gives -1: next then shows the first line and back
            // does nothing.
            int index = lineTypes.indexOf(intent.getStringExtra("lineType"));
            if ("android.intent.action.SWITCH_TAB".equals(intent.getAction())) {
                // Next wraps: with all four lines, next from LIFE_LINE (3) gives (3 + 1) % 4 = 0,
                // HEAD_LINE.
                showLine((index + 1) % lineTypes.size());
            } else if (index > 0) {
                showLine(index - 1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        scaleRatioX = intent.getFloatExtra("scaleRatioX", 1f);
        scaleRatioY = intent.getFloatExtra("scaleRatioY", 1f);
        shareUrl = intent.getStringExtra("shareUrl");
        handFile = intent.getStringExtra("handFile");
        isSavedResult = intent.getBooleanExtra("isSavedResult", false);

        boolean[] lines = ImageDetectionService.getLines();
        String[] names = {"HEAD_LINE", "HEART_LINE", "FATE_LINE", "LIFE_LINE"};
        for (int i = 0; i < names.length; i++) {
            // With no detection result, or a shorter one, the missing lines are shown rather than
            // dropped.
            if (lines == null || lines.length <= i || lines[i]) {
                lineTypes.add(names[i]);
            }
        }
        IntentFilter filter = new IntentFilter("android.intent.action.SWITCH_TAB");
        filter.addAction("android.intent.action.SWITCH_BCK_TAB");
        // Not exported: only broadcasts sent from inside this app reach the receiver.
        registerReceiver(switchReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // On recreation the fragment manager restores the shown line, so none is added again.
        if (savedInstanceState == null && !lineTypes.isEmpty()) {
            showLine(0);
        }
    }

    private void showLine(int index) {
        Bundle args = new Bundle();
        args.putString("lineType", lineTypes.get(index));
        args.putBoolean("isSavedResult", isSavedResult);
        if (handFile != null) {
            args.putString("handFile", handFile);
        }
        args.putString("shareUrl", shareUrl);
        ResultsViewFragment fragment = new ResultsViewFragment();
        fragment.setArguments(args);
        // Allows state loss because a broadcast can arrive after the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(switchReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A back press shows an ad instead of leaving; back() does the real back navigation.
        AdLoader.showAd(this, "ResultsViewActivity");
    }

    public void back() {
        try {
            // Any exception from the back navigation is dropped.
            super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    public float getScaleRatioX() {
        return scaleRatioX;
    }

    public float getScaleRatioY() {
        return scaleRatioY;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
