/*
 * A ClearEditText that sets its own background and marks itself selected whenever its text, after
 * trimming, is not empty, so a state-aware background can show that the field is filled.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.tornerel.trafficpolice.R;

public class ClearNotnullEditText extends ClearEditText {
    public ClearNotnullEditText(Context context) {
        super(context);
        init();
    }

    public ClearNotnullEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearNotnullEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.bg_notnull_select);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace counts as empty: "  " leaves the view unselected, while " a " selects it.
        setSelected(!TextUtils.isEmpty(s.toString().trim()));
    }
}
