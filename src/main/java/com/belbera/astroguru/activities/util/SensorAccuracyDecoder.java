/*
 * Turns an Android sensor accuracy status code into a localized label and a background color, both
 * read from app resources through the injected Context. The two methods switch over the same five
 * SensorManager status constants, so a caller can pass one accuracy value to both and get a
 * matching label and tint for a view.
 */
package com.belbera.astroguru.activities.util;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.SensorManager;

import com.belbera.astroguru.R;

import javax.inject.Inject;

public class SensorAccuracyDecoder {

    private final Resources resources;
    private Context context;

    @Inject
    public SensorAccuracyDecoder(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * Starts from the unknown label, so any code outside the five listed statuses (for example 99)
     * falls through the default branch and returns that text.
     */
    public String getTextForAccuracy(int accuracy) {
        String accuracyText = context.getString(R.string.sensor_accuracy_unknown);

        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                accuracyText = context.getString(R.string.sensor_accuracy_high);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                accuracyText = context.getString(R.string.sensor_accuracy_medium);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                accuracyText = context.getString(R.string.sensor_accuracy_low);
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                accuracyText = context.getString(R.string.sensor_accuracy_unreliable);
                break;
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                accuracyText = context.getString(R.string.sensor_accuracy_nocontact);
                break;
            default:
                break;
        }

        return accuracyText;
    }

    /**
     * Starts from the bad-sensor color. Unreliable, no-contact and any unlisted code all end up
     * with it, while high, medium and low each get a color of their own.
     */
    public int getColorForAccuracy(int accuracy) {
        int backgroundColor = resources.getColor(R.color.bad_sensor);

        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                backgroundColor = resources.getColor(R.color.high_accuracy);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                backgroundColor = resources.getColor(R.color.medium_accuracy);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                backgroundColor = resources.getColor(R.color.low_accuracy);
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                backgroundColor = resources.getColor(R.color.bad_sensor);
                break;
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                backgroundColor = resources.getColor(R.color.bad_sensor);
                break;
            default:
                break;
        }

        return backgroundColor;
    }
}
