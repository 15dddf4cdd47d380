/*
 * Holds a feedback message and phone number, stamped at construction with the local date and time
 * split into separate fields; the constructor leaves deviceAttributes null.
 */
package com.belbera.astroguru.entities;

import java.util.Calendar;

public class GlobalFeedback {
    public String FeedbackText;
    public int d;
    public int m;
    public int y;
    public int h;
    public int min;
    public int sec;
    public String Phonenum;
    public DeviceAttributes deviceAttributes;

    public GlobalFeedback(String feedbackText, String phonenum) {
        FeedbackText = feedbackText;
        Calendar calendar = Calendar.getInstance();
        // Each value is narrowed to short and widened back to int, which leaves it unchanged
        // because every calendar field here fits in a short.
        d = (short)calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so March is stored as 2.
        m = (short)calendar.get(Calendar.MONTH);
        y = (short)calendar.get(Calendar.YEAR);
        h = (short)calendar.get(Calendar.HOUR_OF_DAY);
        min = (short)calendar.get(Calendar.MINUTE);
        sec = (short)calendar.get(Calendar.SECOND);
        Phonenum = phonenum;
    }

}
