/*
 * Paints a two-color ring behind a FrameLayout's children: a full circle in the secondary color
 * with the primary color drawn over the first fraction of it, given by ratio. Both colors are held
 * as color resource ids. They are looked up by name from XML attributes or from setColor and
 * resolved only when drawing.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CircularLayout extends FrameLayout {


    /**
     * Stroke width in pixels; setStrokeWidth takes dp and multiplies by screen density, so 3 on a
     * density-3 screen gives 9.
     */
    private float strokeWidth = 9;

    /**
     * Holds a resource id, not a color value; resolveColor turns it into a color at draw time.
     */
    private int primaryColor = R.color.pisces;

    private int secondaryColor = R.color.libra;

    /**
     * Fraction of the ring drawn in the primary color; 0.6 paints 216 degrees.
     */
    private float ratio = .6f;


    /**
     * This constructor reads no attributes, so the default colors stay.
     */
    public CircularLayout(Context context) {
        super(context);
    }

    public CircularLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadColorAttributes(attrs, context);
    }

    public CircularLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadColorAttributes(attrs, context);
    }

    private void loadColorAttributes(AttributeSet attrs, Context context) {
        try {
            String namespace = "http://schemas.android.com/apk/res/com.belbera.astroguru";
            String primaryName = attrs.getAttributeValue(namespace, "primaryColor");
            String secondaryName = attrs.getAttributeValue(namespace, "secondaryColor");
            // getIdentifier looks the name up among this package's color resources and returns 0
            // when nothing matches.
            primaryColor = getResources().getIdentifier(primaryName, "color", context.getPackageName());
            secondaryColor = getResources().getIdentifier(secondaryName, "color", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler exception = new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(resolveColor(primaryColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        Paint secondaryPaint = new Paint();
        secondaryPaint.setColor(resolveColor(secondaryColor));
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setStrokeWidth(strokeWidth);

        Paint backgroundPaint = new Paint();

        int h = getHeight(), w = getWidth();
        // The larger side sets the diameter: 200 wide by 150 high gives radius (int)(100 - 4.5) =
        // 95 with the default stroke, so the arc box spans 4.5 to 190 on both axes and can exceed
        // the shorter side.
        int hw = h <= w ? w : h;
        int radius = (int) (hw / 2 - strokeWidth / 2);
        RectF rect = new RectF();
        rect.set(strokeWidth / 2, strokeWidth / 2, radius * 2, radius * 2);
        // The secondary full circle is drawn first, and the primary arc, starting at 0 degrees and
        // sweeping 360 * ratio, covers part of it; super.draw then paints the children above the
        // ring.
        canvas.drawArc(rect, 360 * ratio, 360, false, secondaryPaint);
        canvas.drawArc(rect, 0, 360 * ratio, false, paint);
        super.draw(canvas);

    }

    private int resolveColor(int resourceId) {
        return getContext().getResources().getColor(resourceId);
    }

    /**
     * New colors are looked up by name like the XML attributes and appear on the next draw.
     */
    public void setColor(String primary, String secondary, Context context) {
        try {
            primaryColor = getResources().getIdentifier(primary, "color", context.getPackageName());
            secondaryColor = getResources().getIdentifier(secondary, "color", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler exception = new ExceptionHandler();
            ExceptionHandler.handleException(e, context);
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width * getContext().getResources().getDisplayMetrics().density;
    }
}
