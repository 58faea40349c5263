/*
 * A RelativeLayout whose height is fixed before its children are measured: either its offered
 * width times scale or, when useFixedWidth is set, the fixedWidth dimension in pixels. For
 * example, width 400 with scale 0.75 gives 300; with useFixedWidth and a fixedWidth of 120.6 it
 * gives 120, because the cast truncates.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tornerel.trafficpolice.R;

public class ScaleRelativeLayout extends RelativeLayout {

    private float scale = 1;
    private float fixedWidth = 50;
    private boolean useFixedWidth = false;

    public ScaleRelativeLayout(Context context) {
        // This constructor skips init, so the defaults apply: scale 1 makes the layout square.
        super(context);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.scaleRelativeLayout);
            scale = ta.getFloat(2, scale);
            // getDimension converts the attribute to pixels; the default of 50 is used as a pixel
            // count as it stands.
            fixedWidth = ta.getDimension(0, fixedWidth);
            useFixedWidth = ta.getBoolean(1, useFixedWidth);
            if (scale <= 0){
                scale = 1;
            }
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // height is either derived from the available width or the fixed size
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * scale);
        if (useFixedWidth){
            height = (int) fixedWidth;
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
