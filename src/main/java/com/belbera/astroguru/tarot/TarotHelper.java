/*
 * Maps tarot card names to drawables and localized strings, and picks cards to draw. Images
 * resolve by name as drawable "tarot_<name>", and texts as string resources whose full names the
 * caller builds. getMajorCards gives a random draw by shuffling the shared majorArcanas list in
 * place. getDailyCards derives three distinct indices from the current calendar and reads the
 * unshuffled copy majorArcanasFinal, so its result does not depend on earlier shuffles.
 */
package com.belbera.astroguru.tarot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TarotHelper {

    /**
     * Arrays.asList returns a fixed-size list whose elements can still be reordered, which
     * Collections.shuffle needs; the list's order changes with every getMajorCards call.
     */
    public static List<String> majorArcanas = Arrays.asList("thefool", "themagician", "thehighpriestess", "theempress",
                                        "theemperor", "thehierophant", "thelovers", "thechariot", "strength", "thehermit", "wheeloffortune",
                                        "justice", "thehangedman", "death", "temperance", "thedevil", "thetower",
                                        "thestar", "themoon", "thesun", "judgement", "theworld");

    /**
     * Copied during class initialisation, before any shuffle can run, so it keeps the declared
     * order of the 22 names.
     */
    public final static List<String> majorArcanasFinal = new ArrayList<>(majorArcanas);

    /**
     * Returns the first num_cards names after a shuffle, so the names are always distinct.
     * num_cards must be at most 22, the list size, or get(i) throws IndexOutOfBoundsException.
     */
    public static List<String> getMajorCards(int num_cards) {
        Collections.shuffle(majorArcanas);
        List<String> cards = new ArrayList<>();

        for (int i = 0; i < num_cards; i++)
            cards.add(majorArcanas.get(i));
        return cards;
    }

    public static List<String> getDailyCards() {
        List<String> dailyCards = new ArrayList<>();
        Calendar case1 = Calendar.getInstance();
        // The day of month and the year are concatenated as text before hashing. The first index
        // therefore depends only on those two fields and repeats on the same day of every month
        // within a year.
        String c1 = "" + case1.get(Calendar.DAY_OF_MONTH) + case1.get(Calendar.YEAR);
        int a1 = c1.hashCode();
        int l1 = majorArcanasFinal.size();
        int index_1_daily_card = Integer.valueOf(a1%l1);

        // Here the two fields are added as ints before being turned into text; Calendar.MONTH
        // counts from zero.
        String c2 = "" + (case1.get(Calendar.DAY_OF_YEAR) + case1.get(Calendar.MONTH));
        int a2 = c2.hashCode();
        int l2 = majorArcanasFinal.size();
        int index_2_daily_card = a2%l2;
        // A clash with the first index moves one step: for a non-negative a2 with a2 % 22 == 7 and
        // a first index of 7, the second index becomes 8.
        if (index_2_daily_card == index_1_daily_card) {
            index_2_daily_card = (a2 + 1) % l2;
        }

        String c3 = "" + (case1.get(Calendar.DAY_OF_MONTH) + case1.get(Calendar.MONTH));
        int b3 = c3.hashCode();
        int l3 = majorArcanasFinal.size();
        int temp = 1;
        // With b3 % 22 == 4 and the first two indices at 4 and 5, the loop tries 5 and then 6 and
        // stops. Because only two indices are taken, it needs at most two increments.
        int index_3_daily_card = b3%l3;
        // Step forward until the third card differs from the first two
        while (index_3_daily_card == index_1_daily_card || index_3_daily_card == index_2_daily_card) {
            index_3_daily_card = Integer.valueOf((b3 + temp) % l3);
            temp++;
        }

        dailyCards.add(majorArcanasFinal.get(index_1_daily_card));
        dailyCards.add(majorArcanasFinal.get(index_2_daily_card));
        dailyCards.add(majorArcanasFinal.get(index_3_daily_card));
        return dailyCards;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
     * Resources.NotFoundException. That exception is reported through ExceptionHandler and turned
     * into a null return, which every caller checks.
     */
    public static Drawable getImageForCard(String card, Context context){
        int id;
        Drawable tarotCard;
        try {
            id = context.getResources().getIdentifier("tarot_"+card, "drawable", context.getPackageName());
            tarotCard = context.getResources().getDrawable(id);
        } catch (Resources.NotFoundException e) {
            ExceptionHandler.handleException(e,context);
            e.printStackTrace();
            return null;
        }
        return tarotCard;
    }

    /**
     * Resolves a string resource by its full name. Unlike getImageForCard, a missing name never
     * yields null but one of four fixed texts.
     */
    public static String getStringForName(String name, Context context){

        int id;
        String meaning;
        try {
            id = context.getResources().getIdentifier(name,"string", context.getPackageName());
            meaning = context.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            ExceptionHandler.handleException(e,context);
            e.printStackTrace();

            // rand runs from 0 to 9, so the fallback text is theworld_meaning for 0–2 (30%),
            // thedevil_fortune for 3–4 (20%), strength_meaning for 5–7 (30%) and thestar_meaning
            // for 8–9 (20%).
            int rand = (int) (Math.random()*10);
            if(rand < 3) { return context.getResources().getString(R.string.theworld_meaning); }
            else if(rand<5) { return context.getResources().getString(R.string.thedevil_fortune);}
            else if (rand<8) { return context.getResources().getString(R.string.strength_meaning); }
            else {return context.getResources().getString(R.string.thestar_meaning);}
        }
        return meaning;
    }
}
