/*
 * An EditText that shows a clear icon as its right compound drawable while it has focus and holds
 * text, and empties the text when a touch is released over that icon. Focus changes, text changes
 * seen through its own TextWatcher, and setError all go through setClearDrawableVisible. That
 * method also records the visible state that onTouchEvent checks. Two small listener interfaces
 * let callers see every touch event and every selection change.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tornerel.trafficpolice.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher {

    private Drawable clearDrawable;
    private boolean clearVisible;
    private OnSelectionListener selectionListener;
    private OnTouchListener touchListener;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bounds are set once here because setCompoundDrawables draws with the drawable's existing
        // bounds. Without them the icon would have zero size.
        clearDrawable = getContext().getResources().getDrawable(R.drawable.edit_clear);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Regaining focus shows the icon only for non-empty text, so an empty field
                    // keeps it hidden.
                    if (getText().length() > 0) {
                        setClearDrawableVisible(true);
                    }
                } else {
                    setClearDrawableVisible(false);
                }
            }
        });
        addTextChangedListener(this);
        setClearDrawableVisible(false);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void afterTextChanged(Editable s) { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift acts. The hit area runs from the start of the total right padding
        // (drawable plus drawable padding) to the inner edge of the plain right padding. For
        // example, with width 500, total right padding 60 and right padding 10, x from 440 to 490
        // clears the text.
        if (clearVisible && event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            if (x >= (getWidth() - getTotalPaddingRight()) && x <= (getWidth() - getPaddingRight())) {
                clearText();
            }
        }

        // The custom listener sees every event, whether or not it cleared the text. The event
        // still reaches the base class, so cursor and selection handling go on.
        if (touchListener != null) {
            touchListener.onTouch(event);
        }

        return super.onTouchEvent(event);
    }

    private void clearText() {
        if (getText().length() > 0) {
            setText("");
        }
    }

    public void setClearDrawableVisible(boolean visible) {
        // Focus is ANDed in, so a caller asking for the icon gets it only while the view is
        // focused.
        visible = hasFocus() && visible;
        // The left, top and bottom drawables are kept, and only the right slot is replaced.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], visible ? clearDrawable : null, getCompoundDrawables()[3]);
        clearVisible = visible;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // A non-null error asks for the clear icon, still subject to the focus check. A null error
        // leaves the icon as it is.
        if (error != null) {
            setClearDrawableVisible(true);
        }
        super.setError(error, icon);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setClearDrawableVisible(s.length() > 0);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null) {
            selectionListener.onSelection(selStart, selEnd);
        }
        System.out.println("onSelectionChanged selStart "+selStart+""+selEnd);
    }

    public void setOnSelectionListener(OnSelectionListener onSelectionListener) {
        this.selectionListener = onSelectionListener;
    }

    /**
     * This takes the nested OnTouchListener type, so it overloads View's own setOnTouchListener
     * rather than replacing it.
     */
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    public interface OnSelectionListener {
        void onSelection(int selStart, int selEnd);
    }

    public interface OnTouchListener {
        void onTouch(MotionEvent e);
    }
}
