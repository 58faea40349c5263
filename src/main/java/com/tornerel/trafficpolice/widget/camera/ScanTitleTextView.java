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
 * 可旋转的标题文字视图
 */
public class ScanTitleTextView extends View {

    private float textSize;
    private int textColor;
    private TextPaint textPaint;
    private float degrees;
    private String text;
    private float textHeight;

    /**
     * Instantiates a new Scan title text view.
     *
     * @param context the context
     */
    public ScanTitleTextView(Context context) {
        super(context);
        initPaint(context, null);
    }

    /**
     * Instantiates a new Scan title text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ScanTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    /**
     * Instantiates a new Scan title text view.
     *
     * @param context   the context
     * @param attrs     the attrs
     * @param styleAttr the style attr
     */
    public ScanTitleTextView(Context context, AttributeSet attrs, int styleAttr) {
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
        textSize = 24;
        textColor = Color.WHITE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, com.tornerel.trafficpolice.R.styleable.ScanTitleTextView);
            // Indices are positions in the ScanTitleTextView styleable: 1 as a dimension, 0 as a
            // color.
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
        textHeight = fontMetrics.bottom - fontMetrics.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) {
            return;
        }
        float x = (float) getWidth() / 2;
        float y = (float) getHeight() / 2;
        canvas.save();
        canvas.rotate(degrees, x, y);
        // At exactly -90 or 90 the frame is turned on its side, and local y 0 lands outside the
        // view. Offsetting by y - x moves the baseline to the view's side edge. For example, a
        // 1080x1920 view gives 420 plus margin plus textHeight. Other angles, such as 270, take
        // the upright branch.
        if (degrees == -90 || degrees == 90) {
            canvas.drawText(text, x, y - x + getContext().getResources().getDimension(com.tornerel.trafficpolice.R.dimen.size_10dp) + textHeight, textPaint);
        } else {
            // Upright baseline: a 10dp margin plus the line height below the top.
            canvas.drawText(text, x, getContext().getResources().getDimension(com.tornerel.trafficpolice.R.dimen.size_10dp) + textHeight, textPaint);
        }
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
