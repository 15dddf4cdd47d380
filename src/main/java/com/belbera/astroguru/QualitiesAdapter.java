/*
 * ArrayAdapter that turns three parallel arrays into list rows, each with a name, a description
 * and an icon. The description array is the one handed to the superclass, so its length sets the
 * row count. The name and image arrays are read at the same position and need at least that many
 * entries.
 */
package com.belbera.astroguru;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class QualitiesAdapter extends ArrayAdapter<String> {

    public final Activity context;
    public final String[] qualitydescription;
    public final Integer[] imgid;
    public final String[] qualityname;

    public QualitiesAdapter(Activity context, String[] qualitydescription, Integer[] imgid, String[] qualityname) {
        // Passing qualitydescription makes getCount equal to its length.
        super(context, R.layout.qualitiesscrollunit, qualitydescription);
        this.context = context;
        this.qualitydescription = qualitydescription;
        this.imgid = imgid;
        this.qualityname = qualityname;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is ignored. With a
        // null root, the attach flag has no effect and the inflated row itself is returned.
        View qualitiesrow = inflater.inflate(R.layout.qualitiesscrollunit, null, true);
        TextView qualityName = (TextView) qualitiesrow.findViewById(R.id.qualityname);
        TextView qualityDescription = (TextView) qualitiesrow.findViewById(R.id.qualitydescription);
        ImageView qualityImage = (ImageView) qualitiesrow.findViewById(R.id.qualityimage);

        try {
            qualityName.setText(qualityname[position]);
            qualityDescription.setText(qualitydescription[position]);
            // A null imgid leaves the layout's default image. If an array is shorter than the
            // description array, the index error is caught and the row stays partly filled.
            if (imgid != null && position > -1) {
                qualityImage.setImageResource(imgid[position]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler exhandler = new ExceptionHandler();
            exhandler.handleException(e, getContext(), false);

        }

        return qualitiesrow;
    }

}
