package com.belbera.astroguru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A simple text view widget that draws an arc around it's contents: a background arc
 * and an arc which shows progress.
 */
public class CircularTextView extends AppCompatTextView {

	// We use this to keep the data we need to draw two arcs, the bg arc and the
	// progress arc
	private float strokeWidth = 12;

	private int primaryColorRes = R.color.pisces;

	private int secondaryColorRes = R.color.libra;

	private float ratio = 0.6f;

	/**
	 * Reads the custom attributes by raw namespace rather than a styleable. Any failure, such as a
	 * non-numeric stroke width, is reported and leaves the remaining fields at their defaults.
	 */
	private void loadAttributes(AttributeSet attrs, Context context) {
		try {
			String namespace = "http://schemas.android.com/apk/res/com.belbera.astroguru";
			String primaryColor = attrs.getAttributeValue(namespace, "primaryColor");
			String secondaryColor = attrs.getAttributeValue(namespace, "secondaryColor");
			String strokeWidthStr = attrs.getAttributeValue(namespace, "circleStrokeWidth");

			if (!TextUtils.isEmpty(strokeWidthStr)) {
				// Taken as a raw float with no density scaling, unlike setStrokeWidth which
				// multiplies by density.
				strokeWidth = Float.valueOf(strokeWidthStr);
			}
			// getIdentifier returns 0 when the name is absent, so a missing attribute replaces the
			// default with resource id 0.
			primaryColorRes = getResources().getIdentifier(primaryColor, "color", context.getPackageName());
			secondaryColorRes = getResources().getIdentifier(secondaryColor, "color", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionHandler();
			ExceptionHandler.handleException(e,context);
		}
	}

	@Override
	public void draw(Canvas canvas) {

		Paint p = new Paint();
		p.setColor(resolveColor(primaryColorRes));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeWidth);

		Paint p2 = new Paint();
		p2.setColor(resolveColor(secondaryColorRes));
		p2.setStyle(Paint.Style.STROKE);
		p2.setStrokeWidth(strokeWidth);

		Paint p3 = new Paint();

		float start = 0;

		int h = getHeight();
		int w = getWidth();

		// h now holds the larger side and is used as both the diameter and the new width and
		// height.
		h = h > w ? h : w;
		// We will make the diameter of the circle equal to the larger of the view's height and width

		int r = (int) (h / 2 - strokeWidth / 2);

		// just set that height to the view's dimensions
		setHeight(h);
		setWidth(h);

		RectF oval = new RectF();

		// The oval runs from half a stroke in to 2*r, so the whole ring stays inside the view.
		// With h=200 and a stroke of 12, r=94 and the oval spans 6..188.
		oval.set(strokeWidth / 2, strokeWidth / 2, 2 * r, 2 * r);

		// The background arc starts where the progress arc would end if it started at 0 degrees.
		// At ratio 0.6 that is 216 degrees.
		start = (360 * ratio);

		// Draw the two arcs
		canvas.drawArc(oval, start, 360, false, p2);
		// Progress starts at -90, the top of the circle, and sweeps clockwise by 360*ratio
		// degrees.
		canvas.drawArc(oval, -90, 360 * ratio, false, p);
		// super.draw runs after the arcs, so the text is painted on top of them.
		super.draw(canvas);

	}

	/**
	 * Returns the color resource id, not a resolved color value.
	 */
	public int getPrimaryColor() {
		return primaryColorRes;
	}

	public int getSecondaryColor() {
		return secondaryColorRes;
	}

	/**
	 * Set the colors that we should use for the progress arcs
	 * 
	 * @param primaryResId (the progress arc's color)
	 * @param secondaryResId (the bg arc's color)
	 */
	public void setColor(String primaryResId, String secondaryResId, Context context) {
		try {
			// Names are looked up in the calling context's package. An unknown name gives id 0.
			primaryColorRes = getResources().getIdentifier(primaryResId, "color", context.getPackageName());
			secondaryColorRes = getResources().getIdentifier(secondaryResId, "color", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionHandler();
			ExceptionHandler.handleException(e,context);
		}
	}

	/**
	 * Set the progress
	 * 
	 * @param ratio
	 */
	public void setRatio(float ratio) {
		// Expected to lie between 0 and 1, since it scales a full 360 degree sweep.
		this.ratio = ratio;
	}

	/**
	 * set the stroke width
	 * 
	 * @param width (stroke width is passed in dip)
	 */
	public void setStrokeWidth(int width) {
		this.strokeWidth = width * getContext().getResources().getDisplayMetrics().density;
	}

	public CircularTextView(Context context) {
		super(context);
	}

	public CircularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs, context);
	}

	public CircularTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(attrs, context);
	}

	@SuppressWarnings("deprecation")
	private int resolveColor(int colorRes) {
		return getContext().getResources().getColor(colorRes);
	}

}
