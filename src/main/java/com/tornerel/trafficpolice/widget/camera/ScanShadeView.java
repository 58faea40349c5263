/*
 * Draws a translucent shade over the whole view except a centred rectangular hole, and marks the
 * hole's corners with L-shaped strokes. onLayout stores the view's width-to-height ratio, and
 * onDraw asks getRect for the hole on every draw, so the hole follows size, orientation and scale
 * after the setters request a redraw. The hole's width-to-height ratio is verticalScale in
 * portrait and its reciprocal in landscape.
 */
package com.tornerel.trafficpolice.widget.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import app.util.Logger;

/**
 * 遮罩阴影，镂空矩形区域
 */
public class ScanShadeView extends View {

    /**
     * The constant ORIENTATION_LANDSCAPE.
     */
    public static final int ORIENTATION_LANDSCAPE = 0;
    /**
     * The constant ORIENTATION_PORTRAIT.
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * The Aspect ratio.
     */
    private float aspectRatio;

    /**
     * The Orientation.
     * 横屏和竖屏
     */
    private int orientation = ORIENTATION_PORTRAIT;

    /**
     * The Shade color.
     * 透明区域颜色
     */
    private int shadeColor = Color.parseColor("#80000000");
    /**
     * The Paint.
     */
    private Paint paint = new Paint();
    /**
     * The Paint color.
     * 边框颜色
     */
    private int paintColor = Color.WHITE;
    /**
     * The Corner thickness.
     * 边框四个角粗
     */
    private float cornerThickness = 12;
    /**
     * The Corner length.
     * 边框四个角长度
     */
    private float cornerLength = 60;

    // 竖屏比例
    private float verticalScale = 1.88f;
    // 竖屏缩放比例
    private float scaleLandscape = 0.7F;
    // 横屏缩放比例
    private float scalePortrait = 0.6F;

    /**
     * Set by setVerticalScale and never cleared; from then on both orientations size the hole with
     * scaleLandscape.
     */
    private boolean scaleOverridden;

    /**
     * Instantiates a new Scan shade view.
     *
     * @param context the context
     */
    public ScanShadeView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Instantiates a new Scan shade view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ScanShadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Instantiates a new Scan shade view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public ScanShadeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Changes the hole's width-to-height ratio; postInvalidate lets this be called off the UI
     * thread.
     */
    public void setVerticalScale(float verticalScale) {
        this.verticalScale = verticalScale;
        this.scaleOverridden = true;
        postInvalidate();
    }

    /**
     * Init view.
     *
     * @param context the context
     */
    private void initView(Context context) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint = new Paint();
        paint.setColor(paintColor);
        // These resource sizes replace the 12 and 60 pixel field defaults.
        cornerThickness = context.getResources().getDimensionPixelOffset(com.tornerel.trafficpolice.R.dimen.size_02dp);
        cornerLength = context.getResources().getDimensionPixelOffset(com.tornerel.trafficpolice.R.dimen.size_12dp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A zero height gives Float.MAX_VALUE, so getRect takes the height-bound branch and yields
        // a zero-height hole instead of dividing by zero; before the first layout the field is 0,
        // so the width-bound branch is taken.
        if (getHeight() == 0) {
            aspectRatio = Float.MAX_VALUE;
        } else {
            aspectRatio = (float) getWidth() / getHeight();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        RectF rect = getRect();
        // DIFFERENCE keeps only the area outside the hole, so drawColor shades all but the
        // rectangle; restore drops the clip so the corners, which lie inside the hole, can be
        // drawn.
        canvas.clipRect(rect, Region.Op.DIFFERENCE);
        canvas.drawColor(this.shadeColor);
        canvas.restore();
        drawCorners(canvas, rect);
    }

    /**
     * Draw corners.
     *
     * @param canvas the canvas
     * @param rect   the rect
     */
    private void drawCorners(Canvas canvas, RectF rect) {
        // 左上角
        canvas.drawRect(rect.left, rect.top, rect.left + cornerThickness, rect.top + cornerLength, paint);
        // With the line above this forms an L from the corner inward: one bar cornerThickness wide
        // and cornerLength tall, one cornerLength wide and cornerThickness tall; the other corners
        // mirror it.
        canvas.drawRect(rect.left, rect.top, rect.left + cornerLength, rect.top + cornerThickness, paint);

        // 右上角
        canvas.drawRect(rect.right - cornerLength, rect.top, rect.right, rect.top + cornerThickness, paint);
        canvas.drawRect(rect.right - cornerThickness, rect.top, rect.right, rect.top + cornerLength, paint);

        // 左下角
        canvas.drawRect(rect.left, rect.bottom - cornerLength, rect.left + cornerThickness, rect.bottom, paint);
        canvas.drawRect(rect.left, rect.bottom - cornerThickness, rect.left + cornerLength, rect.bottom, paint);

        // 右下角
        canvas.drawRect(rect.right - cornerLength, rect.bottom - cornerThickness, rect.right, rect.bottom, paint);
        canvas.drawRect(rect.right - cornerThickness, rect.bottom - cornerLength, rect.right, rect.bottom, paint);
    }


    /**
     * Sets orientation.
     *
     * @param orientation the orientation
     */
    public void setOrientation(int orientation) {
        // Skips a redundant redraw; getRect treats any value other than ORIENTATION_PORTRAIT as
        // landscape.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        postInvalidate();
    }

    /**
     * Gets rect.
     *
     * @return the rect
     */
    private RectF getRect() {
        int width = getWidth();
        int height = getHeight();
        RectF rect = new RectF();
        float v = orientation == ORIENTATION_PORTRAIT ? verticalScale : 1 / verticalScale;

        // Portrait takes scaleLandscape (0.7 by default) and landscape takes scalePortrait (0.6).
        float scaleLevel = orientation == ORIENTATION_PORTRAIT ? scaleLandscape : scalePortrait;
        if (scaleOverridden) {
            scaleLevel = scaleLandscape;
        }
        Logger.log("scale " + v + "  " + scaleLevel);
        float rectWidth;
        float rectHeight;
        // A view wider than the hole's ratio bounds the hole by height, otherwise by width.
        // Portrait 1080x1920: ratio 0.5625, v 1.88 is not smaller, so width 1080*0.7 = 756, height
        // 756/1.88 ≈ 402.1. Landscape 1920x1080: v ≈ 0.532 is smaller, so height 1080*0.6 = 648,
        // width ≈ 344.7.
        if (v < aspectRatio) {
            // 高度缩放
            rectHeight = height * scaleLevel;
            rectWidth = rectHeight * v;
        } else {
            // 宽度缩放
            rectWidth = width * scaleLevel;
            rectHeight = rectWidth / v;
        }
        // Centres the hole: in the portrait example left = (1080-756)/2 = 162 and top ≈
        // (1920-402.1)/2 ≈ 758.9.
        float left = (width - rectWidth) / 2;
        float top = (height - rectHeight) / 2;
        rect.set(left, top, left + rectWidth, top + rectHeight);
        return rect;
    }

    /**
     * Compute rect rect f.
     *
     * @param width  the width
     * @param height the height
     * @return the rect f
     */
    public RectF computeRect(int width, int height) {
        // Same sizing as getRect for a caller-given size, with a local ratio, so it works before
        // layout and leaves the aspectRatio field untouched.
        RectF rect = new RectF();

        float aspectRatio;
        if (height == 0) {
            aspectRatio = Float.MAX_VALUE;
        } else {
            aspectRatio = (float) width / height;
        }
        float v = orientation == ORIENTATION_PORTRAIT ? verticalScale : 1 / verticalScale;

        float scaleLevel = orientation == ORIENTATION_PORTRAIT ? scaleLandscape : scalePortrait;
        if (scaleOverridden) {
            scaleLevel = scaleLandscape;
        }
        Logger.log("scale " + v + "  " + scaleLevel);
        float rectWidth;
        float rectHeight;
        if (v < aspectRatio) {
            // 高度缩放
            rectHeight = height * scaleLevel;
            rectWidth = rectHeight * v;
        } else {
            // 宽度缩放
            rectWidth = width * scaleLevel;
            rectHeight = rectWidth / v;
        }
        float left = (width - rectWidth) / 2;
        float top = (height - rectHeight) / 2;
        rect.set(left, top, left + rectWidth, top + rectHeight);
        return rect;
    }

}
