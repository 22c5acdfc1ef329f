package com.galvolix.memory.cache.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring whose coloured arc sweeps from the top, clockwise, by the progress in degrees (0 to 360),
 * with a text in its centre. Its setters are called from worker threads too, so it redraws with
 * postInvalidate().
 */
public class ProgressWheel extends View {

    private volatile int progress = 0;
    private volatile String text = "";

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(16 * density);
        rimPaint.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(16 * density);
        barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the sweep in degrees.
     */
    public void setProgress(int degrees) {
        progress = degrees;
        postInvalidate();
    }

    /**
     * Steps the sweep one degree towards percent * 360 / 100, and not past it.
     */
    public void incrementProgress(int percent) {
        if (progress < percent * 360 / 100) {
            progress++;
            postInvalidate();
        }
    }

    public void resetCount() {
        progress = 0;
        postInvalidate();
    }

    public void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        bounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        canvas.drawText(text, getWidth() / 2f,
                getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
