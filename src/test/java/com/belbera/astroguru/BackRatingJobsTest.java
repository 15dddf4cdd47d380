package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Back presses on the dashboard and the rating dialogs reached from them.
 */
public class BackRatingJobsTest extends DashboardTestSupport {

    /** Refuses the System.exit that follows finish() on leaving, and counts it. */
    static class NoExit extends SecurityManager {
        /**
         * Counts refused exits; one test asserts that leaving tried to exit exactly once.
         */
        int exits;

        /**
         * Left empty so that installing this manager, and every other operation, stays allowed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            exits++;
            // Throwing stops the exit so the test JVM keeps running.
            throw new SecurityException("exit refused");
        }
    }

    private final NoExit noExit = new NoExit();

    @Before
    public void refuseExit() {
        System.setSecurityManager(noExit);
    }

    @After
    public void allowExit() {
        // Removed after each test so other tests run without it.
        System.setSecurityManager(null);
    }

    @Test
    public void firstBackSaysPressAgainAndTheSecondLeaves() {
        homeActivity home = dashboard(null).get();
        // The first back only warns and does not finish.
        home.onBackPressed();
        assertEquals(home.getString(R.string.pressBackAgain), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(1, noExit.exits);
    }

    @Test
    public void ratingFiveOpensTheStorePageOneOrTwoTheFeedbackMailThreeOrFourTheShare() {
        // The three arrays go together by index: the stars given, the follow-up's confirm button,
        // and its question.
        float[] stars = {5, 2, 3};
        int[] sure = {R.id.Sure, R.id.Surefeedback, R.id.Sureshare};
        int[] questions = {R.string.RateUsOnPlayStore, R.string.giveUsFeedback, R.string.shareapp};
        for (int i = 0; i < stars.length; i++) {
            // The third visit, the one the A/B settings chose for the rate prompt
            prefs().edit().putBoolean("showRatings", true).putInt("RatingsVisitNumber", 3).putInt("visitNumber", 3)
                    .putBoolean("hasRateUsBeenShown", false)
                    .putString("LastRecordedTime", new SimpleDateFormat("dd-MM-yyyy hh:mm", Locale.US).format(new Date())).commit();
            // The prefs are reset on every pass, so each pass starts again from an unrated third
            // visit.
            homeActivity home = dashboard(null).get();
            // On the prompt visit, back shows the rating dialog rather than the press-again toast.
            home.onBackPressed();
            Dialog rate = dialogWith(R.id.ratingbar);
            ((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(stars[i]);
            rate.findViewById(R.id.submitrating).performClick();
            Dialog followUp = dialogWith(sure[i]);
            assertTrue(StartTest.showsText(followUp.getWindow().getDecorView(), home.getString(questions[i])));
            assertTrue(followUp.findViewById(sure[i]).isShown());
            // Returns the intent the tap started.
            Intent started = click(home, followUp.findViewById(sure[i]));
            if (i == 0) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("market://details?id=com.belbera.astroguru", started.getDataString());
            } else if (i == 1) {
                assertEquals(Intent.ACTION_SEND, started.getAction());
                assertEquals("com.google.android.gm", started.getPackage());
                assertEquals("Customer Feedback", started.getStringExtra(Intent.EXTRA_SUBJECT));
            } else {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                assertEquals(Intent.ACTION_SEND, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            }
        }
    }

    @Test
    public void lowKundliAndMatchmakingRatingsWriteTheirFeedbackToTheDatabase() {
        // These keys make up the database paths checked below.
        prefs().edit().putString("userKey", "user7").putString("LastKnownTxnKey", "kundli3").putString("LastKnownMatchMakingOrderId", "match4").commit();
        String[] flags = {"KundliReviewFlag", "matchMakingReviewFlag"};
        String[] paths = {"users/user7/orders/kundli3/feedback", "users/user7/orders/matchMaking/match4/feedback"};
        int[] titles = {R.string.PleaseRateUsOnKundli, R.string.PleaseRateUsOnMatchMaking};
        for (int i = 0; i < flags.length; i++) {
            // The flag extra opens the rating dialog on create, with no back press.
            Intent review = new Intent(RuntimeEnvironment.getApplication(), homeActivity.class).putExtra(flags[i], true);
            homeActivity home = dashboard(review).get();
            Dialog rate = dialogWith(R.id.ratingbar);
            assertEquals(home.getString(titles[i]), ((TextView) rate.findViewById(R.id.ratingBarText)).getText().toString());
            ((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(2);
            rate.findViewById(R.id.submitrating).performClick();
            Dialog feedback = dialogWith(R.id.feedbackKundli);
            ((EditText) feedback.findViewById(R.id.feedbackKundli)).setText("Too short " + i);
            feedback.findViewById(R.id.submitfeedback).performClick();
            assertEquals("Too short " + i, stored(paths[i]));
        }
    }

    /**
     * Reads the value once the main looper has delivered it. It gives null when nothing arrived,
     * and the listener stays attached.
     */
    private static Object stored(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }
}
