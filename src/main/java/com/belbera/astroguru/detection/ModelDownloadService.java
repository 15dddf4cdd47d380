/*
 * An IntentService that, on its background worker thread, initializes the hand model interpreter
 * through ModelLoader with the application context and a true flag.
 */
package com.belbera.astroguru.detection;

import android.app.IntentService;
import android.content.Intent;

import com.belbera.astroguru.ml.ModelLoader;

public class ModelDownloadService extends IntentService {

    public ModelDownloadService() {
        super("ModelDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ModelLoader.initHandModelInterpreter(this.getApplicationContext(), true);
    }
}
