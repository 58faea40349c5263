/*
 * Lets the user pan, pinch and double-tap an image under a fixed clip window centred in the view,
 * then cuts the window's pixels out of the rendered view. Every gesture edits one shared Matrix
 * and then calls constrainMatrix, which shifts the image so its edges stay outside the window on
 * each axis where it is at least as large as the window. The first global layout after a new image
 * derives the scale limits and shows the image centred at the middle scale. Setting an image
 * resets the matrix so that fit runs again.
 */
package com.tornerel.trafficpolice.widget.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * 可缩放 可拖动的裁剪图片
 */

public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Slack for float error when comparing the mapped image size to the window.
     */
    private static final float tolerance = 0.01f;
    /**
     * Per-frame factors for the double-tap animation, applied every frameDelay milliseconds.
     */
    private static final float zoomInStep = 1.07f;
    private static final float zoomOutStep = 0.93f;
    private static final long frameDelay = 16L;
    /**
     * Also the index findPointerIndex returns for an unknown pointer id.
     */
    private static final int invalidPointerId = -1;

    private int touchSlop;
    private float lastTouchX;
    private float lastTouchY;
    private boolean isDragging;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private final int clipWidth;
    private final int clipHeight;
    /**
     * Window's top-left corner in view coordinates; e.g. a 1080x1920 view with a 1060x546 window
     * gives 10 and 687.
     */
    private int offsetX;
    private int offsetY;
    private boolean isAnimating;
    private boolean isScaling;
    private boolean isLayoutDone;
    /**
     * Placeholders until onGlobalLayout derives the limits from the image and window.
     */
    private float maxScale = 4f;
    private float midScale = 2f;
    private int activePointerId = invalidPointerId;
    private float minScale = 1f;
    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];

    public ClipZoomImageView(Context context, int clipW, int clipH) {
        super(context);
        clipWidth = clipW;
        clipHeight = clipH;
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);

        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!isAnimating) {
                    isAnimating = true;
                    DoubleTapZoom zoom = new DoubleTapZoom(e.getX(), e.getY());
                    // Below the middle scale a double tap zooms in to it, otherwise back out to
                    // the minimum; taps during a running animation are ignored.
                    zoom.setTargetScale(getScale() < midScale ? midScale : minScale);
                    postDelayed(zoom, frameDelay);
                }
                return true;
            }
        };
        gestureDetector = new GestureDetector(context, listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW == 0 || viewH == 0) {
            return;
        }

        offsetX = (viewW - clipWidth) / 2;
        offsetY = (viewH - clipHeight) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A consumed double tap stops here so it is not also handled as a drag or pinch.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Cleared each event and set again by onScale, so a drag step is skipped whenever the same
        // event also pinches.
        isScaling = false;
        scaleDetector.onTouchEvent(event);

        switch (MotionEventCompat.getActionMasked(event)) {

            case MotionEvent.ACTION_DOWN: {
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isDragging = false;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float y = MotionEventCompat.getY(event, pointerIndex);

                lastTouchX = x;
                lastTouchY = y;
                // The new finger takes over and the last position moves to it, so the next move
                // does not jump by the distance between fingers.
                activePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = findActivePointerIndex(event, activePointerId);
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float y = MotionEventCompat.getY(event, pointerIndex);

                float dx = x - lastTouchX;
                float dy = y - lastTouchY;

                if (!isDragging) {
                    // lastTouch stays at the down position until the slop is passed, so the first
                    // drag step includes the whole distance moved.
                    isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (isDragging && !isScaling && getDrawable() != null) {
                    RectF rectF = getMatrixRectF();

                    // An axis where the image is no larger than the window is frozen; e.g. a
                    // 1000px-wide image under a 1060px window only pans vertically.
                    if (rectF.width() <= clipWidth) {
                        dx = 0;
                    }

                    if (rectF.height() <= clipHeight) {
                        dy = 0;
                    }

                    matrix.postTranslate(dx, dy);
                    constrainMatrix();
                    setImageMatrix(matrix);
                }

                if (isDragging) {
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                activePointerId = invalidPointerId;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(event);
                break;
            }
        }

        return true;
    }

    private int findActivePointerIndex(MotionEvent event, int activePointerId) {
        int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
        if (pointerIndex != invalidPointerId) {
            return pointerIndex;
        }
        return 0;
    }

    private void onPointerUp(MotionEvent event) {
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

        if (pointerId == activePointerId) {
            // When the active finger lifts, the other of the first two pointers takes over, with
            // the last position moved to it to avoid a jump.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
            lastTouchX = MotionEventCompat.getX(event, newPointerIndex);
            lastTouchY = MotionEventCompat.getY(event, newPointerIndex);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }

        isScaling = true;

        float scale = getScale();// 缩放的倍数
        float sf = detector.getScaleFactor();

        // Only zooming in below the maximum or out above the minimum is applied, and the factor is
        // cut to land on the limit; e.g. scale 3.8, maximum 4 and factor 1.1 gives 4 / 3.8, about
        // 1.053.
        if ((scale < maxScale && sf > 1.0f) || (scale > minScale && sf < 1.0f)) {
            if (sf * scale < minScale) {
                sf = minScale / scale;
            }

            if (sf * scale > maxScale) {
                sf = maxScale / scale;
            }

            matrix.postScale(sf, sf, detector.getFocusX(), detector.getFocusY());
            constrainMatrix();
            setImageMatrix(matrix);
        }
        return true;
    }

    private void constrainMatrix() {
        RectF rect = getMatrixRectF();
        int imageW = getWidth();
        int imageH = getHeight();

        float deltaX = 0;
        float deltaY = 0;

        // E.g. with offsetX 10 and the left edge at 25, deltaX is -15, bringing the edge back to
        // the window; the right side is the view width minus offsetX.
        if (rect.width() + tolerance >= clipWidth) {
            if (rect.left > offsetX) {
                deltaX = -rect.left + offsetX;
            }

            if (rect.right < imageW - offsetX) {
                deltaX = imageW - offsetX - rect.right;
            }
        }

        if (rect.height() + tolerance >= clipHeight) {
            if (rect.top > offsetY) {
                deltaY = -rect.top + offsetY;
            }

            if (rect.bottom < imageH - offsetY) {
                deltaY = imageH - offsetY - rect.bottom;
            }
        }

        matrix.postTranslate(deltaX, deltaY);
    }

    private RectF getMatrixRectF() {
        Matrix m = matrix;
        RectF rect = new RectF();
        Drawable drawable = getDrawable();

        if (drawable != null) {
            // Maps the drawable's intrinsic bounds through the matrix; with no drawable the
            // rectangle stays empty.
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            m.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void onGlobalLayout() {
        // Runs once per image, since resetState clears the flag.
        if (!isLayoutDone) {
            isLayoutDone = true;
            Drawable d = getDrawable();
            if (d == null) {
                return;
            }
            int viewW = getWidth();// View 的宽度
            int viewH = getHeight();// View 的高度
            float intrinsicW = d.getIntrinsicWidth();// 图片原始宽度
            float intrinsicH = d.getIntrinsicHeight();// 图片原始高度

            // The larger ratio makes both sides cover the window; e.g. a 2000x1000 image under a
            // 1060x546 window gives max(0.53, 0.546) = 0.546, middle 1.092, maximum 2.184.
            minScale = Math.max((float) clipWidth / intrinsicW, (float) clipHeight / intrinsicH);// 缩放的最小倍数
            midScale = minScale * 2;
            maxScale = minScale * 4;

            // Centres the unscaled image, then scales about the view centre so it stays centred.
            matrix.postTranslate((viewW - intrinsicW) / 2f, (viewH - intrinsicH) / 2f);
            matrix.postScale(midScale, midScale, viewW / 2, viewH / 2);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetState();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetState();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetState();
    }

    protected void resetState() {
        isLayoutDone = false;
        matrix.reset();
    }

    public final float getScale() {
        // Only equal-factor scales and translations reach the matrix here, so MSCALE_X is the
        // uniform zoom.
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    protected void onClipUpdated() {
    }

    /**
     * 根据拖动和缩放 计算裁剪区域 来生成图片
     */
    protected Bitmap cropBitmap() {
        // Needs a laid-out view, as createBitmap throws on a zero size; only this view is drawn,
        // so sibling overlays are left out.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        bitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, clipWidth, clipHeight);
        return bitmap;
    }


    /**
     * 双击动画
     */
    private class DoubleTapZoom implements Runnable {
        private float targetScale;//目标缩放倍数
        private float scaleStep;//缩放步长因子
        private float focusX;
        private float focusY;

        private DoubleTapZoom(float x, float y) {
            focusX = x;
            focusY = y;
        }

        private void setTargetScale(float scale) {
            this.targetScale = scale;
            // The step direction is fixed here by comparing the current scale with the target.
            if (getScale() < targetScale) {
                scaleStep = zoomInStep;
            } else {
                scaleStep = zoomOutStep;
            }
        }

        @Override
        public void run() {
            // E.g. from 1.0 toward 2.0 with step 1.07, ten frames reach about 1.967 and the
            // eleventh about 2.105.
            matrix.postScale(scaleStep, scaleStep, focusX, focusY);
            constrainMatrix();
            setImageMatrix(matrix);
            float scale = getScale();
            if ((scaleStep > 1.0f && scale < targetScale) || (scaleStep < 1.0f && scale > targetScale)) {
                postDelayed(this, frameDelay);
            } else {
                // One corrective factor, 2 / 2.105 ≈ 0.950 in that example, lands exactly on the
                // target, since constrainMatrix only translates; clearing the flag permits the
                // next double tap.
                float deltaScale = targetScale / scale;
                matrix.postScale(deltaScale, deltaScale, focusX, focusY);
                constrainMatrix();
                setImageMatrix(matrix);
                isAnimating = false;
            }
        }
    }
}
