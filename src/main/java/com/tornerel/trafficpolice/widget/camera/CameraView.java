/*
 * Turns touches on an overlay into two callbacks. A tap without movement becomes onFocus with its
 * coordinates and shows a green square around it for a moment; a two-finger pinch becomes a series
 * of onZoom steps. onTouchEvent carries the gesture state in the down, spacing and zooming fields
 * from ACTION_DOWN to ACTION_UP, and a posted Runnable clears the square later. With no listener
 * set, the square still shows.
 */
package com.tornerel.trafficpolice.widget.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 相机触摸层
 * <p>
 * Lies over the camera preview: a tap asks for focus at that point (and shows a focus square for a
 * moment), a two-finger pinch asks for one zoom step each time the fingers' spacing changes by a
 * little.
 */
public class CameraView extends View {

    private static final long FOCUS_SHOW_TIME = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    /**
     * Half the side of the focus square, 30dp in pixels, so the square is 60dp across.
     */
    private final float focusSize;
    private OnViewTouchListener listener;
    private float downX;
    private float downY;
    /**
     * Holds the finger spacing at the last zoom step rather than at the last move, so a slow pinch
     * adds up until it passes the slop.
     */
    private float lastSpacing;
    /**
     * Set when a second finger lands and cleared only by the next ACTION_DOWN, so lifting the
     * fingers after a pinch never counts as a tap.
     */
    private boolean zooming;
    private float focusX;
    private float focusY;
    private boolean showFocus;

    private final Runnable hideFocus = new Runnable() {
        @Override
        public void run() {
            showFocus = false;
            invalidate();
        }
    };

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        focusSize = 30 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GREEN);
    }

    public void setOnViewTouchListener(OnViewTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                zooming = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    zooming = true;
                    // Measured at once, so the first move compares against where the pinch began.
                    lastSpacing = spacing(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && event.getPointerCount() >= 2) {
                    float spacing = spacing(event);
                    // Sends one step per slop's worth of change. With a 16px slop, spacing going
                    // from 200 to 210 does nothing, and going to 220 sends onZoom(true); 220 then
                    // becomes the new reference.
                    if (Math.abs(spacing - lastSpacing) > touchSlop) {
                        if (listener != null) {
                            listener.onZoom(spacing > lastSpacing);
                        }
                        lastSpacing = spacing;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap needs a gesture with no pinch in it and an up point within the slop of the
                // down point on both axes.
                if (!zooming && Math.abs(event.getX() - downX) < touchSlop
                        && Math.abs(event.getY() - downY) < touchSlop) {
                    focusX = event.getX();
                    focusY = event.getY();
                    showFocus = true;
                    // Cancelling the pending hide first makes each new tap restart the full
                    // display time, instead of being cut short by an earlier tap's timer.
                    removeCallbacks(hideFocus);
                    postDelayed(hideFocus, FOCUS_SHOW_TIME);
                    invalidate();
                    if (listener != null) {
                        listener.onFocus(focusX, focusY);
                    }
                    performClick();
                }
                break;
            default:
        }
        // Always consumes the event, because a view only receives the later ACTION_MOVE and
        // ACTION_UP events of a gesture whose ACTION_DOWN it accepted.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Distance between pointers 0 and 1; callers check that at least two pointers are down.
     */
    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showFocus) {
            canvas.drawRect(focusX - focusSize, focusY - focusSize, focusX + focusSize, focusY + focusSize, paint);
        }
    }

    /**
     * Drops the listener and the pending focus square.
     */
    public void release() {
        removeCallbacks(hideFocus);
        listener = null;
    }

    /**
     * 触摸回调
     */
    public interface OnViewTouchListener {
        /**
         * A tap at (x, y) in this view.
         */
        void onFocus(float x, float y);

        /**
         * A pinch step: true when the fingers moved apart (zoom in).
         */
        void onZoom(boolean enlarge);
    }
}
