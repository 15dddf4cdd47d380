/*
 * Robolectric tests drive the palmistry flow from the dashboard through camera capture, the
 * detection service and the results, report or premium screens, against a local backend started
 * before each test. The shadowed camera answers every picture with a synthetic JPEG kept in a
 * static field, which setUp resets and some tests replace before scanning. pump steps the main
 * looper and redraws the current screen until a condition holds, while started and open pull
 * launched activities from the application's queue and build them. A scan must go in order:
 * openCamera, capture, run the service intent, tap accept, then open the next screen.
 */
package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbera.astroguru.activities.PalmistryActivity;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.detection.ImageDetectionService;
import com.belbera.astroguru.detection.utils.LineUtils.LineType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Palmistry from the dashboard: offline scan, saved results, reject and back, online report, premium. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PalmistryJobsTest.PalmCamera.class)
public class PalmistryJobsTest {

    /** The back camera: focuses at once, and a picture is the photo the test holds. */
    @Implements(Camera.class)
    public static class PalmCamera extends ShadowCamera {
        /**
         * Shared between the test and the shadow; it must be set before takePicture runs, so setUp
         * assigns it for every test.
         */
        static byte[] photo;
        /**
         * The shadowed Camera instance, handed back to each callback as the camera argument.
         */
        @RealObject Camera camera;

        /**
         * Reports success synchronously, so the capture never waits for a focus event.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, camera);
        }

        /**
         * Only the JPEG callback is called; the shutter and raw callbacks are ignored and receive
         * nothing.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(photo, camera);
        }
    }

    /**
     * Indexed like ImageDetectionService.getLines and the next-line walk below: 0 head, 2 fate,
     * with heart and life at 1 and 3 in the order the test comment gives. lineAt matches pixels
     * exactly, so each entry must equal the colour the results screen paints.
     */
    private static final int[] LINE_COLOURS = {0xFF00C853, 0xFFF44336, 0xFFFC50B8, 0xFF4DB6AC};
    /**
     * Started in setUp and stopped in tearDown, so every test gets its own backend.
     */
    private HttpServer server;
    private android.app.Application app;
    /**
     * The activity pump redraws; it stays null until open or a test sets it, and pump then skips
     * drawing.
     */
    private Activity screen;
    /**
     * Kept so a test can pause and resume PalmistryActivity after the scan.
     */
    private ActivityController<PalmistryActivity> palmistry;

    @Before
    public void setUp() throws Exception {
        server = StartTest.startBackend();
        app = RuntimeEnvironment.getApplication();
        // What MainActivity stores on sign-up
        StartTest.signedUp().putString("DateOfBirth", "05-03-1990").putBoolean("showRect", false).commit();
        // Default photo: a right hand with lit skin and darker lines; tests needing a left hand or
        // a dark image replace it.
        PalmCamera.photo = palmPhoto(Color.rgb(225, 180, 150), Color.rgb(110, 55, 55), false);
    }

    @After
    public void tearDown() {
        StartTest.stopBackend(server);
    }

    /**
     * The preferences file the app reads; tests seed flags and counts here and read back the
     * stored line keys.
     */
    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
    }

    /**
     * A palm in the hand outline with heart, head, life and fate lines, as the back camera sees it:
     * landscape 1280x960. A left palm is the right one mirrored, like the outlines.
     */
    static byte[] palmPhoto(int skinColour, int lineColour, boolean left) {
        // Drawn in portrait and rotated at the end, so the returned JPEG is the landscape frame
        // the camera would give.
        Bitmap portrait = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(portrait);
        if (left) {
            // Mirrors about the vertical line x = 480, the middle of the 960-wide canvas, so every
            // later shape is flipped left to right.
            c.scale(-1, 1, 480, 0);
        }
        c.drawColor(Color.rgb(60, 60, 70));
        // Scales a 180 by 320 design grid to pixels: x = 5.333 and y = 4, so the oval's left-top
        // corner (35, 145) lands at (186.7, 580).
        float x = 960 / 180f, y = 1280 / 320f;
        Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
        skin.setColor(skinColour);
        c.drawOval(35 * x, 145 * y, 140 * x, 285 * y, skin);
        float[][] fingers = {{42, 95}, {64, 70}, {86, 62}, {108, 80}};
        for (float[] f : fingers) {
            // Each finger runs from its own top down to grid row 200, past the oval's top at 145,
            // so fingers join the palm without a gap.
            c.drawRect(f[0] * x, f[1] * y, (f[0] + 16) * x, 200 * y, skin);
        }
        c.drawRect(132 * x, 150 * y, 160 * x, 240 * y, skin);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(lineColour);
        line.setStyle(Paint.Style.STROKE);
        // The stroke width is in pixels and is not scaled by the grid factors.
        line.setStrokeWidth(10);
        // Each row holds a start, a control and an end grid point for one quadratic curve.
        float[][] curves = {{45, 160, 90, 150, 132, 165}, {50, 195, 90, 195, 130, 210}, {130, 195, 100, 230, 115, 280}, {88, 280, 87, 235, 86, 190}};
        for (float[] p : curves) {
            Path path = new Path();
            path.moveTo(p[0] * x, p[1] * y);
            path.quadTo(p[2] * x, p[3] * y, p[4] * x, p[5] * y);
            c.drawPath(path, line);
        }
        Matrix m = new Matrix();
        // A 270-degree turn makes the 960x1280 portrait bitmap 1280x960 wide; filtering is off.
        m.postRotate(270);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so decoded colours are near but not equal to the drawn
        // ones.
        Bitmap.createBitmap(portrait, 0, 0, 960, 1280, m, false).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Lets time pass on the main looper (and the screen redraw) until done holds. */
    private void pump(long millis, BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time; once it passes with done still false, the assertion
        // fails the test.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 20 ms and runs whatever tasks fall due in that
            // time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View decor = screen == null ? null : screen.getWindow().getDecorView();
            // Drawing starts only once the window is laid out; rendering into a throwaway bitmap
            // runs the views' draw code as a real frame would.
            if (decor != null && decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            // Real sleep gives other threads time to progress between looper steps.
            Thread.sleep(20);
        }
    }

    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The timeout is one second longer than the wait, so the deadline assertion cannot fire
        // before end passes.
        pump(millis + 1000, () -> System.currentTimeMillis() > end);
    }

    private Intent started(Class<?> type) {
        Intent intent;
        // Each call removes an intent from the queue, so intents for other classes are dropped
        // while searching; returns null once the queue is empty.
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component, such as implicit ones, never match.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    private <T extends Activity> T open(Class<T> type) throws InterruptedException {
        Intent[] intent = new Intent[1];
        // A one-slot array lets the lambda keep the intent it found; waits up to two minutes.
        pump(120000, () -> (intent[0] = started(type)) != null);
        // setup takes the activity to resumed, and it becomes the screen pump redraws.
        T activity = Robolectric.buildActivity(type, intent[0]).setup().get();
        screen = activity;
        return activity;
    }

    /** Dashboard tile, then the male (right hand) or female (left hand) button, granting the permissions asked for. */
    private CamActivity openCamera(boolean female) throws InterruptedException {
        // A fresh dashboard is built on every call, so each scan starts from the tile.
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        pump(5000, () -> home.findViewById(R.id.palmistryContainer) != null);
        home.findViewById(R.id.palmistryContainer).performClick();
        Intent[] intent = new Intent[1];
        pump(5000, () -> (intent[0] = started(PalmistryActivity.class)) != null);
        palmistry = Robolectric.buildActivity(PalmistryActivity.class, intent[0]).setup();
        StartTest.tap(palmistry.get().findViewById(female ? R.id.takePictureFemale : R.id.takePictureMale));
        // No request means none was asked for; otherwise every permission is granted and an
        // all-zero result array reports each as PERMISSION_GRANTED, which is 0.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(palmistry.get()).getLastRequestedPermission();
        if (request != null) {
            Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            palmistry.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        return open(CamActivity.class);
    }

    /** Taps the preview once tapping is on (after 2 s); the capture starts the detection service. */
    private Intent capture(CamActivity cam) throws InterruptedException {
        // 2.2 s leaves margin over the 2 s before the preview accepts taps, and pumping keeps the
        // looper moving meanwhile.
        long ready = System.currentTimeMillis() + 2200;
        pump(5000, () -> System.currentTimeMillis() > ready);
        cam.findViewById(R.id.camera_preview).performClick();
        Intent service;
        // Skips and discards any other started services until the detection service's intent
        // appears.
        do {
            service = Shadows.shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(ImageDetectionService.class.getName()));
        return service;
    }

    /** What the system does with the started service: runs it on its own worker thread. */
    private static void run(Intent service) {
        // Builds and creates the service, then delivers the intent with flags 0 and start id 1.
        Robolectric.buildIntentService(ImageDetectionService.class, service).create().get().onStartCommand(service, 0, 1);
    }

    /**
     * Always offline unless the online flag was set; the caller sets the photo first.
     */
    private ResultsViewActivity scan(boolean female) throws InterruptedException {
        CamActivity cam = openCamera(female);
        run(capture(cam));
        StartTest.tap(cam.findViewById(R.id.accept));
        return open(ResultsViewActivity.class);
    }

    /** Where the line in that colour is drawn on the hand: its mean height as a fraction of the image, or -1. */
    private static double lineAt(View view, int colour) {
        // The view must be an ImageView holding a BitmapDrawable, or the casts throw.
        Bitmap hand = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        double sum = 0;
        int count = 0;
        // Scans every pixel: two matches at y 300 and 500 in a 1000-high bitmap give (300 + 500) /
        // 2 / 1000 = 0.4.
        for (int x = 0; x < hand.getWidth(); x++) {
            for (int y = 0; y < hand.getHeight(); y++) {
                if (hand.getPixel(x, y) == colour) {
                    sum += y;
                    count++;
                }
            }
        }
        return count == 0 ? -1 : sum / count / hand.getHeight();
    }

    /** The hand image shows the photo from a third of its height down; the palm fills it from a quarter down. */
    private static void assertOnPalm(double at) {
        // Only the lower bound is checked; any mean height past a quarter of the image counts as
        // on the palm.
        assertTrue("line at " + at, at > 0.25);
    }

    private TextView readingOf(Activity results) throws InterruptedException {
        TextView text = results.findViewById(R.id.results_text);
        // Waits up to ten seconds for the reading to be filled in.
        pump(10000, () -> text.getText().length() > 0);
        return text;
    }

    @Test
    public void offlineScanShowsAPageForEachDetectedLine() throws Exception {
        ResultsViewActivity results = scan(false);
        // The capture kept the palm and cleared the outline's colour around it
        Bitmap photo = BitmapFactory.decodeFile(new File(app.getFilesDir(), "hand.jpg").getPath());
        // The corner must be pure black while a point inside the palm must not be.
        assertEquals(Color.BLACK, photo.getPixel(0, 0));
        assertTrue(photo.getPixel(480, 293) != Color.BLACK);
        boolean[] lines = ImageDetectionService.getLines();
        assertTrue("head line found", lines[0]);
        assertTrue("fate line found", lines[2]);

        TextView text = readingOf(results);
        // Paragraphs are split at blank lines; the first page shows two and more_text toggles a
        // third on and off.
        String[] paragraphs = text.getText().toString().split("\n\n");
        assertEquals(2, paragraphs.length);
        assertTrue(paragraphs[0], paragraphs[0].matches("Your \\w+ line is .*\\."));
        assertOnPalm(lineAt(results.findViewById(R.id.handResultsView), LINE_COLOURS[0]));
        results.findViewById(R.id.more_text).performClick();
        assertEquals(3, text.getText().toString().split("\n\n").length);
        results.findViewById(R.id.more_text).performClick();
        assertEquals(2, text.getText().toString().split("\n\n").length);

        results.findViewById(R.id.general_share).performClick();
        // The share intent must be the next started activity, with the first paragraph leading its
        // text.
        Intent share = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(paragraphs[0]));

        // Next walks the detected lines in the order head, heart, fate, life; fate and life are premium
        int previous = 0, last = 0;
        // Starts at 1 because page 0 is already shown; undetected lines get no page, and previous
        // and last track the two most recent pages. With heart missing and fate and life found,
        // previous ends at 2 and last at 3.
        for (int i = 1; i < 4; i++) {
            if (!lines[i]) {
                continue;
            }
            previous = last;
            last = i;
            results.findViewById(R.id.next_line_button).performClick();
            // A final copy of the loop index for the lambda.
            int line = i;
            pump(10000, () -> lineAt(results.findViewById(R.id.handResultsView), LINE_COLOURS[line]) > 0);
            assertOnPalm(lineAt(results.findViewById(R.id.handResultsView), LINE_COLOURS[line]));
            // Pages from index 2 on hide the reading behind the premium button.
            boolean premium = i >= 2;
            assertEquals(premium ? View.VISIBLE : View.GONE, results.findViewById(R.id.premium_button_results).getVisibility());
            assertEquals(premium ? View.GONE : View.VISIBLE, results.findViewById(R.id.results_text).getVisibility());
            if (i == 2) {
                // The fate page reads the fate strings
                java.util.Set<String> fate = new java.util.HashSet<>();
                // Gathers sixteen possible fate strings; a missing resource adds an empty string,
                // which the check below rejects.
                for (String name : new String[]{"l_long", "l_short", "con_", "c_"}) {
                    for (int n = 0; n < 4; n++) {
                        int id = app.getResources().getIdentifier("fate_" + name + n, "string", app.getPackageName());
                        fate.add(id == 0 ? "" : app.getString(id));
                    }
                }
                for (String paragraph : readingOf(results).getText().toString().split("\n\n")) {
                    assertTrue(paragraph, fate.contains(paragraph) && !paragraph.isEmpty());
                }
                // Tapping premium must not have upgraded anything a second later.
                results.findViewById(R.id.premium_button_results).performClick();
                idle(1000);
                assertFalse(BillingManager.premiumUpgraded);
            }
        }
        results.findViewById(R.id.prev_line_button).performClick();
        int back = previous;
        // Prev must return to the page shown before the last one.
        pump(10000, () -> lineAt(results.findViewById(R.id.handResultsView), LINE_COLOURS[back]) > 0);
    }

    @Test
    public void lineReadingForFixedMeasurements() {
        Context context = app;
        // Head line 120 long along x: long band 1; 50 % darker than the palm: clear, variant 50 % 3;
        // gradient 0.3 leans down, variant 30 % 3. A length divisible by 6 puts clarity before
        // length, and by 4 the curve before both. The keys used are kept under the line's name.
        String reading = LineContentUtils.getLineContent(context, LineType.HEAD_LINE, 120, 9, 0.3, 0.25f, 0.5f, "Asha", null);
        String keys = "head_l_long1,head_con_clear2,head_c_down0";
        // The chosen keys are kept comma-separated, in length, clarity, curve order.
        assertEquals(keys, prefs().getString("headLineTmp", null));
        assertEquals(text("head_c_down0") + "\n\n" + text("head_con_clear2") + "\n\n" + text("head_l_long1"), reading);
        assertTrue(reading.contains("Your head line is quite long."));
        // Saved keys give the same reading whatever the measurements
        assertEquals(reading, LineContentUtils.getLineContent(context, LineType.HEAD_LINE, 120, 9, -1, 0.5f, 0.5f, "Asha", keys));

        // Fate, under its own name: 101 along y is long band 0 (length first), 25 % darker gives
        // variant 1, and the mean gradient (0.5 + 0.5 + 4 * 0.5) / 6 = 0.5 variant 2
        String fate = LineContentUtils.getFateLineContent(context, 101, 0, null, 0.5, 0.5, 0.5, 0.75f, 1f, "Asha", null);
        assertEquals("fate_l_long0,fate_con_1,fate_c_2", prefs().getString("fateLineTmp", null));
        assertEquals(text("fate_l_long0") + "\n\n" + text("fate_con_1") + "\n\n" + text("fate_c_2"), fate);
    }

    private String text(String name) {
        // getIdentifier gives 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    @Test
    public void savedResultsShowTheSavedReading() throws Exception {
        // A mirrored left hand, matching the female button used in scan(true).
        PalmCamera.photo = palmPhoto(Color.rgb(225, 180, 150), Color.rgb(110, 55, 55), true);
        ResultsViewActivity results = scan(true);
        String reading = readingOf(results).getText().toString();
        results.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.ReadingSaved), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming lets PalmistryActivity refresh and show the saved-results entry.
        screen = palmistry.pause().resume().get();
        View saved = palmistry.get().findViewById(R.id.savedResults);
        assertEquals(View.VISIBLE, saved.getVisibility());
        saved.performClick();
        ResultsViewActivity again = open(ResultsViewActivity.class);
        assertEquals(reading, readingOf(again).getText().toString());
        assertOnPalm(lineAt(again.findViewById(R.id.handResultsView), LINE_COLOURS[0]));
        // A reopened saved reading offers no save button.
        assertEquals(View.GONE, again.findViewById(R.id.save_button).getVisibility());
    }

    @Test
    public void rejectOpensANewCameraAndBackStopsTheService() throws Exception {
        CamActivity cam = openCamera(false);
        Intent service = capture(cam);
        StartTest.tap(cam.findViewById(R.id.reject));
        // Reject stops the very service the capture started.
        assertEquals(service.getComponent(), Shadows.shadowOf(app).getNextStoppedService().getComponent());
        CamActivity again = open(CamActivity.class);
        // showRect is false because setUp stored it that way.
        assertFalse(again.showRect());

        // Back out while the capture is analysed: the service stops and the new camera's three
        // receivers go (the first camera, still open below, keeps its own)
        Intent second = capture(again);
        StartTest.tap(again.findViewById(R.id.accept));
        String[] actions = {"RENDER_IMAGE_INTENT", "INVALID_IMAGE", "ONLINE_ERROR"};
        // Counts receivers per action before backing out, so each can be checked to drop by
        // exactly one.
        int[] receivers = new int[3];
        for (int i = 0; i < 3; i++) {
            receivers[i] = Shadows.shadowOf(app).getReceiversForIntent(new Intent("android.intent.action." + actions[i])).size();
        }
        again.onBackPressed();
        // Gives the stop and unregistering a second to happen.
        idle(1000);
        assertEquals(second.getComponent(), Shadows.shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(again.isFinishing());
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], receivers[i] - 1, Shadows.shadowOf(app).getReceiversForIntent(new Intent("android.intent.action." + actions[i])).size());
        }
    }

    @Test
    public void onlineModeOpensThePalmServersReport() throws Exception {
        // Switches the capture to the palm server instead of on-device detection.
        prefs().edit().putBoolean("PalmistryOnlineMode", true).commit();
        CamActivity cam = openCamera(false);
        run(capture(cam));
        StartTest.tap(cam.findViewById(R.id.accept));
        PalmistryReportActivity report = open(PalmistryReportActivity.class);
        String path = report.getIntent().getStringExtra("path");
        // The report is a file holding HTML, and the web view loads it through a file URL.
        assertTrue(new String(Files.readAllBytes(Paths.get(path)), "UTF-8").contains("<h1>Palm reading: right hand</h1>"));
        assertEquals("file:///" + path, Shadows.shadowOf((android.webkit.WebView) report.findViewById(R.id.palmistry_report_webview)).getLastLoadedUrl());
        // The result count starts absent and is 1 after this first online report.
        assertEquals(1, prefs().getInt("PalmistryResultCount", -1));
        report.findViewById(R.id.fab).performClick();
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent carrying a stream.
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onlineErrorsCloseTheCameraWithAToast() throws Exception {
        prefs().edit().putBoolean("PalmistryOnlineMode", true).commit();
        // Too dark: the palm server answers "error: no palm detected ..."
        PalmCamera.photo = palmPhoto(Color.rgb(30, 25, 25), Color.rgb(10, 10, 10), false);
        CamActivity cam = openCamera(false);
        run(capture(cam));
        pump(20000, () -> app.getString(R.string.unclear_image).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cam.isFinishing());

        // The server cannot be reached
        System.setProperty("astroguru.server", "http://127.0.0.1:1");
        CamActivity again = openCamera(false);
        run(capture(again));
        pump(60000, () -> app.getString(R.string.online_connectivity_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isFinishing());
    }

    @Test
    public void captureAsksForPremiumAfterTheFreeScans() throws Exception {
        // Three earlier results with the network country set; both buttons must ask for premium
        // instead of requesting permissions or starting the camera.
        prefs().edit().putInt("PalmistryResultCount", 3).commit();
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("in");
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        screen = home;
        idle(1000);
        assertTrue(StartTest.showsText(home.findViewById(R.id.page_palmistry), home.getString(R.string.palmistry_tab)));
        StartTest.tap(home.findViewById(R.id.page_palmistry));
        StartTest.tap(home.findViewById(R.id.takePictureMale));
        StartTest.tap(home.findViewById(R.id.takePictureFemale));
        idle(1000);
        assertNull(Shadows.shadowOf(home).getLastRequestedPermission());
        assertNull(started(CamActivity.class));
        assertFalse(BillingManager.premiumUpgraded);
        int asked = 0;
        // Counts billing log lines naming either button; at least one per tap is expected.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingManager")) {
            asked += item.msg.startsWith("premium purchase from PalmistryMale") || item.msg.startsWith("premium purchase from PalmistryFemale") ? 1 : 0;
        }
        assertTrue(asked >= 2);
    }
}
