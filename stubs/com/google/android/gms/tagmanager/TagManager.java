// Stand-in for Google Tag Manager (not served here): reads the default container resource for real.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The default container is a raw resource holding a JSON object of keys and string values; no
 * server is asked.
 */
public class TagManager {

    private static TagManager instance;

    private final Context context;
    private boolean verboseLogging;

    private TagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verboseLogging = enabled;
    }

    /** Reads the default container; the holder's status fails when the resource can't be read. */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResource) {
        Map<String, String> values = new HashMap<>();
        Status status = Status.RESULT_SUCCESS;
        // The resource is read on the calling thread before this returns; the real TagManager
        // loads in the background.
        try (InputStream in = context.getResources().openRawResource(defaultContainerResource)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
        } catch (Exception e) {
            Log.e("TagManager", "default container " + containerId + " unreadable", e);
            status = Status.RESULT_INTERNAL_ERROR;
        }
        if (verboseLogging) {
            Log.v("TagManager", "container " + containerId + ": " + values);
        }
        return new LoadedResult(new ContainerHolder(new Container(values), status));
    }

    /** A result that is already there; callbacks get it on the main looper. */
    private static class LoadedResult extends PendingResult<ContainerHolder> {
        private final ContainerHolder holder;

        LoadedResult(ContainerHolder holder) {
            this.holder = holder;
        }

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        /**
         * Cancel is ignored and callbacks still run; a canceled real PendingResult delivers
         * nothing.
         */
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(holder);
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
