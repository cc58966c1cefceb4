/*
 * Fades and scales views through each view's shared ViewPropertyAnimator, and sets the start alpha
 * or scale first, so every run begins from a known state. Fades report to an optional
 * AnimationCallback. End handlers detach themselves with setListener(null), because the same
 * animator serves the view's next animate() call, and a listener left on it would fire again for
 * that later animation.
 */
package nexus.call.ui.dialpad.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * The dial pad's easing curves and its fade and scale animations.
 */
object AnimUtils {
    val EASE_IN: Interpolator = PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f)
    val EASE_OUT: Interpolator = PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f)
    val EASE_OUT_EASE_IN: Interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    /**
     * A marker checked only by fadeOut and fadeIn: passing it skips the duration setter, so the
     * animator keeps the duration it already has.
     */
    const val DEFAULT_DURATION = -1
    const val NO_DELAY = 0

    /**
     * Both hooks are empty, so callers override only what they need; fadeOut calls exactly one of
     * them, chosen by whether the fade was cancelled.
     */
    open class AnimationCallback {
        open fun onAnimationEnd() {}

        open fun onAnimationCancel() {}
    }

    fun fadeOut(view: View, durationMs: Int, callback: AnimationCallback?) {
        view.alpha = 1f
        val animator = view.animate().alpha(0f).withLayer().setListener(object : AnimatorListenerAdapter() {
            // The framework calls onAnimationCancel before onAnimationEnd, so this flag is already
            // set when the end handler picks which callback to run.
            private var cancelled = false

            // Runs on both finish and cancel, so the view ends hidden and at alpha 0 either way.
            override fun onAnimationEnd(animation: Animator) {
                view.animate().setListener(null)
                view.visibility = View.GONE
                view.alpha = 0f
                if (cancelled) callback?.onAnimationCancel() else callback?.onAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
        })
        // Example: durationMs 200 gives a 200 ms fade; durationMs -1 leaves the current duration.
        if (durationMs != DEFAULT_DURATION) animator.duration = durationMs.toLong()
        animator.start()
    }

    fun fadeIn(view: View, durationMs: Int, delayMs: Int, callback: AnimationCallback?) {
        // Made visible at alpha 0 first, so the fade starts from invisible and not from whatever
        // alpha the view last had.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        val animator = view.animate().alpha(1f).withLayer().setStartDelay(delayMs.toLong())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                    view.alpha = 1f
                    callback?.onAnimationEnd()
                }

                // A cancelled fade still leaves the view opaque; onAnimationEnd follows and calls
                // the callback's end hook as well.
                override fun onAnimationCancel(animation: Animator) {
                    view.alpha = 1f
                    callback?.onAnimationCancel()
                }
            })
        if (durationMs != DEFAULT_DURATION) animator.duration = durationMs.toLong()
        animator.start()
    }

    /**
     * Grows the view from nothing to its size after the delay.
     */
    fun scaleIn(view: View, durationMs: Int, startDelayMs: Int) {
        // Clears any end handler left by scaleOut, which would otherwise set the view GONE when
        // its animation ends.
        view.animate().setListener(null)
        view.scaleX = 0f
        view.scaleY = 0f
        view.visibility = View.VISIBLE
        view.animate().withLayer().setInterpolator(EASE_IN).scaleX(1f).scaleY(1f)
            .setDuration(durationMs.toLong()).setStartDelay(startDelayMs.toLong()).start()
    }

    /**
     * Shrinks the view to nothing and hides it.
     */
    fun scaleOut(view: View, durationMs: Int) {
        // A zero start delay overrides any delay left on the shared animator by scaleIn. Scale is
        // reset to 1 on end so a later plain show draws the view at full size.
        view.animate().withLayer().setInterpolator(EASE_OUT).scaleX(0f).scaleY(0f)
            .setDuration(durationMs.toLong()).setStartDelay(0)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                    view.visibility = View.GONE
                    view.scaleX = 1f
                    view.scaleY = 1f
                }
            }).start()
    }
}
