/*
 * Draws a round shutter button: a translucent ring, a white disc inside it with a gap between,
 * and, once progress is above zero, a green arc laid over the ring. Callers set the maximum and
 * then push progress values. Every setter redraws at once, and onDraw turns progress divided by
 * the maximum into the arc's sweep.
 */
package com.tornerel.trafficpolice.widget.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍摄按钮
 * <p>
 * The shutter: a white disc in a light ring; while a video records, the ring fills clockwise from
 * the top with the progress (0 to the maximum).
 */
public class CameraProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private int maxProgress = 100;
    private int progress;

    public CameraProgressBar(Context context) {
        this(context, null);
    }

    public CameraProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Ring and arc share this width, 5dp in pixels, so at density 2 it is 10px.
        strokeWidth = 5 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0xAAFFFFFF);
        discPaint.setColor(0xFFFFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(0xFF1AAD19);
    }

    public void setMaxProgress(int maxProgress) {
        // At least 1, so onDraw's division by the maximum never divides by zero.
        this.maxProgress = Math.max(1, maxProgress);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..max are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A stroke is centred on its radius, so backing off by one stroke keeps the ring inside
        // the view: a 100px-square view with a 10px stroke gives a radius of 40.
        float radius = Math.min(cx, cy) - strokeWidth;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // The disc is two strokes smaller, which leaves a gap: with radius 40 and stroke 10 the
        // disc's radius is 20 and the ring's inner edge lies at 35.
        canvas.drawCircle(cx, cy, radius - strokeWidth * 2, discPaint);
        if (progress > 0) {
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The arc starts at -90 degrees, the top, and sweeps clockwise. The float literal
            // keeps the division fractional, so progress 25 of 100 sweeps 90 degrees.
            canvas.drawArc(oval, -90, 360f * progress / maxProgress, false, progressPaint);
        }
    }
}
