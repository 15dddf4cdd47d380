package com.belbera.astroguru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the dashboard job tests share: the back-end replacement in-process, a device in India, a
 * user whose sign-up is stored as MainActivity stores it, and waiting for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DashboardTestSupport {

    HttpServer server;

    /**
     * Each test gets its own back-end. The network country "in" is what makes the device count as
     * being in India.
     */
    @Before
    public void startServer() throws Exception {
        server = StartTest.startBackend();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso("in");
    }

    @After
    public void stopServer() {
        StartTest.stopBackend(server);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the preference file the app reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Mydata", 0);
    }

    /** The dashboard of a user who signed up as Asha Rao, born 5 March 1990 (Pisces), once its horoscope shows. */
    static ActivityController<homeActivity> dashboard(Intent intent) {
        // commit() writes synchronously, so the activity built next already sees the user.
        StartTest.signedUp().putString("userName", "Asha Rao").commit();
        ActivityController<homeActivity> controller = Robolectric.buildActivity(homeActivity.class, intent).setup();
        // setup() only runs create, start and resume. The horoscope comes later, from a background
        // fetch.
        waitFor(() -> text(controller.get(), R.id.dailyhororscope).length() > 0);
        return controller;
    }

    /**
     * The app's threads post their results to the main looper, and Robolectric runs those only
     * when the looper is idled. This idles it, then checks the condition every 20 ms. After 15 s
     * it fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        // The first idle lets callbacks that are already posted run before the first check.
        ShadowLooper.idleMainLooper();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The showing dialog that holds the view. */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first. Dismissed dialogs stay in the list, so isShowing()
        // skips them.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    /** Clicks the view and returns the activity it started, or null. */
    static Intent click(Activity activity, View view) {
        view.performClick();
        // Work the click posts runs before the started activity is read. getNextStartedActivity
        // consumes the intent, so each one is returned only once.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    static <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
        // Unchecked cast. The caller's T must match the class the intent names.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Today's horoscope for the sign, as the back-end replacement computes it. */
    String serverHoroscope(String sign, String lang) throws Exception {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so March is sent as month=2. The dashboard sends the
        // month the same way.
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/zodiac/fetchhoroscopesfordate?single=true&lang=" + lang
                + "&zodiac=" + sign + "&day=" + today.get(Calendar.DAY_OF_MONTH) + "&month=" + today.get(Calendar.MONTH) + "&year=" + today.get(Calendar.YEAR));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
