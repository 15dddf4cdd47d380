// Stand-in for Firebase Remote Config (not served here): answers from the defaults XML it reads.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no server, so a fetch activates nothing new.
 */
public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** There is no server to fetch from, so the fetch settings change nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads the <defaultsMap> of <entry><key/><value/></entry> items from the XML resource. */
    public Task<Void> setDefaultsAsync(int xmlResource) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlResource)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** No server answers, so nothing new is activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** True for the values 1, true, t, yes, y and on (any case); false otherwise or when absent. */
    public synchronized boolean getBoolean(String key) {
        String value = defaults.get(key);
        if (value == null) {
            return false;
        }
        switch (value.toLowerCase()) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }
}
