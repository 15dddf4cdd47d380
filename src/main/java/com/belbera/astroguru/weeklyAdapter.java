/*
 * Builds the rows of a weekly list from three parallel arrays: a text shortened for display, a
 * date and a weekday. The texts array is handed to ArrayAdapter, so its length sets the row count.
 * Both typeface fields load the same Roboto-Medium asset.
 */
package com.belbera.astroguru;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class weeklyAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] texts;
    private final String[] dates;
    private final String[] weekdays;

    public weeklyAdapter(Activity activity, String[] texts, String[] dates, String[] weekdays) {
        super(activity, R.layout.weekscrollunit, texts);
        this.activity = activity;
        this.texts = texts;
        this.dates = dates;
        this.weekdays = weekdays;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view is ignored.
        @SuppressLint({"ViewHolder", "InflateParams"}) View rowView = inflater.inflate(R.layout.weekscrollunit, null, true);

        TextView text = rowView.findViewById(R.id.textView6);
        TextView textDate = rowView.findViewById(R.id.weekly_date);
        TextView textWeekday= rowView.findViewById(R.id.weekly_weekday);

        // Both fonts are read from assets again for every row shown.
        Typeface mediumTf = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface lightTf = Typeface.createFromAsset(activity.getAssets(), "fonts/" + "Roboto-Medium.ttf");

        // For a null text, the row is returned without setting the text, date, weekday or fonts.
        if(texts[position]==null){
        }else{
            try {
                if(texts[position]!=null){
                    // A text of 5 characters or fewer keeps the layout's default text. From 6 to
                    // 120 characters the last two are dropped and "..." is added; for example, 10
                    // characters become 8 plus "...". Over 120, the first 120 are kept, plus
                    // "...".
                    if(texts[position].length() > 5){
                        if(texts[position].length() > 120){
                            text.setText(texts[position].substring(0, 120) + "...");
                        }else{
                            text.setText(texts[position].substring(0, texts[position].length()-2) + "...");
                        }
                    }
                }
                text.setTypeface(mediumTf);
                textDate.setText(dates[position]);
                textDate.setTypeface(lightTf);
                textWeekday.setText(weekdays[position]);
                textWeekday.setTypeface(lightTf);
            }catch(Exception e){
                e.printStackTrace();
                new ExceptionHandler();
                ExceptionHandler.handleException(e, activity);
            }
        }

        return rowView;
    }
}
