// A small stand-in for the CustomGauge library (pl.pawelkleczkowski.customgauge), which no registry
// here serves; written from the app's callers (GeyserVisuals).
// Draws a background arc and a value arc filled in proportion to setValue(int) over 0..100.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomGauge extends View {

    private static final int START_VALUE = 0;
    private static final int END_VALUE = 100;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int value = START_VALUE;

    public CustomGauge(Context context) {
        this(context, null);
    }

    /**
     * XML attributes reach only View here, so the 0..100 range, the 135 and 270 degree arc, the
     * stroke width and the colors stay fixed, unlike the library, whose custom gauge attributes
     * set them.
     */
    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 10 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[] {backgroundPaint, valuePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        backgroundPaint.setColor(Color.LTGRAY);
        valuePaint.setColor(Color.rgb(0xF4, 0x43, 0x36));
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = backgroundPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - 2 * inset;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, backgroundPaint);
        float fraction = (value - START_VALUE) / (float) (END_VALUE - START_VALUE);
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (fraction > 0f) {
            canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * fraction, false, valuePaint);
        }
    }
}
