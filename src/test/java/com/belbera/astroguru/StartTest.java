package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.news.tagging.TaggingUtils;
import com.news.utils.NewsUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server and app state.
        server = startBackend();
    }

    @After
    public void stopServer() {
        stopBackend(server);
    }

    /**
     * Starts the back-end replacement on a free port, points the app at it and gives the device its id.
     * Like a new app process, no article is read or tagged in memory yet (earlier tests in this JVM
     * read and tagged some).
     */
    public static HttpServer startBackend() throws Exception {
        // These static lists and maps survive between tests in one JVM. Setting tagsMap to null,
        // not clearing it, leaves it as before its first use.
        Field read = NewsUtils.class.getDeclaredField("readArticleIds");
        read.setAccessible(true);
        ((List<?>) read.get(null)).clear();
        Field pending = TaggingUtils.class.getDeclaredField("pendingTags");
        pending.setAccessible(true);
        ((Set<?>) pending.get(null)).clear();
        Field tags = TaggingUtils.class.getDeclaredField("tagsMap");
        tags.setAccessible(true);
        tags.set(null, null);
        // Port 0 lets the system choose a free port. The property points the app at it.
        HttpServer server = BackendServer.start(0);
        System.setProperty("astroguru.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // The same device id as Start, so the back end sees one device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return server;
    }

    public static void stopBackend(HttpServer server) {
        server.stop(0);
        // The property is cleared so later tests without a server do not reach a stopped address.
        System.clearProperty("astroguru.server");
    }

    /** What MainActivity stores on sign-up for Asha, born 5 March 1990 (Pisces); the caller commits. */
    public static SharedPreferences.Editor signedUp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Mydata", Context.MODE_PRIVATE).edit()
                .putString("userName", "Asha").putString("Zodiac", "Pisces").putString("YourZodiac", "Pisces")
                .putString("NotificationFlag", "On").putString("PartnerZodiac", "null")
                .putString("DateOfBirth", "March 05,1990");
    }

    /**
     * A real down/up pair at (1,1), 10 ms apart, goes through the view's touch handling, unlike
     * performClick. The view must be shown, or the tap fails the test.
     */
    public static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The view posts its click on ACTION_UP, and the idle runs it.
        ShadowLooper.idleMainLooper();
    }

    /** Whether a TextView with this text shows inside the view, as a user would read it. */
    public static boolean showsText(View view, String text) {
        // isShown also checks every ancestor, so text under a hidden parent does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void freshInstallSignsUpThenOpensTheDashboard() {
        homeActivity first = Robolectric.buildActivity(homeActivity.class).setup().get();
        // Without a stored profile the dashboard sends the user to sign-up.
        Intent signUp = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), signUp.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, signUp).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.name)).setText("Asha");
        main.findViewById(R.id.dateOfBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March, since DatePicker months start at 0.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tap(main.findViewById(R.id.continuebutton1));

        Intent dashboard = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(homeActivity.class.getName(), dashboard.getComponent().getClassName());
        homeActivity home = Robolectric.buildActivity(homeActivity.class, dashboard).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Pisces", ((TextView) home.findViewById(R.id.changeZodiac)).getText().toString());

        homeActivity again = Robolectric.buildActivity(homeActivity.class).setup().get();
        // Once the profile is stored, a new dashboard stays and starts nothing.
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
    }
}
