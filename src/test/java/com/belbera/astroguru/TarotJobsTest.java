package com.belbera.astroguru;

import static com.belbera.astroguru.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.StoreClient;
import com.belbera.astroguru.billing.BillingManager;
import com.belbera.astroguru.tarot.DailyTarot;
import com.belbera.astroguru.tarot.DailyTarotResultActivity;
import com.belbera.astroguru.tarot.FortuneTarot;
import com.belbera.astroguru.tarot.FortuneTarotResultActivity;
import com.belbera.astroguru.tarot.HealthTarot;
import com.belbera.astroguru.tarot.HealthTarotResultActivity;
import com.belbera.astroguru.tarot.LoveTarot;
import com.belbera.astroguru.tarot.LoveTarotResultActivity;
import com.belbera.astroguru.tarot.OneCardTarot;
import com.belbera.astroguru.tarot.OneCardTarotResultActivity;
import com.belbera.astroguru.tarot.TarotHelper;
import com.belbera.astroguru.tarot.YesNoTarot;
import com.belbera.astroguru.tarot.YesNoTarotResultActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The six tarot readings, from the dashboard's "tarot" tab, as a signed-up user. */
@RunWith(RobolectricTestRunner.class)
public class TarotJobsTest {

    private HttpServer server;
    /**
     * The application context, for strings, resources and preferences.
     */
    private Context app;

    @Before
    public void startServer() throws Exception {
        server = StartTest.startBackend();
        app = RuntimeEnvironment.getApplication();
        // With a stored profile the dashboard stays instead of sending the user to sign-up.
        StartTest.signedUp().commit();
    }

    @After
    public void stopServer() {
        StartTest.stopBackend(server);
    }

    /** The dashboard with its "tarot" tab open. */
    private homeActivity tarotTab() {
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The tab must show its label before it is tapped, as a user would see it.
        assertTrue(StartTest.showsText(home.findViewById(R.id.page_tarot), home.getString(R.string.tarot)));
        tap(home.findViewById(R.id.page_tarot));
        return home;
    }

    /**
     * Takes the next started intent, checks its class and builds that activity from the same
     * intent, so the extras reach it.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T to = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return to;
    }

    private <T extends Activity> T open(homeActivity home, int tile, Class<T> expected) {
        tap(home.findViewById(tile));
        return follow(home, expected);
    }

    private String str(String name) {
        // Strings are looked up by a composed name such as card + "_name". A missing name has id
        // 0, and getString then throws, failing the test.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertFace(Activity a, int imageId, String card) {
        // The card image must come from the drawable "tarot_" + card.
        int drawn = Shadows.shadowOf(((ImageView) a.findViewById(imageId)).getDrawable()).getCreatedFromResId();
        assertEquals("tarot_" + card, app.getResources().getResourceEntryName(drawn));
    }

    /**
     * Sharing starts a chooser. The reading's text is in the wrapped intent.
     */
    private static String shared(Activity a) {
        tap(a.findViewById(R.id.shareReading));
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Flips the three cards of a past / present / future screen and opens its result. */
    private void threeCardReading(Activity pick, Class<? extends Activity> result, String suffix) {
        tap(pick.findViewById(R.id.pastCard));
        tap(pick.findViewById(R.id.presentCard));
        tap(pick.findViewById(R.id.futureCard));
        tap(pick.findViewById(R.id.showReading));
        // Peeked before follow consumes it, to read the drawn cards from the extras.
        Intent next = Shadows.shadowOf(pick).peekNextStartedActivity();
        Activity r = follow(pick, result);
        int[][] views = {{R.id.pastImage, R.id.pastCardName, R.id.pastText},
                {R.id.presentImage, R.id.currentCardName, R.id.currentText},
                {R.id.futureImage, R.id.futureCardName, R.id.futureText}};
        for (int i = 0; i < 3; i++) {
            // The extras are "card1" to "card3", in past, present, future order.
            String card = next.getStringExtra("card" + (i + 1));
            assertTrue(TarotHelper.majorArcanasFinal.contains(card));
            assertFace(r, views[i][0], card);
            // Card names are shown with a leading space.
            assertEquals(" " + str(card + "_name"), text(r, views[i][1]));
            assertEquals(str(card + "_" + suffix), text(r, views[i][2]));
        }
        assertTrue(shared(r).contains(text(r, R.id.futureText)));
    }

    /** Buys premium through the store stand-in for this test only; undone by endPurchase. */
    private static void purchase() {
        StoreClient.recordPurchase(BillingManager.PREMIUM_SUBSCRIPTION);
        ShadowLooper.idleMainLooper();
        assertTrue(BillingManager.premiumUpgraded);
    }

    private static void endPurchase() {
        StoreClient.clearPurchases();
        // The static flag is reset because clearing purchases alone leaves it set.
        BillingManager.premiumUpgraded = false;
    }

    @Test
    public void dailyTarotShowsTodaysCardsSharesThemWritesTheDateAndGoesBackThroughTheAdPath() {
        DailyTarot pick = open(tarotTab(), R.id.daily_tarot, DailyTarot.class);
        // Today's cards fill career, love and fortune at index 0, 1 and 2.
        List<String> today = TarotHelper.getDailyCards();
        tap(pick.findViewById(R.id.careerCard));
        tap(pick.findViewById(R.id.loveCard));
        tap(pick.findViewById(R.id.fortuneCard));
        tap(pick.findViewById(R.id.showReading));
        DailyTarotResultActivity r = follow(pick, DailyTarotResultActivity.class);

        assertFace(r, R.id.careerImage, today.get(0));
        assertFace(r, R.id.loveImage, today.get(1));
        assertFace(r, R.id.fortuneImage, today.get(2));
        assertEquals(" " + str(today.get(0) + "_name"), text(r, R.id.careerCardName));
        assertEquals(str(today.get(0) + "_career"), text(r, R.id.careerText));
        assertEquals(str(today.get(1) + "_love"), text(r, R.id.loveText));
        assertEquals(str(today.get(2) + "_fortune"), text(r, R.id.fortuneText));
        String share = shared(r);
        assertTrue(share.contains(app.getString(R.string.career_reading_result) + " " + str(today.get(0) + "_name")));
        assertTrue(share.contains(str(today.get(2) + "_fortune")));
        // The reading stores today's date as yyyy-MM-dd under "DailyTarot".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                app.getSharedPreferences("Mydata", Context.MODE_PRIVATE).getString("DailyTarot", null));

        r.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(r.isFinishing());
        // Backing out sends DISPLAY_AD_INTENT, which the dashboard's ad receiver picks up.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "DISPLAY_AD_INTENT".equals(i.getAction())));
    }

    @Test
    public void dailyCardsStayTheSameWithinADay() {
        homeActivity home = tarotTab();
        String[] first = null;
        for (int round = 0; round < 2; round++) {
            DailyTarot pick = open(home, R.id.daily_tarot, DailyTarot.class);
            tap(pick.findViewById(R.id.careerCard));
            tap(pick.findViewById(R.id.loveCard));
            tap(pick.findViewById(R.id.fortuneCard));
            tap(pick.findViewById(R.id.showReading));
            Intent result = Shadows.shadowOf(pick).getNextStartedActivity();
            String[] cards = {result.getStringExtra("card1"), result.getStringExtra("card2"), result.getStringExtra("card3")};
            // The three daily cards are never the same card twice.
            assertEquals(3, Arrays.stream(cards).distinct().count());
            if (first == null) first = cards;
            else assertEquals(Arrays.asList(first), Arrays.asList(cards));
            // Another reading shuffles the shared card list in between.
            open(home, R.id.fortune_tarot, FortuneTarot.class);
        }
    }

    @Test
    public void readingOpensOnlyWhenEveryCardIsFlippedOnce() {
        FortuneTarot pick = open(tarotTab(), R.id.fortune_tarot, FortuneTarot.class);
        View past = pick.findViewById(R.id.pastCard);
        // A second tap on a flipped card does not turn it back, so child 0 stays visible.
        tap(past);
        tap(past);
        assertEquals(View.VISIBLE, ((ViewGroup) past).getChildAt(0).getVisibility());
        tap(pick.findViewById(R.id.presentCard));
        tap(pick.findViewById(R.id.showReading));
        // With one card still face down, the reading refuses with a toast and starts nothing.
        assertEquals(app.getString(R.string.open_tarot_instruction), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(pick).getNextStartedActivity());
        tap(pick.findViewById(R.id.futureCard));
        tap(pick.findViewById(R.id.showReading));
        follow(pick, FortuneTarotResultActivity.class);
    }

    @Test
    public void loveTarotIsLockedOnAFreshInstallAndReadsLoveAfterAPurchase() throws Exception {
        homeActivity home = tarotTab();
        tap(home.findViewById(R.id.love_tarot));
        // Before a purchase, the locked tile starts no activity.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        try {
            purchase();
            LoveTarot pick = open(home, R.id.love_tarot, LoveTarot.class);
            threeCardReading(pick, LoveTarotResultActivity.class, "love");
        } finally {
            endPurchase();
        }
    }

    @Test
    public void healthTarotReadsHealth() {
        threeCardReading(open(tarotTab(), R.id.health_tarot, HealthTarot.class), HealthTarotResultActivity.class, "health");
    }

    @Test
    public void fortuneTarotReadsFortune() {
        threeCardReading(open(tarotTab(), R.id.fortune_tarot, FortuneTarot.class), FortuneTarotResultActivity.class, "fortune");
    }

    @Test
    public void oneCardReadsUprightOrTurnedAndReversed() {
        homeActivity home = tarotTab();
        boolean reversedSeen = false;
        // A reversed card is random. This draws up to 60 times and stops at the first one,
        // checking each upright draw on the way.
        for (int draw = 0; draw < 60 && !reversedSeen; draw++) {
            OneCardTarot pick = open(home, R.id.one_card_reading, OneCardTarot.class);
            // A rotation of 180 on the pick screen marks a reversed card. The result screen must
            // show the same rotation.
            reversedSeen = pick.findViewById(R.id.tarotImage).getRotation() == 180;
            tap(pick.findViewById(R.id.tarotCard));
            tap(pick.findViewById(R.id.showReading));
            String card = Shadows.shadowOf(pick).peekNextStartedActivity().getStringExtra("card1");
            OneCardTarotResultActivity r = follow(pick, OneCardTarotResultActivity.class);
            assertFace(r, R.id.tarotImage, card);
            assertEquals(reversedSeen ? 180f : 0f, r.findViewById(R.id.tarotImage).getRotation(), 0f);
            assertEquals(str(card + (reversedSeen ? "_reversed" : "_meaning")), text(r, R.id.tarotText));
            // A reversed card adds " " plus the reversed label after its name.
            assertEquals(" " + str(card + "_name") + (reversedSeen ? " " + app.getString(R.string.reversed_str) : ""),
                    text(r, R.id.tarotCardName));
            assertEquals(app.getString(R.string.qualities_str) + " " + str(card + "_keywords"), text(r, R.id.tarotKeywords));
            assertEquals(str(card + "_intro"), text(r, R.id.tarotIntro));
            assertTrue(shared(r).contains(text(r, R.id.tarotText)));
        }
        assertTrue(reversedSeen);
    }

    @Test
    public void yesNoIsLockedOnAFreshInstallAndAfterAPurchaseNeedsAQuestion() throws Exception {
        homeActivity home = tarotTab();
        tap(home.findViewById(R.id.yes_no_tarot));
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        try {
            purchase();
            YesNoTarot pick = open(home, R.id.yes_no_tarot, YesNoTarot.class);
            ViewGroup card = pick.findViewById(R.id.tarotCard);
            // Without a question the card does not flip: it shows a toast, and child 0 stays gone.
            tap(card);
            assertEquals(app.getString(R.string.enter_question_instruction), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, card.getChildAt(0).getVisibility());
            tap(pick.findViewById(R.id.showReading));
            // With no card flipped, Show Reading starts nothing.
            assertNull(Shadows.shadowOf(pick).getNextStartedActivity());

            ((EditText) pick.findViewById(R.id.yes_no_question)).setText("Will it rain?");
            tap(card);
            assertEquals(View.VISIBLE, card.getChildAt(0).getVisibility());
            tap(pick.findViewById(R.id.showReading));
            String drawn = Shadows.shadowOf(pick).peekNextStartedActivity().getStringExtra("card1");
            YesNoTarotResultActivity r = follow(pick, YesNoTarotResultActivity.class);
            assertEquals("Will it rain?", text(r, R.id.yes_no_question));
            String answer = text(r, R.id.yes_no_answer);
            assertTrue(Arrays.asList(app.getString(R.string.yes_str), app.getString(R.string.no_str)).contains(answer));
            boolean yes = answer.equals(app.getString(R.string.yes_str));
            // The card's text depends on the answer, "_yes" or "_no".
            assertEquals(str(drawn + (yes ? "_yes" : "_no")), text(r, R.id.tarotText));
            assertEquals(" " + str(drawn + "_name"), text(r, R.id.tarotCardName));
            assertFace(r, R.id.tarotImage, drawn);
            String share = shared(r);
            // The shared text holds the question and the answer label followed directly by the
            // answer.
            assertTrue(share.contains("Will it rain?") && share.contains(app.getString(R.string.answer_str) + answer));
        } finally {
            endPurchase();
        }
    }
}
