/*
 * Animation listener base with no-op start and repeat callbacks, leaving subclasses only
 * onAnimationEnd to implement.
 */
package app.shared.ui;

import android.view.animation.Animation;

public abstract class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationRepeat(Animation animation) {}
    @Override
    public void onAnimationStart(Animation animation) {}
}
