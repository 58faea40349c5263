/*
 * Draws a shade over its whole area except a centred clip window, then outlines that window. The
 * shape is fixed at construction, onLayout rebuilds the window path around the view's centre, and
 * onDraw clips that path out before filling the rest with the mask colour.
 */
package com.tornerel.trafficpolice.widget.clip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * 裁剪模板
 */

public class ClipShadeView extends View {

    private final Paint borderPaint;
    private final boolean circular;
    private final int clipWidth;
    private final int clipHeight;
    private int maskColor = Color.parseColor("#80000000");
    private int borderColor = Color.WHITE;
    private float strokeWidth = 2f;
    private Path clipPath;
    private RectF clipRect;
    private float centerX;
    private float centerY;
    private float radius;

    public ClipShadeView(Context context, int clipWidth, int clipHeight, boolean circular) {
        super(context);
        // The software layer applies the DIFFERENCE path clip used in onDraw.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        // A circle is used only when requested and the window is square; e.g. 300x300 gives radius
        // 150, while 1060x546 falls back to a rectangle.
        this.circular = circular && clipWidth == clipHeight;
        if (this.circular) {
            radius = clipWidth / 2f;
        }

        clipPath = new Path();
        clipRect = new RectF();
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Resetting first keeps repeated layout passes from stacking shapes in the path.
        clipPath.reset();

        // Integer division happens before widening, so a width of 1081 gives a centre of 540.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        if (circular) {
            clipPath.addCircle(centerX, centerY, radius, Path.Direction.CCW);
        } else {
            float rectHalfWidth = clipWidth / 2f;
            float rectHalfHeight = clipHeight / 2f;
            clipRect.set(centerX - rectHalfWidth, centerY - rectHalfHeight, centerX + rectHalfWidth, centerY + rectHalfHeight);
            clipPath.addRect(clipRect, Path.Direction.CCW);
        }
        clipPath.close();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // DIFFERENCE excludes the window, so the mask never covers it; restore lifts the clip
        // before the border is drawn.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(maskColor);
        canvas.restore();

        if (circular) {
            // A stroke straddles its path, so adding half the width keeps the ring just outside
            // the window.
            canvas.drawCircle(centerX, centerY, radius + strokeWidth / 2f, borderPaint);
        } else {
            canvas.drawRect(clipRect, borderPaint);
        }
    }
}
