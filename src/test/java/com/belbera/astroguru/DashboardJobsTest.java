package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.belbera.astroguru.activities.PalmistryActivity;
import com.belbera.astroguru.chat.MessageListActivity;
import com.belbera.astroguru.consultancy.ConsultancyActivity;
import com.belbera.astroguru.utils.LocaleHelper;
import com.news.NewsItemsFragment;
import com.talmeno.HeartHistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DashboardJobsTest extends DashboardTestSupport {

    /**
     * Resets LocaleHelper's static language after every test so the next test in this JVM starts
     * in English. The language test leaves it set to Hindi.
     */
    @After
    public void english() {
        LocaleHelper.language = "en";
        LocaleHelper.updateNeeded = false;
    }

    /**
     * The stored sign is Pisces, from the 5 March birth date. The server text's <Zodiac>
     * placeholder becomes the first name, Asha, taken from "Asha Rao".
     */
    @Test
    public void dashboardShowsTheServersHoroscopeForTheStoredSignAndChangesSign() throws Exception {
        homeActivity home = dashboard(null).get();
        assertEquals("Pisces", text(home, R.id.changeZodiac));
        assertEquals(serverHoroscope("Pisces", "en").replace("<Zodiac>", "Asha"), text(home, R.id.dailyhororscope));
        View horoscope = home.findViewById(R.id.dailyhororscope);
        Rect onScreen = new Rect();
        // The horoscope must be fully on screen, not clipped. Its visible height has to equal its
        // laid-out height.
        assertTrue(horoscope.getGlobalVisibleRect(onScreen));
        assertEquals(horoscope.getHeight(), onScreen.height());
        assertTrue(text(home, R.id.circularTextViewLove).endsWith("%"));
        assertFalse(text(home, R.id.cookieTextView).isEmpty());
        // The quote of the day arrives after the horoscope, so it is polled for rather than
        // asserted at once.
        waitFor(() -> !text(home, R.id.qod).isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.bookmarks_button).getVisibility());

        home.findViewById(R.id.changeZodiac).performClick();
        // The sign picker is a dialog. It is found by the Leo view it contains.
        dialogWith(R.id.Leo).findViewById(R.id.Leo).performClick();
        String leo = serverHoroscope("Leo", "en").replace("<Zodiac>", "Asha");
        // Picking a sign starts a new fetch, so the Leo text is awaited.
        waitFor(() -> text(home, R.id.dailyhororscope).equals(leo));
        assertEquals("Leo", text(home, R.id.changeZodiac));
        // The new sign is stored in the Mydata preferences under "Zodiac".
        assertEquals("Leo", prefs().getString("Zodiac", null));
    }

    @Test
    public void tilesAndTabsOpenTheirScreens() throws Exception {
        // Two days after the first launch, when the chat tile shows
        prefs().edit().putLong("APP_FIRST_LAUNCH", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
        homeActivity home = dashboard(null).get();
        // tiles and screens are parallel arrays. A tile added at some index needs its screen at
        // the same index.
        int[] tiles = {R.id.explore_more_button, R.id.quotes_layout, R.id.compatibilityMatchLayout, R.id.chat_layout, R.id.heart_layout,
                R.id.palmistryContainer, R.id.astronomy_layout, R.id.consultancy, R.id.KundliLayout2, R.id.settings_button};
        Class<?>[] screens = {DailyContentActivity.class, QuotesActivity.class, compatibilityMatch.class, MessageListActivity.class,
                HeartHistoryActivity.class, PalmistryActivity.class, SkyMapActivity.class, ConsultancyActivity.class, horoscope.class,
                SettingsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(screens[i].getName(), click(home, home.findViewById(tiles[i])).getComponent().getClassName());
        }
        // Hidden qualities open once the app has been shared
        View hidden = home.findViewById(R.id.hiddenQualityLayout);
        // Before the app is shared, a tap starts nothing and shows a dialog with the share button
        // instead.
        assertNull(click(home, hidden));
        click(home, dialogWith(R.id.shareAppButton).findViewById(R.id.shareAppButton));
        assertEquals(hiddenQualities.class.getName(), click(home, hidden).getComponent().getClassName());

        // tabs, words and pages are parallel. Each tab is checked by its label and then by the
        // fragment it puts in container_home. Home comes last, so the test ends on the starting
        // page.
        int[] tabs = {R.id.page_feed, R.id.page_tarot, R.id.page_palmistry, R.id.page_home};
        int[] words = {R.string.feed, R.string.tarot, R.string.palmistry_tab, R.string.home};
        Class<?>[] pages = {NewsItemsFragment.class, TarotFragment.class, cameraFragment.class, homeActivityFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            assertTrue(StartTest.showsText(home.findViewById(tabs[i]), home.getString(words[i])));
            StartTest.tap(home.findViewById(tabs[i]));
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container_home);
            assertEquals(pages[i], shown.getClass());
        }
    }

    @Test
    public void skyMapShowsTheErrorPageOnALoadErrorAndBackStepsThroughItsHistory() throws Exception {
        homeActivity home = dashboard(null).get();
        SkyMapActivity sky = (SkyMapActivity) open(click(home, home.findViewById(R.id.astronomy_layout))).get();
        WebView web = sky.findViewById(R.id.map_content_view);
        ShadowWebView page = shadowOf(web);
        assertTrue(page.getLastLoadedUrl().contains("planetarium"));

        // The engine records the failed page, then the error page, in the history
        page.pushEntryToHistory(page.getLastLoadedUrl());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The client is expected to answer it by loading
        // the bundled error page.
        page.getWebViewClient().onReceivedError(web, -2, "host lookup", page.getLastLoadedUrl());
        assertEquals("file:///android_asset/www/myerrorpage.html", page.getLastLoadedUrl());
        // This leaves two history entries, the failed page and the error page, so exactly one step
        // back is possible.
        page.pushEntryToHistory(page.getLastLoadedUrl());
        // AssetManager.open throws if the error page is not packaged.
        sky.getAssets().open("www/myerrorpage.html").close();

        // The first back goes back in the web history, and the activity stays open.
        sky.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(sky.isFinishing());
        // With no history left, back finishes the activity.
        sky.onBackPressed();
        assertTrue(sky.isFinishing());
    }

    /** Settings, opened from the dashboard's button, with the dashboard stopped behind it. */
    private static ActivityController<SettingsActivity> settingsOver(ActivityController<homeActivity> dashboard) throws ClassNotFoundException {
        Intent settingsIntent = click(dashboard.get(), dashboard.get().findViewById(R.id.settings_button));
        // The dashboard is stopped so that the later restart().start().resume() follows a valid
        // lifecycle order.
        dashboard.pause().stop();
        return open(settingsIntent);
    }

    @Test
    public void birthDateChangedInSettingsGivesTheDashboardTheNewSignsHoroscope() throws Exception {
        ActivityController<homeActivity> controller = dashboard(null);
        ActivityController<SettingsActivity> settings = settingsOver(controller);
        ListView rows = settings.get().findViewById(android.R.id.list);
        // Row 1 must be the date-of-birth row, or the click below would change another setting.
        assertTrue(StartTest.showsText(rows.getChildAt(1), "Date of birth"));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).updateDate(1990, Calendar.AUGUST, 10);
        assertTrue(picker.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        StartTest.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Finishing settings brings the stopped dashboard back.
        settings.get().finish();

        // The dashboard recomputes the sign from the new birth date when it returns, without being
        // created again.
        controller.restart().start().resume();
        String leo = serverHoroscope("Leo", "en").replace("<Zodiac>", "Asha");
        waitFor(() -> text(controller.get(), R.id.dailyhororscope).equals(leo));
    }

    @Test
    public void settingsLanguageChangeRecreatesTheDashboardInTheNewLanguage() throws Exception {
        ActivityController<homeActivity> controller = dashboard(null);
        ActivityController<SettingsActivity> settings = settingsOver(controller);
        Spinner languages = settings.get().findViewById(R.id.lang_spinner_settings);
        // Hindi is found by its localized label, not by its position. The loop does not break, so
        // a repeated label would leave the last match selected.
        for (int i = 0; i < languages.getCount(); i++) {
            if (languages.getItemAtPosition(i).equals(settings.get().getString(R.string.hi))) {
                languages.setSelection(i);
            }
        }
        // Picking a language finishes settings and starts SettingsActivity again, as the next
        // assertion shows.
        waitFor(() -> settings.get().isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

        // The old instance is kept so the wait below can tell that the dashboard was recreated.
        homeActivity old = controller.get();
        controller.restart().start().resume();
        String hindi = serverHoroscope("Pisces", "hi").replace("<Zodiac>", "Asha");
        // The recreated dashboard may not have inflated its views yet, so the null check comes
        // before reading the text.
        waitFor(() -> controller.get() != old && controller.get().findViewById(R.id.dailyhororscope) != null
                && text(controller.get(), R.id.dailyhororscope).equals(hindi));
        homeActivity recreated = controller.get();
        assertEquals("hi", recreated.getResources().getConfiguration().locale.getLanguage());
        // In Hindi the quote-of-the-day section is hidden.
        assertEquals(View.GONE, recreated.findViewById(R.id.quoteOfTheDayLayout).getVisibility());
    }
}
