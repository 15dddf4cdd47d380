package com.belbera.astroguru.entities;

import java.util.Calendar;

/**
 * When an order was placed, stamped with the device's local time at construction.
 */
public class OrderDate {
    public int d;
    public int m;
    public int y;
    public int h;
    public int min;
    public int sec;

    public OrderDate() {
        // The device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        d = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, as in GlobalFeedback.
        m = calendar.get(Calendar.MONTH);
        y = calendar.get(Calendar.YEAR);
        // HOUR_OF_DAY is 0-23: 3 PM gives 15.
        h = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        sec = calendar.get(Calendar.SECOND);
    }
}
