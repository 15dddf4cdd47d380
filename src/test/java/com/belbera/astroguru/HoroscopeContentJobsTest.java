package com.belbera.astroguru;

import static com.belbera.astroguru.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.DailyContentEntity;
import com.belbera.astroguru.utils.LocaleHelper;
import com.belbera.astroguru.utils.QuotesUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Daily content, quotes, quote images, hidden qualities, weekly horoscope, compatibility. */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeContentJobsTest {

    /**
     * The back-end started for this test.
     */
    private HttpServer server;
    /**
     * The server address as it stood after the back-end started. offline() overwrites the
     * property, and this value restores it.
     */
    private String online;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Mydata", Context.MODE_PRIVATE);

    @Before
    public void signedUp() throws Exception {
        server = StartTest.startBackend();
        online = System.getProperty("astroguru.server");
        // The preferences MainActivity stores on sign-up (born 5 March 1990)
        StartTest.signedUp().putString("userName", "Asha Rao").commit();
        // Clears in-memory caches that earlier tests in this JVM may have filled.
        newProcess();
    }

    @After
    public void stopServer() {
        StartTest.stopBackend(server);
        // Static flags outlive the test. Resetting them gives the next test a free,
        // English-speaking user.
        BillingManager.premiumUpgraded = false;
        LocaleHelper.language = "en";
    }

    /**
     * A new process starts with QuotesUtils' in-memory quotes and FileProvider's storage roots
     * empty (earlier tests in this JVM fill them, with other storage folders).
     */
    private static void newProcess() throws Exception {
        // Private static fields are reached by name. If they are renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field cached = QuotesUtils.class.getDeclaredField("cachedQuotes");
        cached.setAccessible(true);
        cached.set(null, null);
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Binds a free port and closes it at once, so nothing listens there and every request is
     * refused. Restore the real address with System.setProperty("astroguru.server", online).
     */
    private static void offline() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("astroguru.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /**
     * Polls up to 600 times, 50 ms apart, which is about 30 s. Only the final check fails the
     * test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static homeActivity home() {
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The dashboard, once its fetch has stored the week's horoscopes. */
    private homeActivity homeWithHoroscopes() throws InterruptedException {
        homeActivity home = home();
        // readHoroscopes returns null until the dashboard's fetch has stored Pisces in English.
        await(() -> DBHelper.readHoroscopes("Pisces", "en", app) != null);
        return home;
    }

    /**
     * Consumes the next started intent, checks its class, and builds the activity with that intent
     * so its extras reach it.
     */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Robolectric records which resource a drawable was created from. Tests compare that id, not
     * pixels.
     */
    static int resourceOf(Drawable drawable) {
        assertNotNull(drawable);
        return Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * The app shares through a chooser, and the real share intent is nested in EXTRA_INTENT.
     */
    static Intent shared(Activity from) {
        Intent chooser = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private JSONObject serverJson(String path) throws Exception {
        try (java.io.InputStream in = new URL(online + path).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A top-level array is wrapped under "array", so every caller gets a JSONObject.
            return body.startsWith("[") ? new JSONObject().put("array", new JSONArray(body)) : new JSONObject(body);
        }
    }

    /** The server's horoscope for Pisces on a day, with the first name for <Zodiac>. */
    private String serverHoroscope(LocalDate day) throws Exception {
        // The month is zero-based here too. Horoscopes are keyed by date in MM/dd/yy form.
        JSONArray signs = serverJson("/zodiac/fetchhoroscopesfordate?lang=en&day=" + day.getDayOfMonth()
                + "&month=" + (day.getMonthValue() - 1) + "&year=" + day.getYear()).getJSONArray("array");
        for (int i = 0; i < signs.length(); i++) {
            if (signs.getJSONObject(i).getString("name").equals("Pisces")) {
                return signs.getJSONObject(i).getJSONObject("horoscopes")
                        .getString(day.format(DateTimeFormatter.ofPattern("MM/dd/yy"))).replace("<Zodiac>", "Asha");
            }
        }
        throw new AssertionError("no Pisces");
    }

    private int color(String name) {
        // getIdentifier returns 0 for an unknown name, and getColor(0) then throws
        // Resources.NotFoundException.
        return app.getResources().getColor(app.getResources().getIdentifier(name, "color", app.getPackageName()));
    }

    private int id(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    // ---- 1. Daily content

    @Test
    public void dailyContentShowsTheSignsNumbersColoursStonesAndHoroscope() throws Exception {
        homeActivity home = homeWithHoroscopes();
        tap(home.findViewById(R.id.explore_more_button));
        DailyContentActivity daily = next(home, DailyContentActivity.class);
        await(() -> daily.findViewById(R.id.horoscopeTextDailyView).getVisibility() == View.VISIBLE);

        String horoscope = serverHoroscope(LocalDate.now());
        assertEquals(horoscope, text(daily, R.id.horoscopeTextDailyView));
        // Built from the same birth date, today's date, name and horoscope as the screen, so it
        // recomputes what the screen should show.
        DailyContentEntity entity = new DailyContentEntity("March 05,1990", new Date(), "Asha Rao", horoscope);
        assertEquals(R.drawable.pisces, resourceOf(((ImageView) daily.findViewById(R.id.dailyZodiacImage)).getDrawable()));
        assertEquals(entity.getLoveNo(horoscope) + "%", text(daily, R.id.circularTextViewLove));
        assertEquals(entity.getHealthNo(horoscope) + "%", text(daily, R.id.circularTextViewHealth));
        assertEquals(entity.getCareerNo(horoscope) + "%", text(daily, R.id.circularTextViewCareer));
        int[] lucky = {entity.luckNo1, entity.luckNo2, entity.luckNo3, entity.luckNo4, entity.luckNo5};
        int[] luckyViews = {R.id.luckyNo1, R.id.luckyNo2, R.id.luckyNo3, R.id.luckyNo4, R.id.luckyNo5};
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(lucky[i]), text(daily, luckyViews[i]));
        }
        // Colour resources are named by the lowercased enum name plus "L", so BLUE is "blueL".
        assertEquals(color(entity.color1.name().toLowerCase() + "L"),
                ((GradientDrawable) daily.findViewById(R.id.dailyColor1).getBackground()).getColor().getDefaultColor());
        // When the two colours are the same, the second swatch is not checked.
        if (entity.color1 != entity.color2) {
            assertEquals(color(entity.color2.name().toLowerCase() + "L"),
                    ((GradientDrawable) daily.findViewById(R.id.dailyColor2).getBackground()).getColor().getDefaultColor());
        }
        // Strings and drawables share the lowercased enum name, so ARIES is "aries" and GARNET is
        // "garnet".
        assertEquals(app.getString(id(entity.zodiac1.name().toLowerCase(), "string")), text(daily, R.id.daily_compatibility_text1));
        assertEquals(id(entity.zodiac1.name().toLowerCase(), "drawable"), resourceOf(((ImageView) daily.findViewById(R.id.zodiacImageView1)).getDrawable()));
        assertEquals(app.getString(id(entity.stone1.name().toLowerCase(), "string")), text(daily, R.id.dailyStoneText1));
        assertEquals(id(entity.stone1.name().toLowerCase(), "drawable"), resourceOf(daily.findViewById(R.id.daily_stone1).getBackground()));
    }

    @Test
    public void dailyNumbersColoursSignsAndStonesForAFixedBirthDateAndDay() {
        // The deprecated Date constructor counts years from 1900 and months from 0, so 124, 5, 15
        // is the 15th of June, 2024. Any change to DailyContentEntity's derivation changes every
        // expected value below.
        DailyContentEntity entity = new DailyContentEntity("March 05,1990", new Date(124, 5, 15), "Asha Rao", null);
        assertEquals("94 33 12 94 68", entity.luckNo1 + " " + entity.luckNo2 + " " + entity.luckNo3 + " " + entity.luckNo4 + " " + entity.luckNo5);
        assertEquals(DailyContentEntity.Colors.BLUE, entity.color1);
        assertEquals(DailyContentEntity.Colors.YELLOW, entity.color2);
        assertEquals(DailyContentEntity.Zodiacs.ARIES, entity.zodiac1);
        assertEquals(DailyContentEntity.Zodiacs.SCORPIO, entity.zodiac2);
        assertEquals(DailyContentEntity.Stones.GARNET, entity.stone1);
        assertEquals(DailyContentEntity.Stones.SAPPHIRE, entity.stone2);
        // The love number also depends on the horoscope text, so two texts give 89 and 98.
        assertEquals(89, entity.getLoveNo("a calm day"));
        assertEquals(98, entity.getLoveNo("love is near"));
    }

    @Test
    public void dailyContentTomorrowBehindPremiumShareShortcutQuotesAndNews() throws Exception {
        homeActivity home = homeWithHoroscopes();
        tap(home.findViewById(R.id.explore_more_button));
        DailyContentActivity daily = next(home, DailyContentActivity.class);
        await(() -> daily.findViewById(R.id.horoscopeTextDailyView).getVisibility() == View.VISIBLE);

        // Clearing the log makes entry 0 the BillingManager line from the next tap.
        ShadowLog.clear();
        tap(daily.findViewById(R.id.dailyTomorrowButton));
        // Without premium no screen opens. BillingManager logs the feature name instead.
        assertNull(Shadows.shadowOf(daily).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("BillingManager").get(0).msg.contains("DailyContent"));
        BillingManager.premiumUpgraded = true; // as the store reports for a subscriber
        tap(daily.findViewById(R.id.dailyTomorrowButton));
        DailyContentActivity tomorrow = next(daily, DailyContentActivity.class);
        await(() -> tomorrow.findViewById(R.id.horoscopeTextDailyView).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.tomorrow_title), text(tomorrow, R.id.dailyTodayTitle));
        // 86400000 ms is one day. "MMM dd" uses the default locale.
        assertEquals(new SimpleDateFormat("MMM dd").format(new Date(System.currentTimeMillis() + 86400000L)), text(tomorrow, R.id.dailyDateTitle));
        assertEquals(serverHoroscope(LocalDate.now().plusDays(1)), text(tomorrow, R.id.horoscopeTextDailyView));
        // The tomorrow screen hides its own tomorrow button, so there is no day after.
        assertEquals(View.GONE, tomorrow.findViewById(R.id.dailyTomorrowButtonLayout).getVisibility());

        // The share writes a screenshot to external storage, which needs these permissions.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(daily.findViewById(R.id.dailyShareButton));
        Intent share = shared(daily);
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The FileProvider authority maps the "screenshots" path onto the Screenshots folder of
        // external storage.
        assertEquals("com.belbera.astroguru.provider", png.getAuthority());
        assertEquals("/screenshots/dailyShare.png", png.getPath());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Screenshots/dailyShare.png").length() > 0);

        tap(daily.findViewById(R.id.dailyShortcutButton));
        ShortcutInfo pinned = daily.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        // The pinned shortcut carries the sign in the "Name" extra. A dashboard launched with that
        // intent goes straight to daily content.
        assertEquals("Pisces", pinned.getIntent().getStringExtra("Name"));
        homeActivity fromShortcut = Robolectric.buildActivity(homeActivity.class, pinned.getIntent()).setup().get();
        next(fromShortcut, DailyContentActivity.class);

        tap(daily.findViewById(R.id.dailyQuotesButton));
        assertEquals(QuotesActivity.class.getName(), Shadows.shadowOf(daily).getNextStartedActivity().getComponent().getClassName());
        tap(daily.findViewById(R.id.dailyNewsButton));
        assertEquals("com.news.NewsHomeActivity", Shadows.shadowOf(daily).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 2, 3. Quotes and quote images

    @Test
    public void quotesComeFromTheServerThenFromTheDaysCache() throws Exception {
        offline(); // the dashboard's early fetch fails, so the quotes screen fetches them itself
        homeActivity home = home();
        // Restored after the dashboard was built, so only its early fetch failed.
        System.setProperty("astroguru.server", online);
        tap(home.findViewById(R.id.quotes_layout));
        QuotesActivity quotes = next(home, QuotesActivity.class);
        await(() -> text(quotes, R.id.quotesText).length() > 0);

        LocalDate today = LocalDate.now();
        JSONArray feed = serverJson("/quotes/getquotesfordate?lang=en&day=" + today.getDayOfMonth() + "&month="
                + (today.getMonthValue() - 1) + "&year=" + today.getYear()).getJSONArray("quotes");
        JSONArray stored = feed.getJSONObject(0).getJSONArray("storedQuotes");
        JSONObject pisces = stored.getJSONObject(QuotesUtils.Zodiac.Pisces.getIndex()).getJSONObject("quote");
        assertEquals(pisces.getString("text"), text(quotes, R.id.quotesText));
        assertEquals("- " + pisces.getString("author"), text(quotes, R.id.authorText));
        assertEquals(stored.getJSONObject(19).getJSONObject("quote").getString("text"), text(quotes, R.id.quotesText8));
        assertEquals("\"" + feed.getJSONObject(1).getJSONObject("qod").getString("quote") + "\"", text(quotes, R.id.randomQuotesText));
        // The ten cards must each get a different background, all from space1 to space30.
        Set<Integer> backgrounds = new HashSet<>();
        for (int card : new int[]{R.id.card_0, R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_4, R.id.card_5,
                R.id.card_6, R.id.card_7, R.id.card_8, R.id.qod_quote}) {
            backgrounds.add(resourceOf(quotes.findViewById(card).getBackground()));
        }
        assertEquals(10, backgrounds.size());
        for (int i = 1; i <= 30; i++) {
            backgrounds.remove(id("space" + i, "drawable"));
        }
        assertTrue(backgrounds.isEmpty());

        // authorText already starts with "- ", so quote "Q" by "A" reads "Q -- A".
        String quote = text(quotes, R.id.quotesText) + " -" + text(quotes, R.id.authorText);
        tap(quotes.findViewById(R.id.quote_share1));
        // The shared text is the quote, a blank line, then whatever the app appends.
        assertTrue(shared(quotes).getStringExtra(Intent.EXTRA_TEXT).startsWith(quote + "\n\n"));
        tap(quotes.findViewById(R.id.quote_copy1));
        assertEquals(quote, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.copy_quote_toast), ShadowToast.getTextOfLatestToast());

        // Offline and with empty memory caches, so the quotes can only come from the day's stored
        // copy.
        offline();
        newProcess();
        homeActivity again = home();
        tap(again.findViewById(R.id.qod_more));
        QuotesActivity cached = next(again, QuotesActivity.class);
        await(() -> text(cached, R.id.quotesText).length() > 0);
        assertEquals(pisces.getString("text"), text(cached, R.id.quotesText));
    }

    @Test
    public void quoteCardImagesTakeTheNextFreeIndexWhenTodaysPickIsTaken() throws Exception {
        // today's pick after three used entries, none of them an index
        int taken = QuotesUtils.getImageIndex(new ArrayList<>(Arrays.asList(0, 0, 0)), 30);
        List<Integer> used = new ArrayList<>(Arrays.asList(taken, 0, 0));
        // Run on another thread with a 5 s limit, so a search that never ends fails instead of
        // hanging.
        int next = CompletableFuture.supplyAsync(() -> QuotesUtils.getImageIndex(used, 30)).get(5, TimeUnit.SECONDS);
        // The next free index wraps within 1 to 30: 7 gives 8, and 30 gives 1.
        assertEquals(taken % 30 + 1, next);
        // all thirty used: one is given again rather than none
        List<Integer> all = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            all.add(i);
        }
        int again = CompletableFuture.supplyAsync(() -> QuotesUtils.getImageIndex(all, 30)).get(5, TimeUnit.SECONDS);
        assertTrue(again >= 1 && again <= 30);
    }

    @Test
    public void quoteImagesWrapToTheStartInsteadOfRunningPastTheList() throws Exception {
        // Hindi chosen in the settings; yesterday's five images began at 102 of the 110 listed
        prefs.edit().putString("Locale.Helper.Selected.Language", "hi").putInt("QuoteImageIndexhi", 102).commit();
        homeActivity home = home();
        tap(home.findViewById(R.id.quotes_layout));
        QuotesImagesActivity images = next(home, QuotesImagesActivity.class);
        for (int image : new int[]{R.id.quoteImage1, R.id.quoteImage2, R.id.quoteImage3, R.id.quoteImage4, R.id.quoteImage5}) {
            assertNotNull(((ImageView) images.findViewById(image)).getDrawable());
        }
        // After this open, the stored start index for Hindi is back at 0.
        assertEquals(0, prefs.getInt("QuoteImageIndexhi", -1));
        tap(images.findViewById(R.id.quote_share5));
        Intent share = shared(images);
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- 4. Hidden qualities

    @Test
    public void hiddenQualitiesOfTheSignAfterTheShareGateThenFromTheCache() throws Exception {
        homeActivity home = home();
        tap(home.findViewById(R.id.hiddenQualityLayout));
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareAppButton));
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(home).getNextStartedActivity().getAction());
        tap(home.findViewById(R.id.hiddenQualityLayout));
        hiddenQualities qualities = next(home, hiddenQualities.class);

        JSONArray pisces = serverJson("/zodiac/fetchqualities?lang=en").getJSONArray("pisces");
        ListView list = qualities.findViewById(R.id.qualitieslist);
        // Until the fetch lands, the list may hold a single error row starting with "Unable". Both
        // conditions are needed.
        await(() -> list.getAdapter().getCount() == pisces.length()
                && !list.getAdapter().getItem(0).toString().startsWith("Unable"));
        for (int i = 0; i < pisces.length(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each quality is an object with one key, the name, whose value is the description.
            String name = pisces.getJSONObject(i).keys().next();
            assertEquals(name, text(row, R.id.qualityname));
            assertEquals(pisces.getJSONObject(i).getString(name), text(row, R.id.qualitydescription));
            assertNotNull(((ImageView) row.findViewById(R.id.qualityimage)).getDrawable());
        }
        // Pisces' first quality, Imaginative, is on the line of qualityNames.txt that has ic_imaginative
        assertEquals(R.drawable.ic_imaginative, resourceOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.qualityimage)).getDrawable()));

        // The qualities must be stored before going offline, or the second open would have no
        // source.
        await(() -> DBHelper.readQualities("en", app) != null);
        offline();
        tap(home.findViewById(R.id.hiddenQualityLayout));
        hiddenQualities cached = next(home, hiddenQualities.class);
        ListView cachedList = cached.findViewById(R.id.qualitieslist);
        await(() -> cachedList.getAdapter().getCount() == pisces.length());
        assertEquals("Imaginative", text(cachedList.getAdapter().getView(0, null, cachedList), R.id.qualityname));
    }

    // ---- 5. Weekly horoscope

    private static LocalDate monday() {
        LocalDate today = LocalDate.now();
        // getValue() runs from Monday = 1 to Sunday = 7, so a Sunday steps back 6 days.
        return today.minusDays(today.getDayOfWeek().getValue() - 1);
    }

    private static String row(WeeklyHororscope weekly, int position, int id) {
        ListView list = weekly.findViewById(R.id.weekly_hororscope);
        // A null convertView makes the adapter build a new row.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private static String dayText(WeeklyHororscope weekly, int position) {
        // Clicking a row opens a dialog with that day's full text.
        Shadows.shadowOf((ListView) weekly.findViewById(R.id.weekly_hororscope)).performItemClick(position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.textView11)).getText().toString();
    }

    @Test
    public void weeklyHoroscopeAfterTheShareGateAndTwoFreeOpensThenPremium() throws Exception {
        homeActivity home = homeWithHoroscopes();
        View tile = home.findViewById(R.id.weeklyHoroscopeLayout);
        tap(tile);
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareAppButton));
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(home).getNextStartedActivity().getAction());

        // The first of two free opens after sharing.
        tap(tile);
        WeeklyHororscope weekly = next(home, WeeklyHororscope.class);
        for (int i = 0; i < 7; i++) {
            assertEquals(monday().plusDays(i).format(DateTimeFormatter.ofPattern("MM/dd/yy")), row(weekly, i, R.id.weekly_date));
        }
        // Row 2 is Wednesday because the list starts on Monday.
        assertEquals("Wed", row(weekly, 2, R.id.weekly_weekday));
        assertEquals(serverHoroscope(monday().plusDays(2)), dayText(weekly, 2));
        assertEquals("Wednesday's Horoscope", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogTitle));

        tap(tile);
        next(home, WeeklyHororscope.class);
        ShadowLog.clear();
        // The third open is blocked, and BillingManager logs the feature instead.
        tap(tile);
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("BillingManager").get(0).msg.contains("WeeklyHoroscope"));
        BillingManager.premiumUpgraded = true; // as the store reports for a subscriber
        tap(tile);
        next(home, WeeklyHororscope.class);
    }

    @Test
    public void weeklyDatesAdvancePastADayMissingFromTheStore() throws Exception {
        LocalDate today = LocalDate.now();
        // The missing day is never today: it is Monday, or Tuesday when today is Monday.
        LocalDate missing = today.equals(monday()) ? monday().plusDays(1) : monday();
        JSONObject week = new JSONObject();
        for (int i = 0; i < 7; i++) {
            if (!monday().plusDays(i).equals(missing)) {
                week.put(monday().plusDays(i).format(DateTimeFormatter.ofPattern("MM/dd/yy")), "<Zodiac>, day " + i + " of the week.");
            }
        }
        // The stored week (as a fetch left it) lacks one day
        DBHelper.initDB(app);
        // The database must be initialised before the week is written.
        DBHelper.updateAllZodiacs(new JSONArray().put(new JSONObject().put("name", "Pisces").put("horoscopes", week)), "en", app);

        homeActivity home = home();
        // Setting the share flag directly skips the share dialog.
        prefs.edit().putBoolean("ShareAppWeeklyCompleted", true).commit(); // shared the app earlier
        tap(home.findViewById(R.id.weeklyHoroscopeLayout));
        WeeklyHororscope weekly = next(home, WeeklyHororscope.class);
        Set<String> dates = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            dates.add(row(weekly, i, R.id.weekly_date));
        }
        // All seven rows still show distinct dates, despite the gap in the store.
        assertEquals(7, dates.size());
        // The last row still shows day 6's text, with the first name in place of <Zodiac>.
        assertEquals("Asha, day 6 of the week.", dayText(weekly, 6));
    }

    // ---- 6. Compatibility

    @Test
    public void compatibilityOfAPairInEitherOrderAndItsShare() throws Exception {
        homeActivity home = home();
        tap(home.findViewById(R.id.compatibilityMatchLayout));
        compatibilityMatch match = next(home, compatibilityMatch.class);

        Shadows.shadowOf(match).clickMenuItem(R.id.shareIconCompatibility);
        ShadowLooper.idleMainLooper();
        // Sharing before a partner is chosen opens nothing and only shows a toast.
        assertNull(Shadows.shadowOf(match).getNextStartedActivity());
        assertEquals("Please select your partner zodiac", ShadowToast.getTextOfLatestToast());

        tap(match.findViewById(R.id.partnercompatibilityclickable));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.Aries));
        // The pair's texts are the Aries_Pisces strings, whichever side each sign is on.
        String pair = app.getString(R.string.Aries_Pisces_desc);
        assertEquals(pair, text(match, R.id.activity_main_jtv_text));
        assertEquals(app.getString(R.string.Aries_Pisces_score) + "%", text(match, R.id.compatscore));
        assertEquals("Aries", text(match, R.id.partnerZodiacButton));
        assertEquals("Pisces", text(match, R.id.yourzodiacbutton));
        assertEquals(R.drawable.aries, resourceOf(((ImageView) match.findViewById(R.id.sign2)).getDrawable()));
        assertEquals(R.drawable.pisces, resourceOf(((ImageView) match.findViewById(R.id.sign1)).getDrawable()));
        assertEquals(color("aries"), ((TextView) match.findViewById(R.id.partnerZodiacButton)).getCurrentTextColor());
        assertEquals(color("pisces"), ((TextView) match.findViewById(R.id.yourzodiacbutton)).getCurrentTextColor());
        // The two sign buttons must not share one background.
        assertNotEquals(match.findViewById(R.id.yourzodiacbutton).getBackground().getConstantState(),
                match.findViewById(R.id.partnerZodiacButton).getBackground().getConstantState());

        Shadows.shadowOf(match).clickMenuItem(R.id.shareIconCompatibility);
        ShadowLooper.idleMainLooper();
        String shareText = shared(match).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shareText, shareText.startsWith(text(match, R.id.compatTitle) + "\nPisces\nAries\n"
                + app.getString(R.string.Aries_Pisces_score) + "%\n" + pair + "\n\n"));

        // With the roles swapped, the description must be the same as before.
        tap(match.findViewById(R.id.yourcompatibilityclickable));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.Aries));
        tap(match.findViewById(R.id.partnercompatibilityclickable));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.Pisces));
        assertEquals("Aries", text(match, R.id.yourzodiacbutton));
        assertEquals(pair, text(match, R.id.activity_main_jtv_text));
    }
}
