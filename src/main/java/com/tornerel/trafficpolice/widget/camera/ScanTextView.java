package com.tornerel.trafficpolice.widget.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 可旋转的文字视图
 */
public class ScanTextView extends View {

    private float textSize;
    private int textColor;
    private TextPaint textPaint;
    private float degrees;
    private String text;
    private float textHeight;

    /**
     * Instantiates a new Scan text view.
     *
     * @param context the context
     */
    public ScanTextView(Context context) {
        super(context);
        initPaint(context, null);
    }

    /**
     * Instantiates a new Scan text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ScanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    /**
     * Instantiates a new Scan text view.
     *
     * @param context   the context
     * @param attrs     the attrs
     * @param styleAttr the style attr
     */
    public ScanTextView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        initPaint(context, attrs);
    }

    /**
     * Init paint.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    private void initPaint(Context context, AttributeSet attrs) {
        // The default is 24 pixels, since Paint sizes are in pixels, and white. These apply when
        // no attributes are given or an attribute is absent.
        textSize = 24;
        textColor = Color.WHITE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, com.tornerel.trafficpolice.R.styleable.ScanTextView);
            // Indices are positions in the ScanTextView styleable. 1 is read as a dimension and 0
            // as a color, so reordering that declaration swaps what lands here.
            textSize = a.getDimension(1, this.textSize);
            textColor = a.getColor(0, this.textColor);
            a.recycle();
        }

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Full line height from top to bottom, used as the baseline so the text sits just below
        // the top edge.
        textHeight = fontMetrics.bottom - fontMetrics.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Null text draws nothing.
        if (text == null) {
            return;
        }
        float x = (float) getWidth() / 2;
        float y = (float) getHeight() / 2;
        canvas.save();
        // Rotation is about the view centre. Text is centred horizontally on x with its baseline
        // textHeight below the top of the rotated frame.
        canvas.rotate(degrees, x, y);
        canvas.drawText(text, x, textHeight, textPaint);
        canvas.restore();
    }

    /**
     * Sets degrees.
     *
     * @param degrees the degrees
     */
    public void setDegrees(float degrees) {
        this.degrees = degrees;
        postInvalidate();
    }

    /**
     * Sets text.
     *
     * @param text the text
     */
    public void setText(String text) {
        this.text = text;
        // invalidate needs the UI thread, unlike setDegrees, which posts.
        invalidate();
    }
}
