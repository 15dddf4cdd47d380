package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbera.astroguru.alarms.ShowHoroscopeNotificationJob;
import com.belbera.astroguru.alarms.ShowNewsNotificationJob;
import com.belbera.astroguru.alarms.TarotAlarm;
import com.belbera.astroguru.firebase.MyFirebaseMessagingService;
import com.belbera.astroguru.tarot.DailyTarot;
import com.belbera.astroguru.tarot.DailyTarotResultActivity;
import com.belbera.astroguru.utils.DBHelper;
import com.belbera.astroguru.utils.LocaleHelper;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.firebase.messaging.RemoteMessage;
import com.news.NewsContentActivity;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Alarms, daily jobs and pushed news, from sign-up on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private HttpServer server;
    private String base;
    private Context app;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        server = StartTest.startBackend();
        // Every path in get() is prefixed with this base URL.
        base = System.getProperty("astroguru.server");
        app = RuntimeEnvironment.getApplication();
        // Local noon, inside the news hours.
        zone = TimeZone.getDefault();
        // The alarm shadow keeps the zone it first sees and restores it after every test: it must
        // see the real one, not the one set below.
        ShadowAlarmManager.reset();
        localHour(12);
        // The job library and the app's databases outlive one test's application: start empty.
        JobManager.instance().cancelAll();
        // Empty arrays and an empty object clear the English and Hindi tables and the quotes that
        // earlier tests left behind.
        DBHelper.updateAllZodiacs(new JSONArray(), "en", app);
        DBHelper.updateAllZodiacs(new JSONArray(), "hi", app);
        DBHelper.insertIntoQuotesDB(new JSONObject(), "none", "en", app);
    }

    @After
    public void tearDown() {
        StartTest.stopBackend(server);
        // The zone and the static language outlive this test's application, so both are restored
        // for the next test.
        TimeZone.setDefault(zone);
        LocaleHelper.language = "en";
    }

    /** Puts the device in a zone where it is now the given hour. */
    private static void localHour(int hour) {
        // Current UTC hour, since epoch millis count from midnight UTC. The offset below is ((hour
        // - utc + 36) % 24 - 12) hours, always in -12..+11. For hour 12 at 20 UTC: (12 - 20 + 36)
        // % 24 = 4, minus 12 gives UTC-8, where it is 12:00. The +36 keeps the dividend positive,
        // because Java's % keeps the sign of a negative left side.
        long utc = System.currentTimeMillis() / 3600000 % 24;
        // Only the hour is set, so a test that crosses the top of a UTC hour sees the next local
        // hour.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour - utc + 36) % 24 - 12) * 3600000, "Test"));
    }

    // ---- the program's start

    /** Fresh install: the dashboard hands over to sign-up, whose screen broadcasts com.belbera.setAlarm. */
    private Intent signUp() {
        homeActivity first = Robolectric.buildActivity(homeActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(first).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.name)).setText("Asha Rao");
        main.findViewById(R.id.dateOfBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based: 2 is March, giving 5 March 1990.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StartTest.tap(main.findViewById(R.id.continuebutton1));
        // The activity Continue starts is returned for dashboard().
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    private static homeActivity dashboard(Intent intent) {
        assertEquals(homeActivity.class.getName(), intent.getComponent().getClassName());
        homeActivity home = Robolectric.buildActivity(homeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static SettingsActivity settings(homeActivity home) {
        StartTest.tap(home.findViewById(R.id.settings_button));
        return Robolectric.buildActivity(SettingsActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Taps a switch row of the Settings screen. */
    private static void toggle(SettingsActivity settings, int row) {
        ListView list = settings.findViewById(android.R.id.list);
        // Row indexes follow the Settings list order. Row 2 is the horoscope switch
        // (NotificationFlag) and row 3 the news switch (NewsNotificationEnabled).
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
    }

    // ---- alarms, jobs, notifications

    private ScheduledAlarm alarm(Class<?> receiver) {
        ScheduledAlarm found = null;
        // If several alarms target the receiver, the last listed one is used.
        for (ScheduledAlarm a : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found = a;
            }
        }
        assertNotNull(receiver.getSimpleName() + " alarm", found);
        return found;
    }

    private void fire(Class<?> receiver) {
        // Idling lets the receiver's main-thread work run before the caller checks the result.
        Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(receiver));
        ShadowLooper.idleMainLooper();
    }

    private static String timeOfDay(long millis) {
        // Formatted in the default zone, which localHour sets, so trigger times read as local
        // clock times.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(millis));
    }

    private static JobRequest job(String tag) {
        // Exactly one request per tag, so scheduling the same job twice fails here.
        assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        return JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
    }

    /** Runs the tag's pending request the way the job library's services do. */
    private void runJob(String tag) {
        // Pending requests are looked up by the job id of the only request under the tag.
        JobProxy.Common common = new JobProxy.Common(app, new JobCat(NotificationJobsTest.class), job(tag).getJobId());
        // Null when the request is not due, for example a periodic job still held back after its
        // last run, as the news test shows.
        JobRequest pending = common.getPendingRequest(true, true);
        assertNotNull(tag + " is not due", pending);
        common.executeJobRequest(pending, null);
        ShadowLooper.idleMainLooper();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> posted() {
        return Shadows.shadowOf(notifications()).getAllNotifications();
    }

    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checks before sleeping, so a condition that already holds returns at once. On timeout it
        // returns false instead of failing, so callers can retry in a loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    private Notification awaitOne() throws InterruptedException {
        // Exactly one notification is expected, within 10 s.
        assertTrue("no notification", await(() -> posted().size() == 1, 10000));
        return posted().get(0);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so a comparison fails with a readable
        // value instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Taps the notification: the activity it starts. */
    private Intent tap(Notification n) throws Exception {
        // The started activity is recorded on the application's shadow, since the PendingIntent
        // runs outside any activity.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String today() {
        // Month/day/two-digit year, the key format of the stored horoscope JSON. Locale.ENGLISH
        // keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH).format(new Date());
    }

    private String stored(String lang) {
        JSONObject horoscopes = DBHelper.readHoroscopes("Pisces", lang, app);
        // Null when the sign has no table in that language or no entry for today.
        return horoscopes == null ? null : horoscopes.optString(today(), null);
    }

    /** The notification's text: the first sentence, the sign's placeholder replaced by the first name. */
    private static String firstSentence(String horoscope) {
        // Splits on a literal dot, not the regex wildcard. For "<Zodiac>, a calm day. Rest." this
        // gives "Asha, a calm day.". Text with no dot comes back whole, with a dot appended.
        return horoscope.split("\\.")[0].replace("<Zodiac>", "Asha") + ".";
    }

    private String get(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // With no body this is a GET; with a body it is a JSON POST.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- 1, 8: scheduling

    @Test
    public void signUpSchedulesTheAlarmsAndJobsAtStoredOrDefaultTimesAndTheDashboardTheNewsJob() {
        // A quotes time chosen in Settings earlier; no horoscope time is stored.
        prefs().edit().putInt("QuotesNotificationsHour", 21).putInt("QuotesNotificationsMinute", 45).commit();
        Intent home = signUp();

        assertEquals("08:00", timeOfDay(alarm(TimeAlarm.class).getTriggerAtMs()));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(TimeAlarm.class).getIntervalMs());
        assertEquals("21:45", timeOfDay(alarm(QuotesAlarm.class).getTriggerAtMs()));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(QuotesAlarm.class).getIntervalMs());
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm(ContentAlarm.class).getIntervalMs());
        // The content alarm is due within a minute of sign-up and then repeats every two hours.
        assertTrue(alarm(ContentAlarm.class).getTriggerAtMs() - System.currentTimeMillis() <= TimeUnit.MINUTES.toMillis(1));
        // Daily jobs: windows start at the horoscope time and five hours later.
        assertEquals(8 * 60, job(ShowHoroscopeNotificationJob.HOROSCOPE_DAILY_JOB_TAG).getExtras().getLong("EXTRA_START_MS", -1) / 60000);
        assertEquals(13 * 60, job(TarotAlarm.SHOW_TAROT_DAILY_JOB_TAG).getExtras().getLong("EXTRA_START_MS", -1) / 60000);
        // No news job exists until the dashboard itself has run.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(ShowNewsNotificationJob.SHOW_NOTIFICATION_JOB_TAG).isEmpty());

        dashboard(home);
        JobRequest news = job(ShowNewsNotificationJob.SHOW_NOTIFICATION_JOB_TAG);
        assertTrue(news.isPeriodic());
        // 800 minutes is 13 h 20 min between news runs.
        assertEquals(TimeUnit.MINUTES.toMillis(800), news.getIntervalMs());
    }

    @Test
    public void timesChosenInSettingsMoveTheHoroscopeAndQuotesAlarms() {
        homeActivity home = dashboard(signUp());
        SettingsActivity settings = settings(home);

        pickTime(settings, R.id.horoscopeNotificationsTimer, 19, 5);
        pickTime(settings, R.id.quotesNotificationsTimer, 7, 40);

        assertEquals("19:05", ((TextView) settings.findViewById(R.id.horoscope_timer_settings_text_view)).getText().toString());
        assertEquals("19:05", timeOfDay(alarm(TimeAlarm.class).getTriggerAtMs()));
        assertEquals("07:40", timeOfDay(alarm(QuotesAlarm.class).getTriggerAtMs()));
        assertEquals(19, prefs().getInt("HoroscopeNotificationsHour", -1));
        assertEquals(40, prefs().getInt("QuotesNotificationsMinute", -1));

        // Reopened, each picker starts at the stored time, so confirming it unchanged keeps it
        SettingsActivity reopened = settings(home);
        for (int row : new int[]{R.id.horoscopeNotificationsTimer, R.id.quotesNotificationsTimer}) {
            StartTest.tap(reopened.findViewById(row));
            StartTest.tap(((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        assertEquals("19:05", timeOfDay(alarm(TimeAlarm.class).getTriggerAtMs()));
        assertEquals("07:40", timeOfDay(alarm(QuotesAlarm.class).getTriggerAtMs()));
    }

    private static void pickTime(SettingsActivity settings, int row, int hour, int minute) {
        settings.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // ---- 2: daily horoscope

    @Test
    public void horoscopeAlarmPostsTodaysFirstSentenceOnceADayTapOpeningTheDashboard() throws Exception {
        signUp();
        fire(TimeAlarm.class);

        Notification n = awaitOne();
        String text = stored("en");
        assertEquals(firstSentence(text), text(n, Notification.EXTRA_TEXT));
        assertEquals("AstroGuru's Daily Horoscope", text(n, Notification.EXTRA_TITLE));
        assertEquals("View Details", n.actions[0].title.toString());
        homeActivity home = dashboard(tap(n));
        // The tap lands on the dashboard, which must open nothing further.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());

        // The same day again, from the alarm and from the daily job: nothing new.
        notifications().cancelAll();
        fire(TimeAlarm.class);
        runJob(ShowHoroscopeNotificationJob.HOROSCOPE_DAILY_JOB_TAG);
        // Gives a background post time to show up before the check for none.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(posted().isEmpty());
    }

    @Test
    public void horoscopeJobPostsNothingWhileSwitchedOffInSettings() throws Exception {
        SettingsActivity settings = settings(dashboard(signUp()));
        assertTrue(await(() -> stored("en") != null, 10000));
        toggle(settings, 2);
        assertEquals("Off", prefs().getString("NotificationFlag", null));
        runJob(ShowHoroscopeNotificationJob.HOROSCOPE_DAILY_JOB_TAG);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(posted().isEmpty());

        toggle(settings, 2);
        runJob(ShowHoroscopeNotificationJob.HOROSCOPE_DAILY_JOB_TAG);
        assertEquals(firstSentence(stored("en")), text(awaitOne(), Notification.EXTRA_TEXT));
    }

    /**
     * The static LocaleHelper.language is reset to "en" while preferences say "hi", as in a new
     * process. The alarm path must therefore read the language from preferences.
     */
    @Test
    public void horoscopeAlarmFetchesAndShowsThePersistedLanguageInAFreshProcess() throws Exception {
        signUp();
        prefs().edit().putString("Locale.Helper.Selected.Language", "hi").commit();
        LocaleHelper.language = "en";
        // No Hindi text is stored yet, so showing one proves it was fetched first.
        assertNull(stored("hi"));
        fire(TimeAlarm.class);

        // Fetched, stored in the Hindi table, then shown.
        Notification n = awaitOne();
        String text = stored("hi");
        assertEquals(firstSentence(text), text(n, Notification.EXTRA_TEXT));
    }

    // ---- 3: quotes

    @Test
    public void quotesAlarmPostsTheSignsQuoteAndItsTapOpensTheQuotesScreen() throws Exception {
        signUp();
        fire(QuotesAlarm.class);

        Notification n = awaitOne();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based and is sent unchanged.
        JSONObject quotes = new JSONObject(get("/quotes/getquotesfordate?lang=en&day=" + c.get(Calendar.DAY_OF_MONTH)
                + "&month=" + c.get(Calendar.MONTH) + "&year=" + c.get(Calendar.YEAR), null));
        // Pisces is entry 6 of the stored quotes.
        String quote = quotes.getJSONArray("quotes").getJSONObject(0).getJSONArray("storedQuotes")
                .getJSONObject(6).getJSONObject("quote").getString("text");
        // Quotes longer than 100 characters are cut to their first 100 plus "...". A 130-character
        // quote becomes 103 characters.
        assertEquals(quote.length() > 100 ? quote.substring(0, 100) + "..." : quote, text(n, Notification.EXTRA_TEXT));
        assertEquals("Today's Quote", text(n, Notification.EXTRA_TITLE));

        homeActivity home = dashboard(tap(n));
        assertEquals(QuotesActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 4: content refresh

    @Test
    public void contentAlarmStoresTodaysHoroscopesAndQuotesInThePersistedLanguage() throws Exception {
        signUp();
        // Quotes are keyed day/month/four-digit year, not the horoscope key format used by
        // today().
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertNull(DBHelper.readQuotes("en", date, app));
        fire(ContentAlarm.class);
        assertTrue(await(() -> DBHelper.readQuotes("en", date, app) != null, 10000));

        // Hindi chosen, the receiver in a fresh process.
        prefs().edit().putString("Locale.Helper.Selected.Language", "hi").commit();
        LocaleHelper.language = "en";
        assertNull(stored("hi"));
        fire(ContentAlarm.class);
        assertTrue(await(() -> stored("hi") != null, 10000));
        // Refreshing content posts no notification.
        assertTrue(posted().isEmpty());
    }

    // ---- 5: tarot

    @Test
    public void tarotJobPostsOnAboutOneDayInFiveTapOpeningTheDailyReadingAndNotAfterOne() throws Exception {
        signUp();
        Notification n = null;
        int days = 0;
        // Each run stands for one day. At about one in five, 50 runs post about 10 times. The
        // chance of none at all is 0.8^50, about 1 in 70,000, and the bound of 25 leaves a wide
        // margin.
        for (int run = 0; run < 50; run++) {
            runJob(TarotAlarm.SHOW_TAROT_DAILY_JOB_TAG);
            if (!posted().isEmpty()) {
                n = posted().get(0);
                days++;
                notifications().cancelAll();
            }
        }
        assertTrue("posted on " + days + " of 50 days", days > 0 && days < 25);
        assertEquals("Asha, your daily tarot reading is ready", text(n, Notification.EXTRA_TEXT));
        assertEquals("View Details", n.actions[0].title.toString());

        Intent open = tap(n);
        assertEquals(DailyTarot.class.getName(), open.getComponent().getClassName());
        DailyTarot pick = Robolectric.buildActivity(DailyTarot.class, open).setup().get();
        StartTest.tap(pick.findViewById(R.id.careerCard));
        StartTest.tap(pick.findViewById(R.id.loveCard));
        StartTest.tap(pick.findViewById(R.id.fortuneCard));
        StartTest.tap(pick.findViewById(R.id.showReading));
        Robolectric.buildActivity(DailyTarotResultActivity.class, Shadows.shadowOf(pick).getNextStartedActivity()).setup();

        notifications().cancelAll();
        // Once today's reading has been opened, 60 more runs must all post nothing.
        for (int i = 0; i < 60; i++) {
            runJob(TarotAlarm.SHOW_TAROT_DAILY_JOB_TAG);
        }
        assertTrue(posted().isEmpty());
    }

    // ---- 6: news job

    @Test
    public void newsJobPostsAnArticleFromTheNewsServerWithItsImageTapOpeningIt() throws Exception {
        dashboard(signUp());
        int runs = 0;
        // At most 40 runs, each waiting up to 2.1 s, so about 84 s before awaitOne fails.
        while (posted().isEmpty() && runs++ < 40) {
            runJob(ShowNewsNotificationJob.SHOW_NOTIFICATION_JOB_TAG);
            // The library holds a periodic job back for two seconds after a run.
            await(() -> !posted().isEmpty(), 2100);
        }
        Notification n = awaitOne();
        Intent open = tap(n);
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());
        String id = open.getStringExtra("articleID");
        JSONObject article = new JSONArray(get("/news/articles/fetchbyids", "{\"article_ids\":[\"" + id + "\"]}")).getJSONObject(0);
        assertEquals(article.getString("title"), text(n, Notification.EXTRA_TEXT));
        assertEquals(article.getString("site_name"), text(n, Notification.EXTRA_TITLE));
        assertEquals(article.getString("url"), open.getStringExtra("url"));
        assertEquals(article.getString("title"), open.getStringExtra("title"));
        assertTrue(List.of("astrology", "health", "science", "offbeat", "lifestyle").contains(article.getString("category")));
        // The server's 160x90 picture, not the square bundled one.
        Drawable image = n.getLargeIcon().loadDrawable(app);
        // Wider than tall, as the server's picture is.
        assertTrue(image.getIntrinsicWidth() > image.getIntrinsicHeight());

        NewsContentActivity reader = Robolectric.buildActivity(NewsContentActivity.class, open).setup().get();
        assertEquals(article.getString("url"), Shadows.shadowOf((WebView) reader.findViewById(R.id.news_content_view)).getLastLoadedUrl());
        // Opening the article leaves no notification posted.
        assertTrue(posted().isEmpty());
    }

    // ---- 7: pushed news

    private void push(MyFirebaseMessagingService service, String id) {
        service.onMessageReceived(new RemoteMessage("/topics/general", Map.of("articleID", id,
                "title", "A pushed story about the night sky this week", "image", "https://www.news.example/images/news.png",
                "site", "www.starwatch.example", "url", "https://www.starwatch.example/articles/" + id, "lang", "en"), null));
    }

    @Test
    public void pushedNewsPostsOnceAndNothingWhenReadAtNightOrSwitchedOff() throws Exception {
        homeActivity home = dashboard(signUp());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        int pushes = 0;
        // Pushed until one posts, since a single push is not relied on to post.
        while (posted().isEmpty() && pushes++ < 30) {
            push(service, "880001");
            await(() -> !posted().isEmpty(), 1000);
        }
        Notification n = awaitOne();
        assertEquals("A pushed story about the night sky this week", text(n, Notification.EXTRA_TEXT));
        assertEquals("www.starwatch.example", text(n, Notification.EXTRA_TITLE));
        assertEquals("https://www.starwatch.example/articles/880001", tap(n).getStringExtra("url"));

        // Now read: pushed again, nothing.
        notifications().cancelAll();
        // Opening it marks the article read, and a read article must not post again.
        assertTrue(await(() -> prefs().getString("READ_ARTICLES", "").contains("880001"), 5000));
        for (int i = 0; i < 20; i++) {
            push(service, "880001");
        }
        // Another article at five in the morning, then with news notifications switched off.
        localHour(5);
        for (int i = 0; i < 20; i++) {
            push(service, "880002");
        }
        // Back to noon, so only the switch stops the later pushes.
        localHour(12);
        toggle(settings(home), 3);
        assertFalse(prefs().getBoolean("NewsNotificationEnabled", true));
        for (int i = 0; i < 20; i++) {
            push(service, "880002");
        }
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(posted().isEmpty());
        // Nothing about 880002 was shown or opened, so it stays unread.
        assertFalse(prefs().getString("READ_ARTICLES", "").contains("880002"));
    }
}
