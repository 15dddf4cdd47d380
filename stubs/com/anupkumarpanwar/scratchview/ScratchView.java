// Stand-in for the ScratchView library (not served here): a cover that a touch drag scratches away.
package com.anupkumarpanwar.scratchview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports the share of its area scratched as a fraction (0 to 1).
 */
public class ScratchView extends View {

    public interface IRevealListener {
        void onRevealed(ScratchView scratchView);

        void onRevealPercentChangedListener(ScratchView scratchView, float percent);
    }

    private static final int COVER_COLOR = 0xFFC0C0C0;

    private final Path path = new Path();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Radius of the scratching finger. */
    private float radius;
    /** Side of the square cells the scratched share is counted in. */
    private float cell;
    private boolean[] scratched;
    private int columns;
    private int scratchedCount;
    private float lastX;
    private float lastY;
    private boolean touched;
    private boolean revealed;
    private IRevealListener revealListener;

    public ScratchView(Context context) {
        super(context);
        init();
    }

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        radius = 12 * getResources().getDisplayMetrics().density;
        cell = Math.max(1, radius / 3);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(2 * radius);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setRevealListener(IRevealListener listener) {
        revealListener = listener;
    }

    public boolean isRevealed() {
        return revealed;
    }

    /** True while a finger is down on the cover. */
    public boolean isTouched() {
        return touched;
    }

    /** Removes the whole cover. */
    public void reveal() {
        if (revealed) {
            return;
        }
        revealed = true;
        touched = false;
        invalidate();
        if (revealListener != null) {
            revealListener.onRevealed(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        columns = (int) Math.ceil(w / cell);
        scratched = new boolean[columns * (int) Math.ceil(h / cell)];
        scratchedCount = 0;
        path.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (revealed) {
            return;
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(COVER_COLOR);
        canvas.drawPath(path, erasePaint);
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (revealed) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                path.moveTo(x, y);
                scratch(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                scratch(lastX, lastY, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Marks the cells whose centres the finger passed within radius of, then reports the share. */
    private void scratch(float x0, float y0, float x1, float y1) {
        if (scratched == null || scratched.length == 0) {
            return;
        }
        int rows = scratched.length / columns;
        int before = scratchedCount;
        int steps = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / cell);
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : (float) s / steps;
            float px = x0 + (x1 - x0) * t;
            float py = y0 + (y1 - y0) * t;
            int c0 = Math.max(0, (int) ((px - radius) / cell));
            int c1 = Math.min(columns - 1, (int) ((px + radius) / cell));
            int r0 = Math.max(0, (int) ((py - radius) / cell));
            int r1 = Math.min(rows - 1, (int) ((py + radius) / cell));
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    int i = r * columns + c;
                    if (!scratched[i] && Math.hypot((c + 0.5f) * cell - px, (r + 0.5f) * cell - py) <= radius) {
                        scratched[i] = true;
                        scratchedCount++;
                    }
                }
            }
        }
        if (scratchedCount != before && revealListener != null) {
            revealListener.onRevealPercentChangedListener(this, (float) scratchedCount / scratched.length);
        }
    }
}
