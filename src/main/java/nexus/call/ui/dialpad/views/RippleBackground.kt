/*
 * Draws RIPPLE_COUNT filled circles in the theme's primary color and animates them in staggered,
 * endlessly repeating grow-and-fade cycles. Each circle has a fixed radius inside a child view
 * RIPPLE_SCALE times its diameter wide. The running flag guards start and stop, so repeated calls
 * to either do nothing.
 */
package nexus.call.ui.dialpad.views

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import nexus.appui.Theme

/**
 * Rings that grow from the middle and fade, around a speaking participant's avatar.
 */
class RippleBackground(context: Context, private val radius: Int) : FrameLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Theme.getColor("key_primaryColor")
    }
    private val ripples = ArrayList<View>()
    private var animatorSet: AnimatorSet? = null

    var isRippleAnimationRunning = false
        private set

    init {
        // Example: radius 20 gives 80 px views; the circle of radius 20 fills such a view once it
        // is scaled by 2.
        val size = radius * 2 * RIPPLE_SCALE.toInt()
        repeat(RIPPLE_COUNT) {
            val ripple = object : View(context) {
                override fun onDraw(canvas: Canvas) {
                    canvas.drawCircle(width / 2f, height / 2f, radius.toFloat(), paint)
                }
            }
            // Rings stay invisible until animated, and stopRippleAnimation hides them again.
            ripple.alpha = 0f
            addView(ripple, LayoutParams(size, size, Gravity.CENTER))
            ripples.add(ripple)
        }
    }

    fun startRippleAnimation() {
        if (isRippleAnimationRunning) return
        // Spreads start delays evenly over one cycle: 3000 / 3 = 1000 ms, so the rings start at 0,
        // 1000 and 2000 ms.
        val delay = RIPPLE_DURATION / RIPPLE_COUNT
        val animators = ArrayList<Animator>()
        ripples.forEachIndexed { i, ripple ->
            listOf(
                ObjectAnimator.ofFloat(ripple, "scaleX", 1f, RIPPLE_SCALE),
                ObjectAnimator.ofFloat(ripple, "scaleY", 1f, RIPPLE_SCALE),
                ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f),
            ).forEach {
                it.repeatCount = ValueAnimator.INFINITE
                it.repeatMode = ValueAnimator.RESTART
                it.startDelay = i * delay
                it.duration = RIPPLE_DURATION
                animators.add(it)
            }
        }
        animatorSet = AnimatorSet().apply {
            // The set passes its interpolator to every child animator.
            interpolator = AccelerateDecelerateInterpolator()
            playTogether(animators)
            start()
        }
        isRippleAnimationRunning = true
    }

    fun stopRippleAnimation() {
        if (!isRippleAnimationRunning) return
        animatorSet?.end()
        animatorSet = null
        // Alpha is forced back to 0 after ending, so no ring stays on screen in its ended state.
        ripples.forEach { it.alpha = 0f }
        isRippleAnimationRunning = false
    }

    private companion object {
        const val RIPPLE_COUNT = 3
        const val RIPPLE_DURATION = 3000L
        const val RIPPLE_SCALE = 2f
    }
}
