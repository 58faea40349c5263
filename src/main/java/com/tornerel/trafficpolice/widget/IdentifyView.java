/*
 * Builds, in code, a row of four equal boxes with a number-only EditText stretched over them. The
 * EditText's text and background are transparent, so taps and the keyboard reach it while the
 * boxes show the digits. Every text change redraws all four boxes and compares the new length with
 * the last one to tell the listener whether text was added or removed. getTextContent returns what
 * has been typed so far, which may be fewer than four digits.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Four boxes for an SMS code. The digits go into one transparent EditText laid over the boxes,
 * and each box shows the digit at its place. The listener hears of every digit added or removed.
 */
public class IdentifyView extends FrameLayout {

    private static final int CODE_LENGTH = 4;

    private EditText et_code;
    private final TextView[] boxes = new TextView[CODE_LENGTH];
    private InputCompleteListener listener;
    /**
     * Length at the previous change; the starting 0 matches the empty field.
     */
    private int lastLength;

    public interface InputCompleteListener {
        void onTextAdded();

        void onTextRemoved();
    }

    public IdentifyView(Context context) {
        super(context);
        init(context);
    }

    public IdentifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setTextColor(0xFF333333);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke((int) density, 0xFF999999);
            background.setCornerRadius(4 * density);
            box.setBackgroundDrawable(background);
            // Zero width with weight 1 splits the row evenly among the four boxes; each is 48 dp
            // tall with 6 dp on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (48 * density), 1);
            int margin = (int) (6 * density);
            params.setMargins(margin, 0, margin, 0);
            row.addView(box, params);
            boxes[i] = box;
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        et_code = new EditText(context);
        et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps input at four digits, so code.length() never exceeds the number
        // of boxes.
        et_code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        et_code.setTextColor(Color.TRANSPARENT);
        et_code.setBackgroundColor(Color.TRANSPARENT);
        et_code.setCursorVisible(false);
        et_code.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onCodeChanged(s.toString());
            }
        });
        addView(et_code, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void onCodeChanged(String code) {
        for (int i = 0; i < CODE_LENGTH; i++) {
            boxes[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
        }
        int length = code.length();
        int previous = lastLength;
        // Updated before the listener check, so a listener set later compares against the true
        // last length.
        lastLength = length;
        if (listener == null) {
            return;
        }
        // One call per change, not per digit. Pasting "12" into an empty field gives one
        // onTextAdded, and a replacement of equal length gives no call.
        if (length > previous) {
            listener.onTextAdded();
        } else if (length < previous) {
            listener.onTextRemoved();
        }
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    public String getTextContent() {
        return et_code.getText().toString();
    }
}
