/*
 * A single method takes the item view and returns an array of animators aimed at it.
 */
package animation;

import android.animation.Animator;
import android.view.View;

/**
 * Builds the animators that play on an item view when it is first shown.
 */
public interface AnimatorFactory {
    Animator[] getAnimators(View view);
}
