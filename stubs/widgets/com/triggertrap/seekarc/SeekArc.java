// A small stand-in for the SeekArc library (com.triggertrap.seekarc), which no registry here serves;
// written from the app's callers (GeyserSettings).
// A circular seek bar over 0..100: a 270 degree arc open at the bottom, a progress arc and a thumb.
// A touch on the outer part of the view sets the progress from the touch angle.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int MAX = 100;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float thumbRadius;
    private OnSeekArcChangeListener listener;
    private boolean tracking;
    private int progress;

    public SeekArc(Context context) {
        this(context, null);
    }

    /**
     * XML attributes reach only View here, so the range, angles, colors and stroke widths stay
     * fixed, unlike the library, whose custom seekArc attributes set them.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        for (Paint paint : new Paint[] {arcPaint, progressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.rgb(0xF4, 0x43, 0x36));
        thumbPaint.setColor(progressPaint.getColor());
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        newProgress = Math.max(0, Math.min(MAX, newProgress));
        if (newProgress == progress) {
            return;
        }
        progress = newProgress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    /** Lays the arc's square bounds into the view, leaving room for the stroke and the thumb. */
    private void updateBounds() {
        float inset = Math.max(arcPaint.getStrokeWidth() / 2, thumbRadius);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.max(0f, Math.min(width, height) - 2 * inset);
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left, top, left + size, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateBounds();
        if (bounds.width() <= 0) {
            return;
        }
        float sweep = SWEEP_ANGLE * progress / MAX;
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        if (progress > 0) {
            canvas.drawArc(bounds, START_ANGLE, sweep, false, progressPaint);
        }
        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        float radius = bounds.width() / 2;
        canvas.drawCircle(bounds.centerX() + radius * (float) Math.cos(thumbAngle),
                bounds.centerY() + radius * (float) Math.sin(thumbAngle), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateBounds();
                float dx = event.getX() - bounds.centerX();
                float dy = event.getY() - bounds.centerY();
                // Only the outer half (the arc and a margin around it) takes touches.
                if (bounds.width() <= 0 || Math.hypot(dx, dy) < bounds.width() / 4) {
                    return false;
                }
                tracking = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateFromTouch(event);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    updateFromTouch(event);
                }
                tracking = false;
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return tracking;
        }
    }

    /** Sets the progress from the touch angle; a touch in the gap at the bottom goes to the nearer end. */
    private void updateFromTouch(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getY() - bounds.centerY(), event.getX() - bounds.centerX()));
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart > SWEEP_ANGLE) {
            fromStart = fromStart < SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * MAX), true);
    }
}
