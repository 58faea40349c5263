/*
 * An ImageView whose height is always its offered width times scale, applied as an exact measure
 * spec. The ratio is read as a float from index 2 of the scaleRelativeLayout styleable; for
 * example, a width of 300 px with scale 0.5 gives a view 150 px tall.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;

public class ScaleImageView extends ImageView {

    private float scale = 1;

    public ScaleImageView(Context context) {
        super(context);
        // With no attributes the scale stays 1, so the view is square.
        init(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.scaleRelativeLayout);
            scale = ta.getFloat(2, scale);
            // Zero or negative ratios are replaced by 1, so the view does not collapse to nothing.
            if (scale <= 0){
                scale = 1;
            }
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // height is derived from the available width
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * scale);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
