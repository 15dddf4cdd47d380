/*
 * Drives the kundli and matchmaking screens end to end under Robolectric against a local backend
 * started fresh for each test, covering the hub, both order forms, paid and unpaid outcomes, the
 * payment success screen and the reports lists. Activities are opened through open(), which idles
 * the main looper once so work posted during startup settles. Background network and database work
 * is waited on with await or started, which poll while idling the main looper. Order state is read
 * back through watch, a live database listener whose latest snapshot onlyOrder reduces to the
 * single order at a path. Payment stays unpaid unless a test queues completeNextPayment on the
 * Instamojo instance before tapping continue.
 */
package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belbera.astroguru.entities.KundliOrder;
import com.belbera.astroguru.entities.MatchMakingOrder;
import com.belbera.astroguru.entities.OrderDate;
import com.belbera.astroguru.utils.FormValidations;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.instamojo.android.Instamojo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The kundli / matchmaking hub, both orders with the Instamojo stand-in (unpaid unless the
 * test completes the payment), the payment success screen and the user's reports.
 */
@RunWith(RobolectricTestRunner.class)
public class KundliMatchmakingJobsTest {

    /**
     * The backend for this test; setUp starts a new one and tearDown stops it, so no server state
     * carries from one test to the next.
     */
    private HttpServer server;
    private android.app.Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started before anything else, so every activity the test opens later has a backend to
        // answer it.
        server = StartTest.startBackend();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it found in a static cache, but each test has its own storage
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is not public, so access must be opened before get(null) can read the static
        // map. Clearing it makes the next FileProvider lookup rebuild its roots from this test's
        // storage directory.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A signed-up user, stored as MainActivity and AbSetter store them
        prefs = app.getSharedPreferences("Mydata", 0);
        // Value is the kundli price and matchMakingValue the matchmaking price; they show up later
        // as the hub's price line and the form's button text. commit() writes synchronously, so
        // the values are stored before any activity reads them.
        StartTest.signedUp().putString("Currency", "₹").putInt("Value", 151).putInt("matchMakingValue", 101).commit();
    }

    @After
    public void tearDown() {
        StartTest.stopBackend(server);
    }

    /**
     * setup() runs the activity through create, start, resume and visible. Idling afterwards runs
     * the runnables posted during startup before the caller asserts on the views.
     */
    private <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private horoscope hub() {
        return open(horoscope.class, new Intent(app, horoscope.class));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk through the
     * started activities and return null once none are left. The unpaid tests rely on that null to
     * show that nothing was started.
     */
    private static Intent next(android.app.Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 30 seconds of wall-clock time, idling the main looper between checks so that
     * callbacks posted from background threads get delivered. The condition is checked before the
     * deadline, so one that is already true returns at once without idling. Once the deadline
     * passes, the assertion fails the test with the description.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The value at a path of the database stand-in, kept current. */
    private static AtomicReference<Object> watch(String path) {
        // Holds null until the first snapshot arrives; the listener writes it and the polling
        // lambdas read it.
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // One idle pass lets a value that is already available arrive before the caller starts
        // reading.
        ShadowLooper.idleMainLooper();
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyOrder(AtomicReference<Object> orders) {
        // The database hands back the order node as a map keyed by push id.
        Map<String, Object> all = (Map<String, Object>) orders.get();
        // Returns null while there is no data, and also while there are zero or several orders, so
        // await loops keep waiting instead of reading the wrong order. With exactly one order it
        // returns that order's field map.
        return all == null || all.size() != 1 ? null : (Map<String, Object>) all.values().iterator().next();
    }

    /** Taps the field and sets its date picker (year, month, day) or time picker (hour, minute). */
    private static void pick(android.app.Activity activity, int field, int... value) {
        activity.findViewById(field).performClick();
        // The click opens a picker dialog, and the latest dialog is that picker.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Callers give months starting at 1, but DatePickerDialog counts them from 0, hence
        // value[1] - 1. For example, 1992, 7, 21 becomes updateDate(1992, 6, 21).
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(value[0], value[1] - 1, value[2]);
        } else {
            ((TimePickerDialog) picker).updateTime(value[0], value[1]);
        }
        // The positive button applies the choice and fires the app's listener, which writes the
        // formatted text into the field. Idling lets that update finish before the next field is
        // touched.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next activity started, once the app's background work has started one. */
    private static Intent started(android.app.Activity activity) throws InterruptedException {
        // peek leaves the intent queued, so the next() call that follows returns and consumes that
        // same intent.
        await("a started activity", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    private static void db(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The text of a report PDF in AstroReports. */
    private static String report(String name) throws Exception {
        // ISO-8859-1 maps every byte to one char, so the PDF's binary bytes survive the conversion
        // and text checks such as startsWith("%PDF") see the raw content.
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "AstroReports/" + name).toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The back-end replacement's answer to a POST; the body is JSON written with single quotes. */
    private static JSONObject post(String path, String body) throws Exception {
        // Calls the backend directly to get the answer the app should have shown. setDoOutput
        // makes the request a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("astroguru.server") + path).openConnection();
        connection.setDoOutput(true);
        // Single quotes become double quotes, so the JSON can be written in Java literals without
        // escapes.
        connection.getOutputStream().write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---- Job 1: the hub

    @Test
    public void hubShowsThePriceAndOpensTheSampleReportsAndTheMatchmakingForm() throws Exception {
        // With storage permissions already granted, the hub can write the sample under external
        // storage without showing a permission screen.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        horoscope hub = hub();
        assertTrue(text(hub, R.id.kundliLine1).contains("₹ 151"));

        // With the server out of reach no file is kept, so the next tap downloads the sample
        String server = System.getProperty("astroguru.server");
        // Points the app at an address where nothing answers, so every download attempt fails.
        System.setProperty("astroguru.server", "http://127.0.0.1:9");
        hub.findViewById(R.id.kundliButton2).performClick();
        // Even the failed download ends with a started activity. FileDownloader deletes the target
        // after its last failed attempt, and the existence check below confirms it.
        started(hub);
        // The real address is restored before the second tap, so that tap reaches the backend.
        System.setProperty("astroguru.server", server);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AstroReports/sample_english.pdf").exists());
        // No file was left behind, so this tap downloads the sample again instead of opening a
        // partial copy.
        hub.findViewById(R.id.kundliButton2).performClick();
        Intent viewer = started(hub);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.belbera.astroguru.provider/astro_reports/sample_english.pdf", viewer.getDataString());
        assertTrue(report("sample_english.pdf").startsWith("%PDF"));

        hub.findViewById(R.id.matchMakingButton2).performClick();
        // The sample matchmaking report starts its results screen directly with source "sample",
        // with no network wait.
        Intent sampleMatch = next(hub);
        assertEquals("sample", sampleMatch.getStringExtra("source"));
        MatchMakingResults results = open(MatchMakingResults.class, sampleMatch);
        assertEquals("Pooja & Gaurav", text(results, R.id.boyandgirlname));
        // The sample report shows a fixed pair of names and its own guna total.
        assertEquals("19/36 Gunas", text(results, R.id.summaryAnalysisTextMatchMaking));

        hub.findViewById(R.id.matchmakingLayout).performClick();
        // The two card layouts open the two order forms.
        assertEquals(MatchmakingDetails.class.getName(), next(hub).getComponent().getClassName());
        hub.findViewById(R.id.kundliLayout).performClick();
        assertEquals(kundliDetails.class.getName(), next(hub).getComponent().getClassName());
    }

    // ---- Job 2: matchmaking order

    private MatchmakingDetails matchmakingForm() {
        horoscope hub = hub();
        hub.findViewById(R.id.matchmakingLayout).performClick();
        return open(MatchmakingDetails.class, next(hub));
    }

    private static void fillMatchmaking(MatchmakingDetails form) {
        // Each picker sets a value whose formatted text is checked later; the boy's time, 19:05,
        // tests the afternoon case of the 12-hour format.
        type(form, R.id.girlsname, "Priya Sharma");
        pick(form, R.id.girlsdob, 1992, 7, 21);
        pick(form, R.id.girlstob, 6, 30);
        type(form, R.id.girlslob, "Jaipur");
        type(form, R.id.boysname, "Ravi");
        pick(form, R.id.boysdob, 1990, 3, 5);
        pick(form, R.id.boystob, 19, 5);
        type(form, R.id.boyslob, "Pune");
        type(form, R.id.matchmakingemailid, "ravi@mail.example.com");
        type(form, R.id.matchmakingphone, "9876543210");
    }

    @Test
    public void formValidationsRefuseEmptyAndInvalidFields() throws Exception {
        MatchmakingDetails form = matchmakingForm();
        // The price comes from the matchMakingValue stored in setUp.
        assertEquals("Continue ₹ 101", text(form, R.id.matchmakingcontinue));
        android.view.View button = form.findViewById(R.id.matchmakingcontinue);
        // Every field still at the boy's name's default (empty) counts as empty
        button.performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        fillMatchmaking(form);
        // The picker's 19:05 is shown in 12-hour form, and the date is shown with a spelled-out
        // month and day, zero-padded.
        assertEquals("07:05 pm", text(form, R.id.boystob));
        assertEquals("March 05,1990", text(form, R.id.boysdob));
        // Emptying a single field is enough to refuse the whole form.
        type(form, R.id.girlslob, "");
        button.performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        type(form, R.id.girlslob, "Jaipur");
        type(form, R.id.matchmakingemailid, "ravi@mail");
        button.performClick();
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        type(form, R.id.matchmakingemailid, "ravi@mail.example.com");
        type(form, R.id.matchmakingphone, "9");
        button.performClick();
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        // No userKey was stored, so no invalid attempt created an order.
        assertFalse(prefs.contains("userKey"));

        // The validators are checked directly on edge cases the form does not reach.
        FormValidations rules = new FormValidations(form);
        assertTrue(rules.isEmailValid("a.b-c_d@mail.example.in"));
        // The top-level domain is limited, so a longer one such as museum is refused even though
        // the address is otherwise well formed.
        assertFalse(rules.isEmailValid("asha@mail.museum"));
        assertFalse(rules.isEmailValid("as ha@mail.com"));
        // Two digits are the shortest phone number accepted; one digit is refused.
        assertTrue(rules.isPhoneValid("98"));
        assertFalse(rules.isPhoneValid("9"));
        // 12-hour text is converted back to a 24-hour hour: 12 am gives 0, 12 pm gives 12, and 07
        // pm gives 7 + 12 = 19.
        assertEquals(0, (int) rules.getHourfromTimeText("12:10 am"));
        assertEquals(12, (int) rules.getHourfromTimeText("12:45 pm"));
        assertEquals(19, (int) rules.getHourfromTimeText("07:05 pm"));
        assertEquals(5, (int) rules.getMinutefromTimeText("07:05 pm"));
    }

    /** Fills the form, taps continue and waits for the order's status in the database stand-in. */
    private AtomicReference<Object> orderMatchmaking(MatchmakingDetails form, String status) throws Exception {
        fillMatchmaking(form);
        form.findViewById(R.id.matchmakingcontinue).performClick();
        // userKey appears once the app has created the user's node, which gives the path where the
        // order lives.
        await("the order", () -> prefs.contains("userKey"));
        AtomicReference<Object> orders = watch("users/" + prefs.getString("userKey", "") + "/orders/matchMaking");
        // Waits until exactly one order exists and it has reached the expected status.
        await(status, () -> onlyOrder(orders) != null && status.equals(onlyOrder(orders).get("status")));
        return orders;
    }

    @Test
    public void unpaidMatchmakingOrderIsStoredAndCancelled() throws Exception {
        MatchmakingDetails form = matchmakingForm();
        // With no payment queued on the Instamojo instance, the order ends up PaymentCancelled.
        Map<String, Object> order = onlyOrder(orderMatchmaking(form, "PaymentCancelled"));
        assertEquals("Priya Sharma", order.get("girlsname"));
        assertEquals("Ravi", order.get("boysname"));
        // Database numbers come back as Long for whole values and Double for the price, hence 19L
        // and 101.0.
        assertEquals(19L, order.get("boysHour"));
        assertEquals(5L, order.get("boysMinute"));
        assertEquals(6L, order.get("girlsHour"));
        assertEquals(101.0, order.get("price"));
        // The server's match answer is stored on the order as a JSON string.
        assertTrue(new JSONObject((String) order.get("result")).has("match_ashtakoot_points"));
        // Nothing was started after the cancelled payment, and the matchmaking flag stays unset.
        assertNull(next(form));
        assertFalse(prefs.getBoolean("MatchMakingFlag", false));
    }

    @Test
    public void paidMatchmakingShowsTheServersReportAndTheUpsell() throws Exception {
        // Queued before the form opens, so the payment started by continue completes with these
        // ids.
        Instamojo.getInstance().completeNextPayment("TXN1", "PAY1", "Credit");
        MatchmakingDetails form = matchmakingForm();
        orderMatchmaking(form, "PaymentSuccesfulAndFilePresent");
        assertTrue(prefs.getBoolean("MatchMakingFlag", false));
        // The success screen starts only after the order reaches its final status.
        Intent success = started(form);
        assertEquals(PaymentSuccess.class.getName(), success.getComponent().getClassName());

        // Built without open()'s idle pass; idleFor then advances the main looper's clock by 500
        // ms and runs the delayed start of the report.
        PaymentSuccess paid = Robolectric.buildActivity(PaymentSuccess.class, success).setup().get();
        assertEquals("₹ 101", text(paid, R.id.paymentSuccessAmount));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent report = next(paid);
        assertEquals("payment", report.getStringExtra("source"));
        MatchMakingResults results = open(MatchMakingResults.class, report);

        // Recomputes the expected report by posting the form's birth data to the backend, with the
        // boy as m_ and the girl as f_, both at time zone 5.5.
        JSONObject expected = post("/matchmaking/getmatchmakingcontent", "{'action_data':{'m_day':'5','m_month':'3','m_year':'1990',"
                + "'m_hour':'19','m_min':'5','m_tzone':'5.5','f_day':'21','f_month':'7','f_year':'1992','f_hour':'6','f_min':'30','f_tzone':'5.5'}}");
        JSONObject koots = expected.getJSONObject("match_ashtakoot_points");
        // Only the first names are shown, joined with an ampersand.
        assertEquals("Priya & Ravi", text(results, R.id.boyandgirlname));
        assertEquals(koots.getJSONObject("total").getInt("received_points") + "/36 Gunas", text(results, R.id.summaryAnalysisTextMatchMaking));
        assertEquals(koots.getJSONObject("nadi").getInt("received_points") + " of 8", text(results, R.id.nadiPoints));
        assertEquals(expected.getJSONObject("match_manglik_report").getJSONObject("conclusion").getString("report"), text(results, R.id.manglikLine3));
        assertEquals(expected.getJSONObject("match_obstructions").getString("vedha_report"), text(results, R.id.vedhaLine3));

        // The upsell: the girl's birth data goes to the hub, and from its kundli card to the form
        results.findViewById(R.id.girlsPlanetaryDetailsListView).performClick();
        // The hub opened from the results carries the girl's birth data, and its kundli card
        // passes that data on to the kundli form.
        horoscope upsell = open(horoscope.class, next(results));
        upsell.findViewById(R.id.kundliLayout).performClick();
        kundliDetails kundliForm = open(kundliDetails.class, next(upsell));
        assertEquals("Priya Sharma", text(kundliForm, R.id.firstnamekundli));
        assertEquals("July 21,1992", text(kundliForm, R.id.dateOfBirthkundli));
        assertEquals("Jaipur", text(kundliForm, R.id.locationOfBirthkundli));
        // The gender field is also prefilled, since the data came from the girl's side.
        assertEquals("Female", text(kundliForm, R.id.genderkundli));

        // Job 5: back from the report and from the success screen goes to the dashboard
        results.onBackPressed();
        // Leaving the report goes to the dashboard with the matchmaking review flag set.
        Intent home = next(results);
        assertEquals(homeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("matchMakingReviewFlag", false));
        paid.onBackPressed();
        home = next(paid);
        assertEquals(homeActivity.class.getName(), home.getComponent().getClassName());
        // Leaving the success screen of a matchmaking order adds no kundli review flag.
        assertFalse(home.hasExtra("KundliReviewFlag"));
    }

    // ---- Job 3: kundli order

    private kundliDetails kundliForm() {
        // Opens the kundli form from the hub and fills every field except the place of birth,
        // which tests then set or leave empty.
        horoscope hub = hub();
        hub.findViewById(R.id.kundliLayout).performClick();
        kundliDetails form = open(kundliDetails.class, next(hub));
        pick(form, R.id.timeOfBirthkundli, 19, 5);
        type(form, R.id.emailIdKundli, "asha@mail.example.com");
        // Item 1 of the gender list is the gender asserted in the tests, and item 1 of the
        // language list is stored as "hi" in kundliRequest.
        choose(form, R.id.genderkundli, 1);
        choose(form, R.id.langKundli, 1);
        return form;
    }

    /** Opens the field's popup list and taps its item. */
    private void choose(android.app.Activity activity, int field, int item) {
        activity.findViewById(field).performClick();
        // The popup's content view is the ListView of choices.
        ListView list = (ListView) Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        // Passes a null view, with the position doubling as the id.
        list.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /** The user answers the system's permission screen that the app opened. */
    private void answerStoragePermissions(kundliDetails form, int result) {
        // The app asked for permissions through the activity; Robolectric records that request,
        // and the intent that follows is the permission screen.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(form).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Intent screen = next(form);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the result is delivered, so the app's own permission check after the
            // result sees the grant.
            Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The result carries the platform's request-names and request-results extras. The results
        // array has two entries, one per requested permission, so it fits a request for exactly
        // the two storage permissions.
        Shadows.shadowOf(form).receiveResult(screen, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    private AtomicReference<Object> kundliOrders() throws InterruptedException {
        await("the order", () -> prefs.contains("userKey"));
        // Kundli orders sit directly under orders, so onlyOrder applied to this node sees them as
        // its children.
        return watch("users/" + prefs.getString("userKey", "") + "/orders");
    }

    @Test
    public void unpaidKundliOrderAsksForStorageThenIsCancelled() throws Exception {
        kundliDetails form = kundliForm();
        assertEquals("Asha", text(form, R.id.firstnamekundli));
        assertEquals("Female", text(form, R.id.genderkundli));
        android.view.View button = form.findViewById(R.id.continuebutton1);
        // The place is still at its default, so the form counts as incomplete
        button.performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        // An incomplete form never reaches the permission request.
        assertNull(Shadows.shadowOf(form).getLastRequestedPermission());

        type(form, R.id.locationOfBirthkundli, "Pune");
        button.performClick();
        // A denied permission shows the toast and creates no order.
        answerStoragePermissions(form, PackageManager.PERMISSION_DENIED);
        assertEquals("Storage permission is needed to create the report", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("userKey"));

        // The next tap asks for the permission again.
        button.performClick();
        answerStoragePermissions(form, PackageManager.PERMISSION_GRANTED);
        AtomicReference<Object> orders = kundliOrders();
        // An unpaid kundli order stays at PaymentInitiated. The progress dialog closing shows that
        // the payment flow has finished.
        await("the cancelled payment", () -> onlyOrder(orders) != null && "PaymentInitiated".equals(onlyOrder(orders).get("status"))
                && !ShadowDialog.getLatestDialog().isShowing());
        Map<String, Object> order = onlyOrder(orders);
        assertEquals("Asha", order.get("firstName"));
        assertEquals("Pune", order.get("lob"));
        // The picked time is stored as separate numbers, here 19 for the hour.
        assertEquals(19L, order.get("hourOfBirth"));
        assertEquals(151.0, order.get("price"));
        // The language chosen in the form travels in the stored kundliRequest.
        assertEquals("hi", new JSONObject(prefs.getString("kundliRequest", "{}")).getString("language"));
        assertFalse(prefs.getBoolean("kundliFlag", false));
        // With no payment, no download service is started and no activity follows.
        assertNull(Shadows.shadowOf(app).peekNextStartedService());
        assertNull(next(form));
    }

    @Test
    public void paidKundliDownloadsTheReportAndTheSuccessScreenOpensIt() throws Exception {
        // Storage access is granted in advance, so no permission screen interrupts the paid flow.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Instamojo.getInstance().completeNextPayment("TXN2", "PAY2", "Credit");
        kundliDetails form = kundliForm();
        type(form, R.id.locationOfBirthkundli, "Pune");
        form.findViewById(R.id.continuebutton1).performClick();
        AtomicReference<Object> orders = kundliOrders();
        // After the payment the app starts a download service; Robolectric does not run services
        // on its own, so the test waits for the start request.
        await("the report download", () -> Shadows.shadowOf(app).peekNextStartedService() != null);
        assertTrue(prefs.getBoolean("kundliFlag", false));
        Intent download = Shadows.shadowOf(app).getNextStartedService();
        // handleIntent runs the IntentService's work synchronously on the test thread.
        Robolectric.buildIntentService(com.belbera.astroguru.utils.fileDownloadService.class, download).handleIntent();
        ShadowLooper.idleMainLooper();

        // The downloaded file's name is stored under txnId_ followed by the last known transaction
        // id.
        String fileName = prefs.getString("txnId_" + prefs.getString("LastKnownTxnId", ""), "");
        String pdf = report(fileName);
        assertTrue(pdf.contains("Kundli report for Asha"));
        // The report contains the name and the birth data entered in the form, which shows that
        // the request reached the backend intact.
        assertTrue(pdf.contains("Born 5/3/1990 at 19:05"));
        assertEquals("PaymentSuccesfulAndFilePresent", onlyOrder(orders).get("status"));

        // The service starts the success screen from the application context, so the intent is
        // read from the application's shadow.
        Intent success = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("Present", success.getStringExtra("fileStatus"));
        PaymentSuccess paid = Robolectric.buildActivity(PaymentSuccess.class, success).setup().get();
        assertEquals("₹ 151", text(paid, R.id.paymentSuccessAmount));
        // Two seconds of main looper time run the delayed opening of the report viewer.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent viewer = next(paid);
        assertEquals("content://com.belbera.astroguru.provider/astro_reports/" + fileName, viewer.getDataString());

        // Job 5: back to the dashboard with the kundli review flag
        paid.onBackPressed();
        Intent home = next(paid);
        assertEquals(homeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("KundliReviewFlag", false));
    }

    // ---- Job 4: my reports

    private static KundliOrder kundliOrder(String name, String status, String txnId, String path) {
        // Only the name, status, transaction id and PDF path vary between orders; every other
        // value is fixed.
        return new KundliOrder("Not Available", name, "asha@mail.example.com", "Female", "Pune", "₹", 1, 5, 3, 1990, 19, 5,
                28.6691565, 77.45375779999999, 151.0, new OrderDate(), path, status, txnId);
    }

    /**
     * Joins each adapter item's string form with a trailing semicolon, so a one-row list reads
     * like "Name;".
     */
    private static String rows(kundliReports reports) {
        ListView list = reports.findViewById(R.id.kundliOrderlist);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(list.getAdapter().getItem(i)).append(';');
        }
        return names.toString();
    }

    private static void tapRow(kundliReports reports, int row) {
        ListView list = reports.findViewById(R.id.kundliOrderlist);
        // getView builds a real row view, so the app's item click listener gets a view to work
        // with.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void myKundliReportsListEachPaidOrderOnceAndDownloadAMissingReport() throws Exception {
        // A fresh push key serves as a user id that is unique to this test.
        String user = FirebaseDatabase.getInstance().getReference("users").push().getKey();
        String orders = "users/" + user + "/orders/";
        // The paid order's pdf_url comes from the backend, so the missing report can be downloaded
        // again from a real source.
        String pdfUrl = post("/kundli/getkundlicontent", "{'name':'Asha','day':'5','month':'3','year':'1990','hour':'19','min':'5',"
                + "'place':'Pune','tzone':'5.5'}").getString("pdf_url");
        db(orders + "k1", kundliOrder("Asha", "PaymentSuccesfulAndFilePresent", "T1", pdfUrl));
        // An unpaid order, which must not be listed.
        db(orders + "k2", kundliOrder("Meera", "PaymentInitiated", "T2", null));
        // The report was downloaded once (fileDownloadService names it) but is gone from the storage
        prefs.edit().putString("userKey", user).putBoolean("kundliFlag", true).putString("txnId_T1", "Asha_1.pdf").commit();

        horoscope hub = hub();
        assertEquals("View My Reports", text(hub, R.id.kundliButton2));
        hub.findViewById(R.id.kundliButton2).performClick();
        kundliReports reports = open(kundliReports.class, next(hub));
        // Only the paid order is listed.
        assertEquals("Asha;", rows(reports));

        // A newly added paid order and an order that changes to paid both show up live, in key
        // order.
        db(orders + "k3", kundliOrder("Ravi", "PaymentSuccesfulAndFileNotPresent", "T3", null));
        db(orders + "k2/status", "PaymentSuccesfulAndFilePresent");
        ShadowLooper.idleMainLooper();
        assertEquals("Asha;Meera;Ravi;", rows(reports));

        // The first row's file is gone from storage, so the tap downloads it again under its
        // stored name and then opens it in the viewer.
        tapRow(reports, 0);
        assertEquals("content://com.belbera.astroguru.provider/astro_reports/Asha_1.pdf", started(reports).getDataString());
        assertTrue(report("Asha_1.pdf").contains("Kundli report for Asha"));
    }

    @Test
    public void myMatchmakingReportsListEachPaidOrderOnceAndOpenItsResults() throws Exception {
        String user = FirebaseDatabase.getInstance().getReference("users").push().getKey();
        String orders = "users/" + user + "/orders/matchMaking/";
        MatchMakingOrder order = new MatchMakingOrder();
        order.setGirlsname("Priya");
        order.setBoysname("Ravi");
        order.setStatus("PaymentSuccesfulAndFilePresent");
        // A request with dates only; the results screen then takes its total from
        // match_simple_report's ashtakoota points.
        order.setResult(post("/matchmaking/getmatchmakingcontent", "{'action_data':{'m_day':'5','m_month':'3','m_year':'1990',"
                + "'f_day':'21','f_month':'7','f_year':'1992'}}").toString());
        db(orders + "m1", order);
        order.setStatus("PaymentCancelled");
        // The second write stores a cancelled order, which must not be listed.
        db(orders + "m2", order);
        prefs.edit().putString("userKey", user).putBoolean("MatchMakingFlag", true).commit();

        horoscope hub = hub();
        assertEquals("View My Reports", text(hub, R.id.matchMakingButton2));
        hub.findViewById(R.id.matchMakingButton2).performClick();
        kundliReports reports = open(kundliReports.class, next(hub));
        assertEquals("Priya & Ravi;", rows(reports));

        order.setGirlsname("Anu");
        order.setStatus("PaymentSuccesfulAndFilePresent");
        // A new paid order is appended as a row.
        db(orders + "m3", order);
        // Changing a field on an order that is already listed must not add a duplicate row.
        db(orders + "m1/feedback", "Good");
        ShadowLooper.idleMainLooper();
        assertEquals("Priya & Ravi;Anu & Ravi;", rows(reports));

        tapRow(reports, 0);
        Intent result = next(reports);
        // Results opened from the list carry source "previousOrders".
        assertEquals("previousOrders", result.getStringExtra("source"));
        MatchMakingResults results = open(MatchMakingResults.class, result);
        assertEquals("Priya & Ravi", text(results, R.id.boyandgirlname));
        int points = new JSONObject(order.getResult()).getJSONObject("match_simple_report").getJSONObject("ashtakoota").getInt("received_points");
        assertEquals(points + "/36 Gunas", text(results, R.id.summaryAnalysisTextMatchMaking));
    }

    @Test
    public void aSecondMatchmakingOrderAfterLeavingTheReportsListCompletes() throws Exception {
        Instamojo.getInstance().completeNextPayment("TXN1", "PAY1", "Credit");
        orderMatchmaking(matchmakingForm(), "PaymentSuccesfulAndFilePresent");
        horoscope hub = hub();
        hub.findViewById(R.id.matchMakingButton2).performClick();
        // The reports list is built through a controller so it can be taken through pause, stop
        // and destroy before the second order.
        ActivityController<kundliReports> reports = Robolectric.buildActivity(kundliReports.class, next(hub)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Priya Sharma & Ravi;", rows(reports.get()));
        reports.get().onBackPressed();
        // With the list screen fully destroyed, the second order runs with no reports screen
        // alive.
        reports.pause().stop().destroy();

        Instamojo.getInstance().completeNextPayment("TXN2", "PAY2", "Credit");
        MatchmakingDetails second = matchmakingForm();
        fillMatchmaking(second);
        second.findViewById(R.id.matchmakingcontinue).performClick();
        AtomicReference<Object> orders = watch("users/" + prefs.getString("userKey", "") + "/orders/matchMaking");
        // Counts the orders whose status is PaymentSuccesfulAndFilePresent; the test passes only
        // when both orders have reached it.
        await("both orders paid", () -> ((Map<?, ?>) orders.get()).values().stream()
                .filter(order -> "PaymentSuccesfulAndFilePresent".equals(((Map<?, ?>) order).get("status"))).count() == 2);
        assertEquals(PaymentSuccess.class.getName(), started(second).getComponent().getClassName());
    }
}
