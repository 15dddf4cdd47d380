package com.belbera.astroguru;

import android.content.SharedPreferences;

import com.belbera.astroguru.alarms.NewsJobCreator;
import com.belbera.astroguru.layers.LayerManager;
import com.belbera.astroguru.utils.Constants;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application: holds the analytics trackers, the Tag Manager container and the star-map
 * layers, sets up the job library and stamps the first launch.
 */
public class Application extends android.app.Application {

    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ContainerHolder containerHolder;
    private LayerManager layerManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The creator is registered on every process start, so jobs the library runs after a
        // restart find it.
        JobManager.create(this).addJobCreator(new NewsJobCreator());
        // Mode 0 is MODE_PRIVATE: the same "Mydata" file the other screens open.
        SharedPreferences prefs = getSharedPreferences("Mydata", 0);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        // Only the very first launch writes this; later launches keep the original time.
        if (!prefs.contains(Constants.APP_FIRST_LAUNCH)) {
            editor.putLong(Constants.APP_FIRST_LAUNCH, now);
        }
        // On a fresh install both stamps get the same now.
        if (!prefs.contains(Constants.APP_LAUNCH_FORCE_PREMIUM)) {
            editor.putLong(Constants.APP_LAUNCH_FORCE_PREMIUM, now);
        }
        // apply writes in the background; with both keys already present it writes nothing new.
        editor.apply();
    }

    /** The analytics tracker, made once. */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.GOOGLE_ANALYTICS_CODE);
        }
        return mTracker;
    }

    public synchronized FirebaseAnalytics getmFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    public TagManager getTagManager() {
        return TagManager.getInstance(this);
    }

    public ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public void setContainerHolder(ContainerHolder containerHolder) {
        this.containerHolder = containerHolder;
    }

    /**
     * Lazily made under the lock, so callers on any thread share one LayerManager.
     */
    public synchronized LayerManager getLayerManager() {
        if (layerManager == null) {
            layerManager = new LayerManager();
        }
        return layerManager;
    }
}
