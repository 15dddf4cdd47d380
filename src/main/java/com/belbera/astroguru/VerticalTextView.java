/*
 * A TextView that lays out its text horizontally, then draws it rotated a quarter turn. The text
 * reads top to bottom by default, or bottom to top when the gravity is bottom.
 */
package com.belbera.astroguru;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    final boolean rotateClockwise;

    /**
     * Bottom vertical gravity selects counterclockwise drawing, and it is replaced by top gravity
     * while the horizontal gravity bits are kept.
     */
    public VerticalTextView(Context context, AttributeSet attrs){
        super(context, attrs);

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity)
                && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {

            setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);

            rotateClockwise = false;
        }
        else
            rotateClockwise = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();

            canvas.save();

            // Clockwise drawing shifts right by the width and turns 90 degrees so lines run
            // downward. Otherwise the canvas shifts down by the height and turns -90 degrees so
            // lines run upward.
            if (rotateClockwise) {

                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
            } else {
                canvas.translate(0, getHeight());
                canvas.rotate(-90);
            }

            try {
                // The layout is drawn directly rather than through super.onDraw, so the padding
                // offset has to be applied here.
                canvas.translate((int) getCompoundPaddingLeft(), (int) getExtendedPaddingTop());
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler exceptionHandler = new ExceptionHandler();
                exceptionHandler.handleException(e, getContext());
            }
            if (getLayout() != null)
                getLayout().draw(canvas);
            canvas.restore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            exceptionHandler.handleException(e, getContext());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the width and height specs swapped, then swaps the result. Text measured
        // 200 wide and 40 tall therefore takes up 40 by 200.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

}
