/*
 * Animator callback that copies each frame's animated value onto the view's alpha.
 */
package app;

import android.animation.ValueAnimator;

public final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AlphaSource source;

    public AlphaUpdateListener(AlphaSource alphaSource) {
        this.source = alphaSource;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        AlphaTarget target = this.source;
        // The animator has to produce Float values, or this cast fails.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        target.view.setAlpha(floatValue);
    }
}
