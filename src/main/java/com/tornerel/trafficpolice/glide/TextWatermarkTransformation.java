/*
 * Glide transformation that stamps one line of text across the middle of an image, first as a
 * translucent dark box sized to the text and then as translucent white text. The text size scales
 * with the image width. The input bitmap is drawn on directly and returned rather than copied.
 * getId combines the package name, a fixed key and the text, so each distinct text gets its own
 * cache entry.
 */
package com.tornerel.trafficpolice.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class TextWatermarkTransformation extends BitmapTransformation {

    /**
     * ARGB colours: the text is white at alpha 0x7f, and the box is black at alpha 0x33.
     */
    int textColor = Color.parseColor("#7fffffff");
    int backgroundColor = Color.parseColor("#33000000");

    static final String KEY_ID = "KeyCarTransformation";

    final String packageName;
    final String text;

    public TextWatermarkTransformation(Context context, String text) {
        super(context);
        this.packageName = context.getPackageName();
        this.text = text;
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Logger.log(toTransform.getWidth() + "  " + toTransform.getHeight() + " " + outWidth + "  " + outHeight);
        // Text size is the bitmap width divided by the character count; for example, 600 px wide
        // with 6 characters gives 100 px.
        float testsize = toTransform.getWidth() * 1.0f / text.length();
        Paint testpaint = new Paint();
        testpaint.setStyle(Paint.Style.FILL);
        testpaint.setAntiAlias(true);
        testpaint.setTextAlign(Paint.Align.CENTER);
        testpaint.setTextSize(testsize);
        Rect rect = new Rect();
        testpaint.getTextBounds(text, 0, text.length(), rect);
        testpaint.setDither(true);
        testpaint.setFilterBitmap(true);
        // Drawing on toTransform itself needs a mutable bitmap, because a Canvas over an immutable
        // one throws IllegalStateException.
        Canvas canvas = new Canvas(toTransform);
        float px = (toTransform.getWidth() - rect.width()) / 2f;
        testpaint.setColor(backgroundColor);
        // h is the full line height from the font's top to bottom metrics, and the box spans y to
        // y + h, vertically centred. For example, height 400 and h 120 give a box from 140 to 260.
        float h = (testpaint.getFontMetrics().bottom - testpaint.getFontMetrics().top);
        float top0 = (toTransform.getHeight() - h) / 2;
        // The baseline works out to top0 + h - bottom, so the font's bottom metric lands on the
        // box's lower edge.
        float top = toTransform.getHeight() - top0 - testpaint.getFontMetrics().bottom;
        float y = (toTransform.getHeight() - h) / 2;
        RectF r = new RectF(px, y, rect.width() + px, h + y);
        canvas.drawRect(r, testpaint);
        testpaint.setColor(textColor);
        // With CENTER alignment, the x coordinate is the horizontal middle of the bitmap.
        canvas.drawText(text, toTransform.getWidth() / 2f, top, testpaint);

        return toTransform;
    }

    @Override
    public String getId() {
        return packageName + KEY_ID + text;
    }
}
