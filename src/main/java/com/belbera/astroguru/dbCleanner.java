/*
 * Broadcast receiver whose only action on any received intent is writing a debug log line.
 */
package com.belbera.astroguru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class dbCleanner extends BroadcastReceiver {
    public dbCleanner() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TESTNOTIFICATION2", "OnReceive");
    }
}
