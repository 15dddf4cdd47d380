package com.belbera.astroguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

public class SignUpJobsTest extends DashboardTestSupport {

    /**
     * Opens the picker from the birth-date field, sets the date and confirms. The idle lets the
     * picker's listener write the result before the next step.
     */
    private static void pickDate(MainActivity main, Calendar date) {
        main.findViewById(R.id.dateOfBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Continue, tapped, refuses the input with the message; nothing is stored or opened. */
    private static void refused(MainActivity main, int message) {
        StartTest.tap(main.findViewById(R.id.continuebutton1));
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The zodiac is stored only on a successful sign-up, so its absence shows nothing was
        // saved.
        assertNull(prefs().getString("Zodiac", null));
    }

    @Test
    public void signUpRefusesAnEmptyNameAndABirthDateFromTodayOnThenStoresTheProfileAndOpensTheDashboard() throws Exception {
        // On a fresh install the dashboard starts sign-up at once.
        Intent signUp = shadowOf(Robolectric.buildActivity(homeActivity.class).setup().get()).getNextStartedActivity();
        MainActivity main = (MainActivity) open(signUp).get();
        // Opening sign-up sends the alarm broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.belbera.setAlarm".equals(sent.getAction())));
        Thread.sleep(100); // the date formats are made on a thread of their own

        Calendar date = Calendar.getInstance();
        pickDate(main, date);
        // The name is checked before the date, so an empty name is reported even though the date
        // is also refused.
        refused(main, R.string.enterAName);
        ((EditText) main.findViewById(R.id.name)).setText("Asha Rao");
        // A birth date of today is refused.
        refused(main, R.string.validDob);
        date.add(Calendar.YEAR, 1);
        pickDate(main, date);
        // A birth date a year ahead is refused too.
        refused(main, R.string.validDob);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured to see the back end's reply, which holds "user_id":1001. It is
        // restored in finally so later output reaches the console.
        System.setOut(new PrintStream(printed, true));
        try {
            // 5 March 1990 gives Pisces and is stored as "March 05,1990".
            date.set(1990, Calendar.MARCH, 5);
            pickDate(main, date);
            // A click (keyboard or accessibility) takes the same checks as a tap
            Intent dashboard = click(main, main.findViewById(R.id.continuebutton1));
            assertEquals(homeActivity.class.getName(), dashboard.getComponent().getClassName());
            waitFor(() -> printed.toString().contains("\"user_id\":1001"));
        } finally {
            System.setOut(out);
        }
        assertEquals("Asha Rao", prefs().getString("userName", null));
        assertEquals("Pisces", prefs().getString("Zodiac", null));
        assertEquals("Pisces", prefs().getString("YourZodiac", null));
        assertEquals("March 05,1990", prefs().getString("DateOfBirth", null));
        assertEquals("On", prefs().getString("NotificationFlag", null));
    }
}
