/*
 * A ViewGroup holding a link-aware TextView and an arrow ImageView that shows at most maxLines
 * lines with the arrow below them, and animates to full height when either child is clicked.
 * onMeasure computes both the collapsed and the expanded height but reports the collapsed one.
 * expand and collapse start a Scroller over the height range and post an AnimationRunnable, which
 * writes the current value into the layout params every 20 ms. The state moves from collapsed or
 * expanded through animating, and the animating flag makes onMeasure follow the layout params
 * height instead of recomputing. setText cancels any running animation and returns to collapsed.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;

/**
 * Expandable TextView
 */

public class ExpandableTextView extends ViewGroup {
    /**
     * expand needs COLLAPSED and collapse needs EXPANDED. ANIMATING lasts until the runnable sees
     * the scroller finish.
     */
    private static final int  STATE_COLLAPSED = 0;
    private static final int  STATE_EXPANDED = 1;
    private static final int  STATE_ANIMATING = 2;

    /**
     * Delay in milliseconds between animation steps.
     */
    private static final int ANIMATION_INTERVAL = 20;
    protected int animationDuration = 3000;
    private TextView textView;
    private ImageView arrowView;
    private Drawable arrowDrawable;
    private OnExpandListener expandListener;

    private int state = STATE_COLLAPSED;
    private int maxLines = 3;
    private int lineCount;
    private int expandedHeight;
    private int collapsedHeight;

    private Scroller scroller;
    private AnimationRunnable animationRunnable;
    private boolean animating;


    public ExpandableTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        scroller = new Scroller(context);

        // scrollTo does nothing, so the text stays pinned to its top while the view is clipped to
        // the collapsed height, instead of scrolling to a cursor or link.
        textView = new TextView(context, attributeSet) {
            @Override
            public void scrollTo(int x, int y) {
            }
        };
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(textView);

        if (attributeSet != null) {
            // Attributes are read by styleable index: 2 is the line limit, 0 the duration and 1
            // the arrow drawable. Absent ones keep the field defaults.
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ExpandableTextView);
            maxLines = a.getInt(2, maxLines);
            animationDuration = a.getInt(0, animationDuration);
            arrowDrawable = a.getDrawable(1);
            a.recycle();
        }

        arrowView = new ImageView(getContext());
        arrowView.setImageDrawable(arrowDrawable);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        };

        textView.setOnClickListener(clickListener);
        arrowView.setOnClickListener(clickListener);

        addView(arrowView);
    }

    public void toggle() {
        // A toggle while animating falls through to collapse, which ignores it unless the state is
        // EXPANDED, so a click mid-animation has no effect.
        switch (state) {
            case STATE_COLLAPSED:
                expand();
                break;
            case STATE_EXPANDED:
            default:
                collapse();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Once an animation has run, animating stays true until setText, so later measures keep
        // the animated height rather than going back to the collapsed one.
        if(animating){
            setMeasuredDimension(width, getLayoutParams().height);
        }else{
            // Calculate ExpandableTextView's content height.
            if (TextUtils.isEmpty(textView.getText())) {
                expandedHeight = collapsedHeight = 0;
            } else {
                lineCount = textView.getLineCount();
                int textViewHeight = textView.getMeasuredHeight();

                if (lineCount > maxLines) {
                    int arrowHeight = arrowView.getMeasuredHeight();
                    // Height = TextView's height + arrow's height.
                    expandedHeight = textViewHeight + arrowHeight;
                    // Line indices start at zero, so maxLines - 1 is the last line shown. For
                    // example, maxLines 3, line bottoms 20, 40 and 60, and a 24 px arrow give a
                    // collapsed height of 84.
                    collapsedHeight = getLineBottom2(maxLines - 1) + arrowHeight;
                }else{
                    // Height = TextView's height.
                    expandedHeight = textViewHeight ;
                    collapsedHeight = textViewHeight ;
                }
            }
            // Only the collapsed height is reported here. The expanded height is reached through
            // the animation changing the layout params.
            setMeasuredDimension(width, collapsedHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The arrow is pinned to the bottom-right corner and the text fills the space above it.
        // With short text the arrow is not laid out.
        if (lineCount > maxLines) {
            int arrowWidth = arrowView.getMeasuredWidth();
            int arrowHeight = arrowView.getMeasuredHeight();
            arrowView.layout(width - arrowWidth, height - arrowHeight, width, height);
            textView.layout(0, 0, width, height - arrowHeight);
        } else {
            textView.layout(0, 0, width, height);
        }
    }

    public void expand() {
        if (lineCount > maxLines && state == STATE_COLLAPSED) {
            // Level 10000 marks expanded and level 0 collapsed, for drawables that react to their
            // level.
            if (arrowDrawable != null) arrowDrawable.setLevel(10000);
            state = STATE_ANIMATING;
            // The scroller's Y value serves as the height, running from collapsed to expanded over
            // animationDuration.
            scroller.startScroll(0, collapsedHeight, 0, expandedHeight - collapsedHeight, animationDuration);
            post(animationRunnable = new AnimationRunnable(true));
        }
    }

    public void collapse() {
        if (lineCount > maxLines && state == STATE_EXPANDED) {
            if (arrowDrawable != null) arrowDrawable.setLevel(0);
            state = STATE_ANIMATING;
            scroller.startScroll(0, expandedHeight, 0, collapsedHeight - expandedHeight, animationDuration);
            post(animationRunnable = new AnimationRunnable(false));
        }
    }

    public void setText(CharSequence text) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // Removing the pending runnable stops a half-run animation from later overwriting the
        // height or the state.
        removeCallbacks(animationRunnable);
        animating=false;
        textView.setText(text);
        if (arrowDrawable != null) arrowDrawable.setLevel(0);
        state = STATE_COLLAPSED;
        invalidate();
    }

    public TextView getTextView(){
        return textView;
    }

    public CharSequence getText() {
        return textView.getText();
    }
    
    public int getState(){
    	return state;
    }

    private int getLineBottom2(int line) {
        // Needs the TextView to have a layout, which it has after measureChildren in onMeasure.
        return textView.getLayout().getLineBottom(line);
    }

    public void setOnExpandListener(OnExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    public interface OnExpandListener {
        void onExpand(ExpandableTextView view);
        void onCollapse(ExpandableTextView view);
    }


    private class AnimationRunnable implements Runnable {
        private boolean expanding;

        public AnimationRunnable(boolean expanding) {
            this.expanding = expanding;
        }

        @Override
        public void run() {
            animating=true;

            // While the scroller still has steps, each run sets the height and posts itself again.
            if (scroller.computeScrollOffset()) {
                int height = scroller.getCurrY();
                if (getHeight() != height) {
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.height = height;
                    // setLayoutParams requests a new layout, which reaches onMeasure with
                    // animating set.
                    setLayoutParams(lp);
                }
                postDelayed(this, ANIMATION_INTERVAL);
            } else {
                // The state and the listener callback change only after the scroller reports that
                // it has finished.
                if (expanding) {
                    state = STATE_EXPANDED;
                    if (null != expandListener) {
                        expandListener.onExpand(ExpandableTextView.this);
                    }
                } else {
                    state = STATE_COLLAPSED;
                    if (null != expandListener) {
                        expandListener.onCollapse(ExpandableTextView.this);
                    }
                }
            }
        }
    }
}
