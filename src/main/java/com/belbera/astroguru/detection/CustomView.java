/*
 * A plain view that fills its canvas with gray and draws a circle of radius 100 centered at (200,
 * 200) with a gray paint.
 */
package com.belbera.astroguru.detection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CustomView extends View {
    private Paint paint = new Paint();

    public CustomView(Context context){
        super(context);
        paint.setColor(Color.GRAY);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        canvas.drawCircle(200, 200, 100, paint);
    }
}
