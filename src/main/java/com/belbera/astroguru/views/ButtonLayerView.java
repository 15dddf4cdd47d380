/*
 * LinearLayout that swallows every touch on itself, counts as focused when any child has focus,
 * and fades in or out through show and hide, which set the visibility while an alpha animation of
 * animationDuration runs.
 */
package com.belbera.astroguru.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.belbera.astroguru.R;

public class ButtonLayerView extends LinearLayout {

	private int animationDuration = 500;

	public ButtonLayerView(Context context) {
		this(context, null);
	}

	public ButtonLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonLayerView);
		// Reads the first attribute of the ButtonLayerView styleable, keeping 500 ms when it is
		// not set.
		animationDuration = a.getResourceId(0, animationDuration);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch reaching this layout, so it does not pass to views
		// underneath.
		return true;
	}
	
	private void animateVisibility(int targetVisibility, float alphaStart, float alphaTarget) {
		AlphaAnimation animation = new AlphaAnimation(alphaStart, alphaTarget);
		animation.setDuration(animationDuration);
		this.startAnimation(animation);
		this.setVisibility(targetVisibility);
	}

	@Override
	public boolean hasFocus() {
		boolean f = false;
		int i = 0;
		// Stops at the first child that has focus; with no children the result is false.
		while (!f && i < this.getChildCount()) {
			f = this.getChildAt(i++).hasFocus();
		}
		return f;
	}
	
	public void hide() {
		animateVisibility(GONE, 1.0f, 0.0f);
	}
	
	public void show() {
		animateVisibility(VISIBLE, 0.0f, 1.0f);
	}
	
}
