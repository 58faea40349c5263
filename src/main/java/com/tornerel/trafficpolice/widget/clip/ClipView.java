/*
 * Stacks a zoomable image under a shade overlay, both filling this layout and sharing one clip
 * window size taken from attributes or, when the size attribute is zero or missing, from the
 * screen width. The image at bitmapPath is decoded once, on the first global layout after
 * attaching, scaled to this view's size. rotate decodes it again and applies the running angle,
 * and getClippedBitmap asks the zoom view for the window's pixels.
 */
package com.tornerel.trafficpolice.widget.clip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.BitmapUtils;

import com.tornerel.trafficpolice.R;

//裁剪View
public class ClipView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final int rotateStep = 90;
    
    private String bitmapPath;
    private int clipSize = 200;
    private boolean circleClip = true;
    private boolean imageLoaded;
    private int rotation;
    private static final int horizontalPadding = 20;

    private ClipZoomImageView zoomImage;
    private ClipShadeView shadeView;

    public ClipView(Context context) {
        super(context);
        init(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipView);

            // With attributes, a missing size reads as 0 and triggers the screen-width window
            // below; without attributes the default 200 gives a 200x200 window.
            clipSize = a.getDimensionPixelSize(0, 0);
            circleClip = a.getBoolean(1, circleClip);
        }

        int clipW = clipSize;
        int clipH = clipSize;
        // E.g. a 1080px-wide screen gives a 1060 by 546 window, since (int)(1060 * 0.516) is 546;
        // not being square, it draws as a rectangle even when circleClip is true.
        if(clipSize == 0) {
            int screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int width = screenWidth - horizontalPadding;
            clipW = width;
            clipH = (int)(width * 0.516f);
        }
        zoomImage = new ClipZoomImageView(context,clipW, clipH);
        shadeView = new ClipShadeView(context, clipW, clipH, circleClip);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(zoomImage, params);
        // Added second, the shade draws above the image.
        addView(shadeView, params);
    }

    public Bitmap getClippedBitmap() {
        return zoomImage.cropBitmap();
    }

    public void setBitmapPath(String bitmapPath) {
        this.bitmapPath = bitmapPath;
    }

    public void rotate() {
        // The angle returns to 0 after four steps, and each call decodes the file afresh and
        // rotates by the total angle, so turns never compound on an already rotated bitmap.
        rotation = rotation + rotateStep;
        if(rotation == 360) {
            rotation = 0;
        }
        Bitmap bitmap = BitmapUtils.decodeScaledFile(bitmapPath, getWidth(), getHeight(), true);
        bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
        if (bitmap != null) {
            zoomImage.setImageBitmap(bitmap);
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
    public void onGlobalLayout() {
        // The flag limits decoding to the first layout pass, so setBitmapPath has to be called
        // before the view is laid out.
        if (!imageLoaded) {
            imageLoaded = true;
            Bitmap bitmap = BitmapUtils.decodeScaledFile(bitmapPath, getWidth(), getHeight(), true);
            if (bitmap != null) {
                zoomImage.setImageBitmap(bitmap);
            }
        }
    }
}
