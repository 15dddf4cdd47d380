/*
 * Robolectric tests of the news features against a local backend started for each test: feed
 * loading and caching, the news home tabs, opening articles, likes, shares, bookmarks, the
 * dashboard news cards and user profiles. launch starts the dashboard and waits until the app has
 * stored a userID, and feed and rows then wait until the RecyclerView has laid out children.
 * Server-side effects are checked by posting to the backend directly through post and article, and
 * client-side state through the "Mydata" preferences. waitFor is the shared poll loop, idling the
 * main looper every 50 ms.
 */
package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.belbera.astroguru.login.UserProfileActivity;
import com.google.android.material.tabs.TabLayout;
import com.news.NewsContentActivity;
import com.news.NewsHomeActivity;
import com.news.NewsItem;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The news feed, news home, articles, likes and shares, bookmarks, dashboard cards, profile. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * The title of the first feed article this backend returns.
     */
    private static final String FULL_MOON = "A full moon rises this weekend: what skywatchers can expect";

    private HttpServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the app reads and writes, checked directly by the tests.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Mydata", Context.MODE_PRIVATE);

    @Before
    public void signedUp() throws Exception {
        // A fresh backend for each test, so likes, shares and user ids start from zero.
        server = StartTest.startBackend();
        // What MainActivity stores on Continue for Asha, born 5 March 1990
        StartTest.signedUp().putString("DateOfBirth", "05 Mar 1990").commit();
    }

    @After
    public void stopServer() {
        StartTest.stopBackend(server);
    }

    /**
     * Unlike BooleanSupplier, this interface can throw checked exceptions, so the network calls in
     * post can run inside wait conditions.
     */
    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Tries at most 600 times with 50 ms sleeps, which comes to roughly 30 seconds, idling the
        // main looper before each sleep.
        for (int i = 0; i < 600 && !check.done(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition that became true during the final sleep still
        // passes.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", check.done());
    }

    private String post(String path, String json) throws Exception {
        // Reads the current server's port, so the helper keeps working after a test starts a new
        // backend.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The server's copy of an article, with its like and share counts. */
    private JSONObject article(String id) throws Exception {
        // fetchbyids returns an array; with a single id, its first element is that article.
        return new JSONArray(post("/news/articles/fetchbyids", "{\"article_ids\":[\"" + id + "\"]}")).getJSONObject(0);
    }

    private homeActivity launch(Intent intent) throws Exception {
        homeActivity home = Robolectric.buildActivity(homeActivity.class, intent).setup().get();
        // The userID default of -1 means registration has not finished; launch returns only after
        // the app has stored the server's id.
        waitFor(() -> prefs.getLong("userID", -1) != -1);
        return home;
    }

    /** Taps the bottom navigation's feed and waits for its rows. */
    private static RecyclerView feed(homeActivity home) throws Exception {
        // Checks that the navigation item shows the feed label before tapping it.
        assertTrue(StartTest.showsText(home.findViewById(R.id.page_feed), home.getString(R.string.feed)));
        StartTest.tap(home.findViewById(R.id.page_feed));
        return rows(home);
    }

    private static RecyclerView rows(AppCompatActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.newsListView);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private static NewsItem item(RecyclerView list, int row) {
        // The row's item is taken from the view holder, so it reflects what the adapter bound
        // rather than what the layout shows.
        return ((com.news.NewsItemRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(row)).mItem;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void feedComesFromTheServerThenFromTheCacheAndRefreshesAfter45Minutes() throws Exception {
        RecyclerView list = feed(launch(null));
        assertEquals(FULL_MOON, title(list.getChildAt(0)));
        // The first row is the expanded one; the next is a plain row
        assertEquals(10, list.getChildViewHolder(list.getChildAt(0)).getItemViewType());
        assertEquals(0, list.getChildViewHolder(list.getChildAt(1)).getItemViewType());

        String timeKey = null;
        // The cache timestamp key starts with the interest list and ends with _Time; if several
        // keys match, the last one found is used.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("science,yoga,space") && key.endsWith("_Time")) {
                timeKey = key;
            }
        }
        assertNotNull(timeKey);

        // The server is down (the app still points at it): the feed comes from the cache
        server.stop(0);
        // The launch still shows the same first article, which must then come from the cache.
        assertEquals(FULL_MOON, title(feed(launch(null)).getChildAt(0)));

        // The timestamp is set 46 minutes in the past, beyond the 45-minute lifetime, so the next
        // launch fetches again and moves it forward.
        long stale = System.currentTimeMillis() - 46 * 60 * 1000;
        prefs.edit().putLong(timeKey, stale).commit();
        server = StartTest.startBackend();
        RecyclerView refreshed = feed(launch(null));
        String key = timeKey;
        waitFor(() -> prefs.getLong(key, 0) > stale);

        // Pulling the list down fetches again even though the cache is fresh
        long fresh = System.currentTimeMillis() - 60 * 1000;
        prefs.edit().putLong(timeKey, fresh).commit();
        pullDown((SwipeRefreshLayout) refreshed.getParent());
        waitFor(() -> prefs.getLong(key, 0) > fresh);
    }

    /** A pull on the list: it starts the spinner, whose end (an animation that does not run here) calls the listener. */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // Finger positions moving down the screen, sent 20 ms apart, far enough to trigger a
        // refresh.
        float[] ys = {10, 40, 120, 400, 600};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, 100, 600, 0));
        // Reaching the refreshing state proves that the gesture was recognised.
        assertTrue(layout.isRefreshing());
        // The listener field is private, so reflection opens it before the listener is called
        // directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void newsHomeFromTheDailyContentNewsButtonHasItsThreeTabs() throws Exception {
        // The pinned daily-content shortcut starts the dashboard with these extras
        Intent shortcut = new Intent(app, homeActivity.class).putExtra("Name", "Pisces").putExtra("dailyContent", true);
        homeActivity home = launch(shortcut);
        // Starting with these extras makes the dashboard go straight on to the daily content
        // screen.
        Intent daily = Shadows.shadowOf(home).getNextStartedActivity();
        DailyContentActivity content = Robolectric.buildActivity(DailyContentActivity.class, daily).setup().get();
        content.findViewById(R.id.dailyNewsButton).performClick();
        Intent news = Shadows.shadowOf(content).getNextStartedActivity();
        assertEquals(NewsHomeActivity.class.getName(), news.getComponent().getClassName());

        ActivityController<NewsHomeActivity> controller = Robolectric.buildActivity(NewsHomeActivity.class, news).setup();
        NewsHomeActivity newsHome = controller.get();
        TabLayout tabs = newsHome.findViewById(R.id.news_tabs);
        // The three tabs are checked by count and by title, in order.
        assertEquals(3, tabs.getTabCount());
        assertEquals("For You", tabs.getTabAt(0).getText().toString());
        assertEquals("Headlines", tabs.getTabAt(1).getText().toString());
        assertEquals("Bookmarks", tabs.getTabAt(2).getText().toString());
        assertEquals(FULL_MOON, title(rows(newsHome).getChildAt(0)));

        tabs.getTabAt(1).view.performClick();
        ViewPager pager = newsHome.findViewById(R.id.news_view_pager);
        // The view pager's second child holds the Headlines page.
        RecyclerView headlines = pager.getChildAt(1).findViewById(R.id.newsListView);
        waitFor(() -> headlines.getChildCount() > 0);
        // The world news of an hour ago leads the headlines
        assertEquals("810024", item(headlines, 0).id);

        newsHome.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(newsHome.isFinishing());
        // Its views leave the window, so the bookmarks page's fetch can't lay them out after the test
        controller.pause().stop().destroy();
    }

    @Test
    public void articleOpenedFromTheListShowsItsPageAndIsMarkedRead() throws Exception {
        homeActivity home = launch(null);
        RecyclerView list = feed(home);
        // The second row is used, and its item is read before the click that opens it.
        NewsItem second = item(list, 1);
        list.getChildAt(1).performClick();

        Intent open = Shadows.shadowOf(home).getNextStartedActivity();
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, open).setup().get();
        assertEquals(second.title, article.getSupportActionBar().getTitle());
        WebView page = article.findViewById(R.id.news_content_view);
        // The article page loads the item's own URL.
        assertEquals(second.articleUrl, Shadows.shadowOf(page).getLastLoadedUrl());
        // Reading marks the article by adding its id to READ_ARTICLES.
        waitFor(() -> prefs.getString("READ_ARTICLES", "").contains(second.id));

        article.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(article.isFinishing());
    }

    @Test
    public void likeUnlikeAndShareAnArticleFromTheFeed() throws Exception {
        homeActivity home = launch(null);
        View row = feed(home).getChildAt(0);
        // The bookmark button works as the like button.
        View like = row.findViewById(R.id.news_bookmark_button);

        like.performClick();
        // The server's like count rises to 1, and the button switches to the filled drawable.
        waitFor(() -> article("810001").optInt("likes_count") == 1);
        assertEquals(R.drawable.bookmark_on, Shadows.shadowOf(like.getBackground()).getCreatedFromResId());
        // The like is also listed under this user on the server.
        assertTrue(new JSONArray(post("/likes/user/fetch", "{\"user_id\":1001}")).toString().contains("810001"));
        // The like's tag ("full moon"; "moon" is too short) went to the server
        waitFor(() -> post("/tags/user/add", "{\"user_id\":1001,\"tags\":[]}").contains("\"tags\":1"));

        like.performClick();
        waitFor(() -> article("810001").optInt("likes_count") == 0);
        assertEquals(R.drawable.bookmark_off, Shadows.shadowOf(like.getBackground()).getCreatedFromResId());
        // After the unlike, the server lists no likes for the user.
        assertEquals("[]", post("/likes/user/fetch", "{\"user_id\":1001}"));

        row.findViewById(R.id.news_share_button).performClick();
        Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
        // Sharing opens the system chooser and raises the server's share count.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        waitFor(() -> article("810001").optInt("shares_count") == 1);
    }

    @Test
    public void likesSurviveARestartAndFillTheBookmarks() throws Exception {
        // The second row: only likeUnlikeAndShareAnArticleFromTheFeed tags the first (tags are sent once per article)
        RecyclerView feed = feed(launch(null));
        NewsItem second = item(feed, 1);
        feed.getChildAt(1).findViewById(R.id.news_bookmark_button).performClick();
        waitFor(() -> article(second.id).optInt("likes_count") == 1);
        // Kept under the id /users/addUser returned, which the next launch reads
        assertEquals("[\"" + second.id + "\"]", prefs.getString("USER_LIKES_" + prefs.getLong("userID", -1), null));

        // Launching again reads the stored likes, so the bookmarks button is visible.
        homeActivity again = launch(null);
        View bookmarks = again.findViewById(R.id.bookmarks_button);
        assertEquals(View.VISIBLE, bookmarks.getVisibility());
        bookmarks.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = rows(again);
        // The liked article is the only bookmark and appears first.
        assertEquals(second.title, title(list.getChildAt(0)));

        // Unliking from the bookmarks sends UPDATE_BOOKMARKS, which reloads the list
        list.getChildAt(0).findViewById(R.id.news_bookmark_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void dashboardShowsAstrologyAndNewsCards() throws Exception {
        // Likes from other readers make the two newest astrology stories qualify for the cards
        post("/likes/update/article", "{\"user_id\":7,\"article_id\":\"810001\"}");
        post("/likes/update/article", "{\"user_id\":7,\"article_id\":\"810002\"}");
        homeActivity home = launch(null);
        View[] cards = {home.findViewById(R.id.newsLayout1), home.findViewById(R.id.newsLayout2),
                home.findViewById(R.id.newsLayout3), home.findViewById(R.id.newsLayout4), home.findViewById(R.id.newsLayout5)};
        TextView third = home.findViewById(R.id.content2);
        // The third card's title filling in signals that the cards have loaded.
        waitFor(() -> third.getText().length() > 0);
        for (View card : cards) {
            assertEquals(View.VISIBLE, card.getVisibility());
        }
        // The first card shows the newest article.
        assertEquals(FULL_MOON, ((TextView) home.findViewById(R.id.content)).getText().toString());

        // The third card is the one whose title is the content2 text, and its intent carries that
        // title.
        cards[2].performClick();
        Intent open = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(third.getText().toString(), open.getStringExtra("title"));
    }

    @Test
    public void profileFromItsShareLinkShowsTheServersProfileAndLikedArticles() throws Exception {
        // Another reader (user 1001 on this server) with a profile, a saved palm reading and a like
        post("/users/addUser", "{\"user\":{\"device_id\":\"ravi-phone\"}}");
        post("/astroguru/user/profile", "{\"user_id\":\"1001\",\"zodiac\":\"Leo\",\"profileName\":\"Ravi\","
                + "\"dateOfBirth\":\"01/08/1991\",\"country\":\"in\",\"language\":\"en\"}");
        post("/astroguru/user/profile/palmistry", "{\"user_id\":\"1001\",\"head_line_result\":\"head_l_short1,head_con_clear0,head_c_up1\","
                + "\"heart_line_result\":\"heart_l_long0,heart_con_faint2,heart_c_down0\",\"life_line_result\":\"life_l_long1,life_con_clear1,life_c_up0\"}");
        post("/likes/update/article", "{\"user_id\":1001,\"article_id\":\"810003\"}");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.horoscope-site.example/users/profile?user_id=1001"));
        link.setPackage(app.getPackageName());
        // The link's address resolves to the profile screen through the app's manifest filter.
        assertEquals(UserProfileActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, link).setup().get();
        TextView name = profile.findViewById(R.id.userDisplayName);
        TextView lastQuality = profile.findViewById(R.id.qualityText5);
        RecyclerView liked = profile.findViewById(R.id.likedArticlesContainer);
        // Waits for the separately loaded name, palm reading and liked list together.
        waitFor(() -> name.getText().length() > 0 && lastQuality.getText().length() > 0 && liked.getChildCount() > 0);

        assertEquals("Ravi", name.getText().toString());
        assertEquals("Leo", ((TextView) profile.findViewById(R.id.zodiacText)).getText().toString());
        // The profile's top-three pick over Leo's compatibility scores (Aries, Sagittarius 85; Aquarius 80)
        assertEquals("SAGITTARIUS AQUARIUS ARIES", ((TextView) profile.findViewById(R.id.zodiac_text0)).getText() + " "
                + ((TextView) profile.findViewById(R.id.zodiac_text1)).getText() + " " + ((TextView) profile.findViewById(R.id.zodiac_text2)).getText());
        // The saved palm reading is shown, starting with the head line.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.savedResultView).getVisibility());
        assertEquals("Head Line", ((TextView) profile.findViewById(R.id.lineTitleHead)).getText().toString());
        // The edit button is hidden on another user's profile.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.editProfile).getVisibility());
        assertEquals("The four elements of the zodiac and what they say about you",
                ((TextView) liked.getChildAt(0).findViewById(R.id.content_news_title)).getText().toString());

        profile.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = Shadows.shadowOf(profile).getNextStartedActivity();
        // The shared text ends with the profile's own link.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://www.horoscope-site.example/users/profile?user_id=1001"));

        liked.getChildAt(0).performClick();
        // Tapping a liked article opens it by its id.
        assertEquals("810003", Shadows.shadowOf(profile).getNextStartedActivity().getStringExtra("articleID"));
    }

    @Test
    public void ownProfileFromExtrasRemovesALikedArticleAndOpensSettingsAndTheScan() throws Exception {
        // Registers this device first. The like and the preference entry below are both for user
        // 1001, which matches the userID extra, so the server and the app agree on the one liked
        // article.
        launch(null);
        post("/likes/update/article", "{\"user_id\":1001,\"article_id\":\"810004\"}");
        prefs.edit().putString("USER_LIKES_1001", "[\"810004\"]").commit();
        Intent extras = new Intent(app, UserProfileActivity.class).putExtra("isCurrentUser", true).putExtra("newLaunch", true)
                .putExtra("userID", 1001L).putExtra("displayName", "Asha").putExtra("zodiac", "Pisces");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, extras).setup().get();
        RecyclerView liked = profile.findViewById(R.id.likedArticlesContainer);
        waitFor(() -> liked.getChildCount() > 0);
        // No saved palm reading: the scan prompt, whose button opens the dashboard's palm tab
        assertEquals(View.VISIBLE, profile.findViewById(R.id.noSavedResultView).getVisibility());
        profile.findViewById(R.id.scanPalm).performClick();
        Intent scan = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(homeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("HomeTab", 0));

        liked.getChildAt(0).findViewById(R.id.menu_liked_item).performClick();
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = (ListView) popup;
        ShadowLooper.idleMainLooper();
        // The second entry is "Remove"
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // Removal empties the list, and the server's like count drops back to 0.
        waitFor(() -> liked.getAdapter().getItemCount() == 0);
        waitFor(() -> article("810004").optInt("likes_count") == 0);

        profile.findViewById(R.id.editProfile).performClick();
        // On the user's own profile the edit button opens the settings screen.
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
