/*
 * Draws the scanning overlay and animates itself, since each onDraw schedules the next one 30 ms
 * later. The decode thread adds possible result points and sets the decoded frame size. The main
 * thread draws those points once, scaled from frame to view coordinates, and then clears them.
 * Both threads use the point list, so both lock it.
 */
package com.tornerel.trafficpolice.qrscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描框
 * <p>
 * Shades the screen outside a centred square, marks its corners, sweeps a line through it and
 * shows the possible result points the decoder reports.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 30L;
    /**
     * Only the newest 20 points are kept; each add past that drops the oldest.
     */
    private static final int MAX_RESULT_POINTS = 20;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private final List<ResultPoint> resultPoints = new ArrayList<>();
    private final float density;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private int lineOffset;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Any thread: the point is drawn on the next frame of the animation.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (resultPoints) {
            resultPoints.add(point);
            if (resultPoints.size() > MAX_RESULT_POINTS) {
                resultPoints.remove(0);
            }
        }
    }

    /**
     * Size of the decoded frame, in which the result points are given.
     */
    void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square is two thirds of the shorter side, centred. On a 1080x1920 view the side is
        // 720 and the frame runs from (180, 600) to (900, 1320).
        int side = Math.min(width, height) * 2 / 3;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        // Four strips shade everything outside the frame without overlapping.
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(Color.WHITE);
        // Corner marks are 16 dp long and 3 dp thick, scaled by the screen density.
        float length = 16 * density;
        float thick = 3 * density;
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, paint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, paint);

        paint.setColor(0xFF1AAD19);
        // The line moves down one sixtieth of the side per frame, at least 1 px, and wraps to the
        // top. With a side of 720 it steps 12 px, so one sweep takes 60 frames. A zero side keeps
        // it at 0 and avoids a modulo by zero.
        lineOffset = side > 0 ? (lineOffset + Math.max(1, side / 60)) % side : 0;
        canvas.drawRect(frame.left + thick, frame.top + lineOffset, frame.right - thick,
                frame.top + lineOffset + density * 2, paint);

        if (frameWidth > 0 && frameHeight > 0) {
            paint.setColor(0xC0FFBD21);
            synchronized (resultPoints) {
                for (ResultPoint point : resultPoints) {
                    // Points are mapped over the whole view, not the square. With a 720x1280 frame
                    // on a 1080x1920 view, both coordinates are multiplied by 1.5.
                    canvas.drawCircle(point.getX() * width / frameWidth, point.getY() * height / frameHeight,
                            3 * density, paint);
                }
                resultPoints.clear();
            }
        }
        postInvalidateDelayed(ANIMATION_DELAY);
    }
}
