// Stand-in for the EasyFlipView library (not served here): a card with two faces that flips.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The faces come from XML: the first child is the back face, the second the front face, shown
 * first. It doesn't flip on touch by itself.
 */
public class EasyFlipView extends FrameLayout {

    private boolean frontShown = true;

    public EasyFlipView(Context context) {
        super(context);
    }

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showFaces();
    }

    public void flipTheView() {
        frontShown = !frontShown;
        showFaces();
    }

    private void showFaces() {
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(0).setVisibility(frontShown ? View.GONE : View.VISIBLE);
        getChildAt(1).setVisibility(frontShown ? View.VISIBLE : View.GONE);
    }
}
