/*
 * ScrollView that avoids taking over gestures while a linked ScratchView is still unrevealed and
 * being touched, so scratching is not turned into scrolling. setScratchView must be called for
 * that; with no ScratchView the default interception applies.
 */
package com.belbera.astroguru.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.anupkumarpanwar.scratchview.ScratchView;

public class CustomScrollView extends ScrollView {
    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ScratchView scratchView;



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if(scratchView!=null){
            if (!scratchView.isRevealed()) {
                if (scratchView.isTouched()) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Down and cancel are still fed to the ScrollView's own handler so its
                            // gesture state stays current, yet no branch here intercepts.
                            super.onTouchEvent(ev);
                            break;

                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            // do not allow scroll view to scroll
                            return false;
                        case MotionEvent.ACTION_CANCEL:
                            super.onTouchEvent(ev);
                            break;
                    }

                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    /**
     * Always reports the event as handled so the ScrollView keeps getting the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        super.onTouchEvent(ev);
        return true;
    }

    public void setScratchView(ScratchView scratchView) {
        this.scratchView = scratchView;
    }

}
