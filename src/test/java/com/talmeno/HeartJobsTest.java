package com.talmeno;

import static com.belbera.astroguru.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StoreClient;
import com.belbera.astroguru.CircularTextView;
import com.belbera.astroguru.R;
import com.belbera.astroguru.StartTest;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.homeActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/** The heart-rate monitor, from the dashboard's heart tile, as a signed-up user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeartJobsTest.DrawableSurfaceView.class)
public class HeartJobsTest {

    /** Robolectric's surface holder hands out no canvas; this one gives the live chart a canvas and counts its traces. */
    @Implements(SurfaceView.class)
    public static class DrawableSurfaceView extends ShadowSurfaceView {
        /**
         * It is static so a test can reset and read it without the view's shadow, and atomic so a
         * count from any thread is kept.
         */
        static final AtomicInteger traces = new AtomicInteger();
        /**
         * There is one holder per shadow, so every getHolder() returns the same one.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock gets a fresh 320 x 120 bitmap. drawPath only counts, while other draw
                // calls go onto the bitmap.
                return new Canvas(Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawPath(Path path, Paint paint) {
                        traces.incrementAndGet();
                    }
                };
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** One result as the rating dialog's submit saves it. */
    private static final String SAVED = "{\"pnn50\":20,\"rmSSD\":45,\"sdnn\":50,\"averageRR\":800,\"MxDMn\":120,"
            + "\"medianHeartBeat\":74,\"maxHeartBeat\":76,\"minHeartBeat\":72,\"energyLevel\":62,\"stressLevel\":40,"
            + "\"healthRating\":4,\"accuracy\":90,\"keyInsightsId\":" + R.string.insights_high_hrv_low_pnn50 + ","
            + "\"pnn50Str\":\"medium_pnn50_day_0\",\"rmSSDStr\":\"high_rmssd_night_1\",\"sdnnStr\":\"low_sdnn_day_1\","
            + "\"energyString\":\"medium\",\"stressString\":\"low\",\"dateString\":\"Sun, Dec 13, 2026, 5:25 PM\","
            + "\"feelRatingValue\":4,\"moodRatingValue\":2}";

    private HttpServer server;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = StartTest.startBackend();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
        // This is committed before any activity is built, so every screen sees a signed-up user.
        StartTest.signedUp().commit();
    }

    @After
    public void stopServer() {
        StartTest.stopBackend(server);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so calls must follow the start order.
     * Building from that intent passes its extras, and idling runs what setup posted.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T to = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return to;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private String str(String name) {
        // Names are built at run time, e.g. heart_ plus a rating, so the id is looked up by name.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The dashboard's heart tile opens the history. */
    private HeartHistoryActivity history() {
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        tap(home.findViewById(R.id.heart_layout));
        return follow(home, HeartHistoryActivity.class);
    }

    private HeartIntroActivity intro;
    /**
     * This starts at 0, so the first monitor() does not wait: 0 + 10 500 minus the current time is
     * negative.
     */
    private static long measuredAt;

    /** History, its heart-rate button, the intro's start, the camera permission granted: the monitor. */
    private HeartRateMonitor monitor() throws InterruptedException {
        // The last measurement's instruction thread reads its stop flag every 10 s; one started
        // sooner keeps it stepping the shared instruction index as well
        Thread.sleep(Math.max(0, measuredAt + 10_500 - System.currentTimeMillis()));
        HeartHistoryActivity history = history();
        tap(history.findViewById(R.id.heart_rate_button));
        intro = follow(history, HeartIntroActivity.class);
        tap(intro.findViewById(R.id.heart_intro_start_button));
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric answers no permission request, so the grant is made first and the result is
        // then handed to the intro by hand.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        intro.onRequestPermissionsResult(request.requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        return follow(intro, HeartRateMonitor.class);
    }

    private static Camera camera() throws Exception {
        Field field = HeartRateMonitor.class.getDeclaredField("camera");
        field.setAccessible(true);
        // camera is a static field that is null once the camera closes, and measure() loops on
        // that.
        return (Camera) field.get(null);
    }

    /** A preview frame of the camera's size: every pixel of luma y, chroma V = v, U = 128. */
    private static byte[] frame(int y, int v) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        int pixels = size.width * size.height;
        // NV21 is width * height luma bytes, then one V, U pair per 2 x 2 block, half as many
        // bytes again. For example, 4 x 2 pixels take 8 + 4 = 12.
        byte[] nv21 = new byte[pixels * 3 / 2];
        Arrays.fill(nv21, 0, pixels, (byte) y);
        for (int i = pixels; i < nv21.length; i += 2) {
            // NV21 samples are unsigned, so (byte) 200 stands for 200 even though the byte is
            // negative.
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) 128;
        }
        return nv21;
    }

    /** The camera hands a frame to the preview callback. */
    private static void deliver(byte[] nv21) throws Exception {
        Shadows.shadowOf(camera()).invokePreviewCallback(nv21);
        ShadowLooper.idleMainLooper();
    }

    private void saveResult() {
        prefs.edit().putString("HeartResultsArray", "[" + SAVED + "]").commit();
    }

    private static View row(HeartHistoryActivity history) {
        RecyclerView list = history.findViewById(R.id.historyListView);
        assertEquals(1, list.getAdapter().getItemCount());
        return list.getChildAt(0);
    }

    @Test
    public void imageProcessingAveragesRedAndLumaOverAnNv21Frame() {
        // 4 x 2 pixels: luma rows 100 and 140; the left pixel pair has V 200 (red), the right one V 128.
        byte[] nv21 = {100, 100, 100, 100, (byte) 140, (byte) 140, (byte) 140, (byte) 140, (byte) 200, (byte) 128, (byte) 128, (byte) 128};
        Pair<Float, Float> redAndLuma = ImageProcessing.decodeYUV420SPtoRedAvg(nv21, 2, 4);
        // red per pixel, BT.601: (1192 (Y - 16) + 1634 (V - 128)) >> 10, clamped to 0..255: 212 212 97 97 / 255 255 144 144
        assertEquals(177f, redAndLuma.first, 0f);
        // The red sum is 212 + 212 + 97 + 97 + 255 + 255 + 144 + 144 = 1416, and 1416 / 8 = 177.
        // Luma is (4 * 100 + 4 * 140) / 8 = 120.
        assertEquals(120f, redAndLuma.second, 0f);

        // Y 10 is under 16 and V 0 under 128, so red comes out negative and clamps to 0, while
        // luma stays 10.
        byte[] dark = {10, 10, 10, 10, 0, (byte) 128};
        assertEquals(new Pair<>(0f, 10f), ImageProcessing.decodeYUV420SPtoRedAvg(dark, 2, 2));
    }

    @Test
    public void historyOnAFreshInstallIsEmptyAndItsButtonOpensTheIntro() {
        HeartHistoryActivity history = history();
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_history_view).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.historyListView).getVisibility());
        tap(history.findViewById(R.id.heart_rate_button));
        assertTrue(history.isFinishing());
        follow(history, HeartIntroActivity.class);
    }

    @Test
    public void measuringAFingertipPulsingAt72BpmSavesANearbyRateAndShowsIt() throws Exception {
        HeartRateMonitor monitor = monitor();
        DrawableSurfaceView.traces.set(0);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        // now - start never reaches Long.MAX_VALUE, so the finger is never lifted.
        Dialog rating = measure(Long.MAX_VALUE);
        assertTrue("no rating dialog", rating != null && rating.isShowing());
        assertTrue(Integer.parseInt(text(monitor, R.id.progressView).replace("%", "")) >= 90);
        // 1.2 pulses a second is 72 a minute; the shown rate may be off by 8, the saved one by 5.
        assertTrue(Math.abs(Integer.parseInt(text(monitor, R.id.heart_beat_text)) - 72) <= 8);
        assertTrue(DrawableSurfaceView.traces.get() > 0);
        String instruction = text(monitor, R.id.display_text);
        // There are 15 names: i / 5 picks 0..2 and i % 5 picks 0..4, so i 7 is
        // heart_1_instruction_str2.
        assertTrue(instruction, IntStream.range(0, 15).anyMatch(i -> str("heart_" + i / 5 + "_instruction_str" + i % 5).equals(instruction)));

        ((RatingBar) rating.findViewById(R.id.physical_rating_bar)).setRating(4);
        ((RatingBar) rating.findViewById(R.id.mood_rating_bar)).setRating(2);
        tap(rating.findViewById(R.id.submitrating));
        JSONArray saved = new JSONArray(prefs.getString("HeartResultsArray", null));
        assertEquals(1, saved.length());
        JSONObject result = saved.getJSONObject(0);
        // This is integer division: averageRR 833 gives 72, and 800 gives 75.
        int bpm = 60000 / result.getInt("averageRR");
        assertTrue("measured " + bpm + " BPM", Math.abs(bpm - 72) <= 5);
        assertEquals(4, result.getInt("feelRatingValue"));
        assertEquals(2, result.getInt("moodRatingValue"));
        assertTrue(monitor.isFinishing());

        HeartBeatResultsActivity shown = follow(monitor, HeartBeatResultsActivity.class);
        assertEquals(String.valueOf(bpm), text(shown, R.id.heart_beat_range));
        assertEquals(result.getInt("stressLevel") + "%", text(shown, R.id.stress));
        assertEquals(str("heart_" + result.getInt("healthRating")), text(shown, R.id.heart_classification));
        tap(shown.findViewById(R.id.historyButton));
        HeartHistoryActivity history = follow(shown, HeartHistoryActivity.class);
        assertEquals(bpm + " BPM", text(row(history), R.id.heart_result_bpm));
    }

    /**
     * A red fingertip (red average about 235) whose luma pulses 1.2 times a second, a frame every
     * 33 ms, lifted for 4 s from liftAt ms on, until the camera closes: the rating dialog it
     * brought, or null.
     */
    private static Dialog measure(long liftAt) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        long start = System.currentTimeMillis();
        // The loop stops on a dialog other than the one showing before, on a closed camera (null),
        // or after 120 s. Comparing with before keeps an earlier dialog from ending it.
        while (ShadowDialog.getLatestDialog() == before && camera() != null && System.currentTimeMillis() - start < 120_000) {
            long now = System.currentTimeMillis();
            boolean lifted = now - start >= liftAt && now - start < liftAt + 4000;
            // Pulsing frames at Y 110..130 with V 200 give a red average near 235, e.g. Y 120:
            // (1192 * 104 + 1634 * 72) >> 10 = 235. A lifted frame (Y 100, V 128) gives 97, below
            // the 150 a frame needs to count.
            deliver(lifted ? frame(100, 128) : frame((int) Math.round(120 + 10 * Math.sin(2 * Math.PI * 1.2 * now / 1000.0)), 200));
            // Only the rest of 33 ms is slept, which keeps frames near 30 a second whatever
            // delivery took.
            Thread.sleep(Math.max(0, now + 33 - System.currentTimeMillis()));
        }
        // monitor() reads this to hold off the next measurement.
        measuredAt = System.currentTimeMillis();
        return ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCleanMeasurementAfterOneWithTheFingerLiftedGivesAResult() throws Exception {
        HeartRateMonitor lifted = monitor();
        // The finger is lifted from 5 s to 9 s after the first frame, and a rating dialog still
        // appears.
        Dialog first = measure(5000);
        assertTrue("no rating dialog", first != null && first.isShowing());
        tap(first.findViewById(R.id.submitrating));
        assertTrue(lifted.isFinishing());

        // Back on the intro, the user starts again
        tap(intro.findViewById(R.id.heart_intro_start_button));
        // The intro stayed open under the monitor, so its button starts the next one.
        follow(intro, HeartRateMonitor.class);
        Dialog rating = measure(Long.MAX_VALUE);
        assertTrue("no rating dialog", rating != null && rating.isShowing());
    }

    @Test
    public void framesWithoutAFingerOrWithSaturatedLightAreNotCounted() throws Exception {
        HeartRateMonitor monitor = monitor();
        // A red average of 150 is the lowest that counts: Y 144 gives (1192 * 128) >> 10 = 149,
        // and Y 145 gives 150.
        deliver(frame(144, 128));   // red average 149: no finger
        assertEquals(0, HeartRateMonitor.brightnessSamples.size());
        assertFalse(HeartRateMonitor.recordingStarted);
        deliver(frame(145, 128));   // red average 150
        assertEquals(1, HeartRateMonitor.brightnessSamples.size());
        deliver(frame(255, 255));   // red average 255: light saturated
        assertEquals(1, HeartRateMonitor.brightnessSamples.size());
        assertEquals(app.getString(R.string.display_instruction_warn2), text(monitor, R.id.display_text));
        // Of these two, 254 counts and 255 does not.
        deliver(frame(235, 128));   // red average 254
        assertEquals(2, HeartRateMonitor.brightnessSamples.size());

        // The camera is read before the stop, because closing it clears the static field.
        Camera camera = camera();
        tap(monitor.findViewById(R.id.stop_button));
        assertTrue(monitor.isFinishing());
        assertTrue(Shadows.shadowOf(camera).isReleased());
    }

    @Test
    public void aSavedResultOpensFromHistoryWithItsValuesAndNoHistoryButton() {
        saveResult();
        HeartHistoryActivity history = history();
        View row = row(history);
        assertEquals("Sun, Dec 13, 2026, 5:25 PM", text(row, R.id.heart_result_date));
        // 75 is 60000 / averageRR 800; the stored median of 74 is not what the row shows.
        assertEquals("75 BPM", text(row, R.id.heart_result_bpm));
        tap(row);
        HeartBeatResultsActivity result = follow(history, HeartBeatResultsActivity.class);
        assertEquals("75", text(result, R.id.heart_beat_range));
        assertEquals("40%", text(result, R.id.stress));
        assertEquals("62%", text(result, R.id.energy));
        CircularTextView energy = result.findViewById(R.id.energy);
        assertEquals(R.color.leo, energy.getPrimaryColor());
        assertEquals(R.color.light_grey, energy.getSecondaryColor());
        assertEquals(str("energy_grade_medium"), text(result, R.id.energy_level_desc));
        assertEquals(str("stress_grade_low"), text(result, R.id.stress_level_desc));
        assertEquals(str("heart_4"), text(result, R.id.heart_classification));
        assertEquals("90%", text(result, R.id.accuracy));
        // 45ms is rmSSD; sdnn 50 is not what this field shows.
        assertEquals("45ms", text(result, R.id.variability));
        assertEquals(app.getString(R.string.insights_high_hrv_low_pnn50), text(result, R.id.heart_insights));
        // There is one bullet per advice name, prefixed with recommendations_, in pnn50, rmSSD,
        // sdnn order, with a blank line between.
        assertEquals("\u2022\t\t" + str("recommendations_medium_pnn50_day_0") + "\n\n\u2022\t\t" + str("recommendations_high_rmssd_night_1")
                + "\n\n\u2022\t\t" + str("recommendations_low_sdnn_day_1"), text(result, R.id.recommendations));
        assertEquals("Sun, Dec 13, 2026, 5:25 PM", text(result, R.id.dateTimeText));
        // When opened from history the button is hidden, while after a measurement it is there to
        // tap.
        assertEquals(View.GONE, result.findViewById(R.id.historyButton).getVisibility());
    }

    @Test
    public void insightsLockOnAFreshInstallAfterTwoResultsUntilAPurchase() {
        saveResult();
        HeartHistoryActivity history = history();
        // Every open counts: on a fresh install the first two show insights and the third locks
        // them.
        for (int shown = 0; shown < 2; shown++) {
            assertEquals(View.VISIBLE, openRow(history).findViewById(R.id.heart_insights).getVisibility());
        }
        HeartBeatResultsActivity result = openRow(history);
        assertEquals(View.GONE, result.findViewById(R.id.heart_insights).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.recommendations).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.premium_button_reco).getVisibility());
        tap(result.findViewById(R.id.premium_button_insights));
        // The tap alone does not set premiumUpgraded.
        assertFalse(BillingManager.premiumUpgraded);
        try {
            StoreClient.recordPurchase(BillingManager.PREMIUM_SUBSCRIPTION);
            ShadowLooper.idleMainLooper();
            result = openRow(history);
            assertEquals(View.VISIBLE, result.findViewById(R.id.heart_insights).getVisibility());
            assertEquals(View.GONE, result.findViewById(R.id.premium_button_insights).getVisibility());
        } finally {
            // Purchases and premiumUpgraded are static, so they are reset for later tests.
            StoreClient.clearPurchases();
            BillingManager.premiumUpgraded = false;
        }
    }

    private static HeartBeatResultsActivity openRow(HeartHistoryActivity history) {
        tap(row(history));
        return follow(history, HeartBeatResultsActivity.class);
    }
}
