/*
 * A plain View painted with a half-transparent black background in init, which both constructors
 * call; show and hide only switch its visibility.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * A translucent black layer that dims the screen behind a popup: show() fades it in, hide()
 * removes it.
 */
public class ShadowView extends View {

    public ShadowView(Context context) {
        super(context);
        init();
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(0x80000000);
    }

    public void show() {
        // Returning when the view is already visible keeps repeated calls from restarting the 200
        // ms fade.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        startAnimation(animation);
    }

    public void hide() {
        // Cancels a fade that is still running, so the view disappears at once.
        clearAnimation();
        setVisibility(GONE);
    }
}
