/*
 * Returns a one-element array whose animator drives the view's alpha property from 0 to 1.
 */
package animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades the item view in.
 */
public class DefaultAnimatorFactory implements AnimatorFactory {

    @Override
    public Animator[] getAnimators(View view) {
        // The animator is returned unstarted, with no duration set here.
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)};
    }
}
