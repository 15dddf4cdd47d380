/*
 * Derives a day's lucky numbers, colours, zodiac signs and stones, plus three scores, from a birth
 * date, a name and a date. The constructor reduces the birth-date parts and a letter sum of the
 * name to small values. It mixes them with seeds taken from a hash of the given date formatted as
 * dd/MM/yy, and joins value pairs into five lucky numbers. Those numbers pick enum entries by
 * remainder and feed the career, health and love scores.
 */
package com.belbera.astroguru.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DailyContentEntity {

    private final int dayDigit;
    private final int monthDigit;
    private final int yearDigit;
    private final int lifePathNo;
    private final int nameNo;
    private final int seedDay;
    private final int seedMonth;
    private final int seedYear;
    public final int luckNo1;
    public final int luckNo2;
    public final int luckNo3;
    public final int luckNo4;
    public final int luckNo5;
    public final Colors color1;
    public final Colors color2;
    public final Zodiacs zodiac1;
    public final Zodiacs zodiac2;
    public final Zodiacs zodiac3;
    public final Stones stone1;
    public final Stones stone2;

    /**
     * An unparsable or rejected dobStr falls back to a fixed date instead of failing; a null name
     * throws from computeNameNumber.
     */
    public DailyContentEntity(String dobStr, Date date, String name, String gender) {
        Date dob;
        try {
            dob = new Date(dobStr);
        } catch (Exception e) {
            dob = new Date(1990, 10, 21);
        }
        int day = dob.getDay();
        int month = dob.getMonth();
        int year = dob.getYear();
        dayDigit = reduceToDigit(day);
        monthDigit = reduceToDigit(month + 1);
        yearDigit = reduceToDigit(year);
        lifePathNo = reduceToDigit(dayDigit + monthDigit + yearDigit);
        nameNo = computeNameNumber(name);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        String dateStr = sdf.format(date);
        int code = dateStr.hashCode();
        // Math.abs runs after the remainder, so seed is 0 to 99; code % 100 alone can be negative.
        int seed = Math.abs(code % 100);
        seedDay = reduceToDigit(date.getDay() + seed);
        seedMonth = reduceToDigit(date.getMonth() + seed);
        seedYear = reduceToDigit(date.getYear() + seed);
        // Each lucky number joins two reduced values as text, each 0 to 10, so it ranges from 0 to
        // 1010; for example 3 and 10 give "310" and so 310, while 0 and 5 give "05" and so 5.
        luckNo1 = Integer.parseInt(reduceToDigit(dayDigit + seedDay) + "" + reduceToDigit(seedDay + nameNo));
        luckNo2 = Integer.parseInt(reduceToDigit(lifePathNo + seedDay) + "" + reduceToDigit(lifePathNo + seedDay));
        luckNo3 = Integer.parseInt(reduceToDigit(monthDigit + seedMonth) + "" + reduceToDigit(lifePathNo + seedMonth));
        luckNo4 = Integer.parseInt(reduceToDigit(yearDigit + seedYear) + "" + reduceToDigit(lifePathNo + seedYear));
        luckNo5 = Integer.parseInt(reduceToDigit(seedDay + seedMonth) + "" + reduceToDigit(lifePathNo + nameNo + seedDay));
        // Lucky numbers are never negative, so each remainder is a valid index: 14 matches the
        // Colors count and 12 matches the Zodiacs and Stones counts.
        this.color1 = Colors.values()[(luckNo1 * luckNo4) % 14];
        this.color2 = Colors.values()[(luckNo2 * luckNo3) % 14];
        this.zodiac1 = Zodiacs.values()[(luckNo1 * luckNo3) % 12];
        this.zodiac2 = Zodiacs.values()[(luckNo2 * luckNo4) % 12];
        this.zodiac3 = Zodiacs.values()[(luckNo3) % 12];
        this.stone1 = Stones.values()[(luckNo4 * luckNo3) % 12];
        this.stone2 = Stones.values()[(luckNo5 * luckNo1) % 12];
    }

    /**
     * Adds each character's offset from 'A' modulo 10. Characters below 'A', such as spaces or
     * digits, give negative terms because Java's remainder keeps the sign, and a negative total
     * reduces to 0.
     */
    private int computeNameNumber(String name) {
        int nameNo = 0;
        for (int i = 0; i < name.length(); i++) {
            nameNo += (name.charAt(i) - 'A') % 10;
        }
        return reduceToDigit(nameNo);
    }

    /**
     * Repeats digit sums until the value is at most 10, so results range from 0 to 10: 99 gives 18
     * then 9, while 19 gives 10 and stops there. Zero or negative input gives 0.
     */
    private int reduceToDigit(int n) {
        do {
            n = digitSum(n);
        } while (n > 10);
        return n;
    }

    public int getCareerNo(String qualities) {
        // Integer average of three lucky numbers, shifted by 80 and halved: for example 23, 45 and
        // 67 average 45, then become 125 and then 62. A matching quality adds 10, and the result
        // is capped at 98.
        int n = (luckNo5 + luckNo4 + luckNo3) / 3;
        n += 5 + 75;
        n /= 2;
        // Keyword checks are case-sensitive substring matches; null qualities skips the bonus.
        if (qualities != null && (qualities.contains("career") || qualities.contains("work"))) {
            n += 10;
        }
        return (n > 98 ? 98 : n);
    }

    public int getHealthNo(String qualities) {
        // The product is square-rooted and truncated: luckNo1 16 and luckNo5 25 give 20, then 35,
        // 110 and 55 before any bonus.
        int n = 15 + (int) Math.sqrt(luckNo1 * luckNo5);
        n += 75;
        n /= 2;
        if (qualities != null && (qualities.contains("fit") || qualities.contains("sport") || qualities.contains("energy"))) {
            n += 10;
        }
        return (n > 98 ? 98 : n);
    }

    public int getLoveNo(String qualities) {
        // Same shape as getHealthNo, but with base 10, luckNo4 in place of luckNo5 and a 15-point
        // bonus.
        int n = 10 + (int) Math.sqrt(luckNo1 * luckNo4);
        n += 75;
        n /= 2;
        if (qualities != null && (qualities.contains("love") || qualities.contains("sex"))) {
            n += 15;
        }
        return (n > 98 ? 98 : n);
    }

    private int digitSum(int n) {
        int sum = 0;
        while (n > 0) {
            sum += n % 10;
            n /= 10;
        }
        return sum;
    }

    public enum Stones {
        GARNET, AMETHYST, AQUAMARINE, DIAMOND, EMERALD, PEARL, RUBY, PERIDOT, SAPPHIRE, OPAL,
        BLUE_TOPAZ, TURQUOISE,
    }

    public enum Zodiacs {
        ARIES, PISCES, CANCER, GEMINI, LIBRA, SAGITTARIUS, SCORPIO, VIRGO, TAURUS, CAPRICORN,
        AQUARIUS, LEO
    }

    public enum Colors {
        VIOLET, INDIGO, BLUE, GREEN, YELLOW, ORANGE, RED, WHITE, TEAL, BROWN, GREY, BLACK, LIGHT_GREEN, PINK
    }


}
