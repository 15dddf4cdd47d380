/*
 * Builds the rows of an order list. For each position it fills the kundli_orders_scroll_unit
 * layout with a title, a detail line, a third text and an image resource, each taken from one of
 * four parallel arrays.
 */
package com.belbera.astroguru;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class kundliOrdersAdapter extends ArrayAdapter<String>{
    private final Activity activity;
    private final Integer[] images;
    private final String[] names;
    private final String[] details;
    private final String[] emails;

    public kundliOrdersAdapter(Activity activity, String[] names, String[] details, String[] emails, Integer[] images) {
        // Only names goes to ArrayAdapter, so its length sets the row count. The other arrays must
        // be at least that long for every row to be filled.
        super(activity, R.layout.kundli_orders_scroll_unit, names);
        this.activity = activity;
        this.names = names;
        this.images = images;
        this.details = details;
        this.emails = emails;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call. The recycled view passed in is ignored.
        @SuppressLint({"ViewHolder", "InflateParams"}) View rowView = inflater.inflate(R.layout.kundli_orders_scroll_unit, null, true);

        TextView name = rowView.findViewById(R.id.orderName);
        TextView details = rowView.findViewById(R.id.orderDetails);
        TextView emails = rowView.findViewById(R.id.orderEmail);
        ImageView image = rowView.findViewById(R.id.orderImage);

        // If an array is shorter than names, the out-of-range read is caught and reported through
        // ExceptionHandler. The row is still returned, with only the fields set before the
        // failure.
        try{
            name.setText(names[position]);
            details.setText(this.details[position]);
            emails.setText(this.emails[position]);
            image.setImageResource(images[position]);
        }catch(Exception e){
            e.printStackTrace();
            new ExceptionHandler();
            ExceptionHandler.handleException(e, getContext(), false);
        }
        return rowView;
    }
}
