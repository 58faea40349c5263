/*
 * Draws the 27 index characters in equal rows down the padded height and maps a touch to one of
 * them. Down and move events pick the row under the finger and clamp it to the list. Only when the
 * row changes do they report the character and its text and redraw with that row highlighted. Up
 * or cancel clears the highlight and reports null text. The background is tinted while the view is
 * touched.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z side index of a contact list (and # for names that start with no letter). Touching or
 * sliding over a letter reports it once per change; lifting the finger reports a null index text.
 */
public class CharIndexView extends View {

    /**
     * The string's order is both the drawing order and the touch order, and its length sets the
     * row height.
     */
    private static final String INDEX_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int touchedIndex = -1;
    private OnCharIndexChangedListener listener;

    public interface OnCharIndexChangedListener {
        void onCharIndexChanged(char index);

        void onIndexTextChanged(String text);
    }

    public CharIndexView(Context context) {
        super(context);
        init();
    }

    public CharIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnCharIndexChangedListener(OnCharIndexChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is 24 dp plus padding unless the parent fixes it; height follows the parent's
        // spec.
        int desiredWidth = (int) (24 * getResources().getDisplayMetrics().density) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private float itemHeight() {
        // Divides the height inside the padding by 27, so a 540 px view with no padding gives rows
        // of 20 px.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) INDEX_CHARS.length();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Shifts the baseline by half of ascent plus descent so that each letter is centred on the
        // middle of its row.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < INDEX_CHARS.length(); i++) {
            textPaint.setColor(i == touchedIndex ? 0xFF3396FC : 0xFF666666);
            float y = getPaddingTop() + itemHeight * i + itemHeight / 2 + textOffset;
            canvas.drawText(String.valueOf(INDEX_CHARS.charAt(i)), x, y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(0x22000000);
                // With 20 px rows, y = 45 gives row 2, letter C. Positions above or below the list
                // are clamped to A or #.
                int index = (int) ((event.getY() - getPaddingTop()) / itemHeight());
                index = Math.max(0, Math.min(INDEX_CHARS.length() - 1, index));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    char c = INDEX_CHARS.charAt(index);
                    if (listener != null) {
                        listener.onCharIndexChanged(c);
                        listener.onIndexTextChanged(String.valueOf(c));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // Reset to -1 so that the next touch reports again, even on the same letter.
                touchedIndex = -1;
                if (listener != null) {
                    listener.onIndexTextChanged(null);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
