/*
 * Implements a call-screen control where the user drags a phone icon vertically: releasing it high
 * enough reports ANSWERED and low enough reports DECLINED through OnStateChangeListener. Setup
 * adds two labels and the icon as bottom-aligned children, then installs a touch listener that
 * moves, rotates and recolors the icon and fades the labels as the finger moves. On release,
 * moveButtonBack animates everything back to the positions recorded by animateShow and then
 * resumes the idle motion. Two shared animator sets drive that idle motion: the vertical bob
 * starts the horizontal shake only near its top and only while the animation flag is set.
 * animateShow reads the children's current y values as resting positions, and destroy stops both
 * idle sets for good.
 */
package nexus.call.ui.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import nexus.appui.R
import nexus.appui.utils.ViewUtils

/**
 * Touch input is handled in an OnTouchListener that never calls performClick, which is what the
 * suppressed accessibility lint check reports.
 */
@SuppressLint("ClickableViewAccessibility")
class VerticalSwipeButton(context: Context) : FrameLayout(context) {
    /**
     * These paddings come from dimension resources in init and set the margins that stack the
     * labels and icon up from the bottom edge.
     */
    var innerTextTopPadding: Int = 0
    var innerTextBottomPadding: Int = 0
    var swipeButtonPadding: Int = 0
    /**
     * These hold the resting y of the top label and of the icon, recorded by animateShow.
     * moveButtonBack animates back to them, and they stay 0 if animateShow has not run.
     */
    var lastTopTextViewPosition = 0f
    var lastBottomPosition = 0f

    private var topTextView: TextView? = null
    private var bottomTextView: TextView? = null
    private var swipeButtonInner: ImageView? = null
    /**
     * Set to NONE in init and again when the return animation ends.
     */
    private var swipeState = NONE
    /**
     * These hold the idle shake and idle bob. destroy cancels them and sets them to null; after
     * that, animateButton only clears the animation flag.
     */
    var animatorSetForX: AnimatorSet? = AnimatorSet()
    var animatorSetForY: AnimatorSet? = AnimatorSet()
    /**
     * Gates the shake: the bob's update listener starts animatorSetForX only while this is true.
     */
    private var animation = false
    /**
     * These hold the last colors computed during a drag for the background layer and for the icon;
     * moveButtonBack starts its color return from them.
     */
    var newColor: Int = 0
    var newIconColor: Int = 0

    /**
     * Receives ANSWERED or DECLINED on release; while it is null, a release only animates the
     * button back.
     */
    private var onStateChangeListener: OnStateChangeListener? = null

    interface OnStateChangeListener {
        fun onStateChange(state: Int)
    }

    init {
        init(context)
    }

    /**
     * Runs once from the initializer block, so both animator sets are filled before any public
     * method can run.
     */
    private fun init(context: Context) {
        swipeState = NONE
        // gets swipe_button_padding value from resources
        swipeButtonPadding =
            context.getResources().getDimension(R.dimen.swipe_button_padding).toInt()
        innerTextTopPadding =
            context.getResources().getDimension(R.dimen.inner_text_top_padding).toInt() //gets bottom and top padding from res values dimens
        innerTextBottomPadding =
            context.getResources().getDimension(R.dimen.inner_text_bottom_padding).toInt()

        topTextView = TextView(context) //create new instance of text view and sets its attributes according to bottom one
        topTextView!!.gravity = Gravity.CENTER
        // The top label sits above the icon: its bottom margin is the icon's margin (2 × inner
        // bottom padding), plus the icon's vertical padding (2 × button padding), plus the inner
        // top padding. For example, 10, 20 and 8 px give 20 + 40 + 8 = 68.
        val topTextMarginBottom =
            innerTextBottomPadding * 2 + swipeButtonPadding * 2 + innerTextTopPadding
        val layoutParamsT = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER or Gravity.BOTTOM
        )

        layoutParamsT.setMargins(0, 0, 0, topTextMarginBottom)
        addView(topTextView, layoutParamsT)

        bottomTextView = TextView(context)
        bottomTextView!!.gravity = Gravity.CENTER
        val layoutParamsB = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER or Gravity.BOTTOM
        )
        // The decline label is the lowest child; the icon, added after it and so drawn over it,
        // sits innerTextBottomPadding higher.
        layoutParamsB.setMargins(0, 0, 0, innerTextBottomPadding)
        addView(bottomTextView, layoutParamsB)

        topTextView!!.text = context.getString(nexus.call.R.string.labler_anwser)
        bottomTextView!!.text = context.getString(nexus.call.R.string.labler_decline)

        topTextView!!.setTextColor(Color.WHITE)
        bottomTextView!!.setTextColor(Color.WHITE)

        topTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        bottomTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

        swipeButtonInner = ImageView(context)
        // This initial tint is set on the ImageView; later color changes are applied as filters on
        // the icon drawable itself.
        swipeButtonInner!!.setColorFilter(-0xff0100)
        // The background has to be a LayerDrawable with a layer whose id is someDrawable, because
        // the drag and return code casts it and recolors that layer.
        swipeButtonInner!!.background =
            ContextCompat.getDrawable(context, nexus.call.R.drawable.bg_states_layer_list)

        val layoutParamsButton = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER or Gravity.BOTTOM
        )
        layoutParamsButton.setMargins(0, 0, 0, innerTextBottomPadding * 2)
        swipeButtonInner!!.setImageResource(nexus.call.R.drawable.ic_phone)
        addView(swipeButtonInner, layoutParamsButton)
        swipeButtonInner!!.setPadding(
            swipeButtonPadding,
            swipeButtonPadding,
            swipeButtonPadding,
            swipeButtonPadding
        )


        // Every touch event first stops the idle animations through animateButton(false); they
        // restart only when moveButtonBack finishes.
        setOnTouchListener { view, motionEvent ->
            animateButton(false)
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // button is swiping by user
                    val touchY = motionEvent.y
                    // Returning true consumes the gesture, so MOVE and UP keep arriving; it
                    // returns false only when the touch y exactly equals the icon's bottom edge.
                    return@setOnTouchListener touchY != swipeButtonInner!!.y + swipeButtonInner!!.height
                }

                MotionEvent.ACTION_MOVE -> {
                    // button is moving
                    // calculate typeface value. typeface changes value from 0 to 100 when swiping between ANSWERED and DECLINED
                    if (motionEvent.y > height / 2 && motionEvent.y < height - swipeButtonInner!!.height / 2) {

                        swipeButtonInner!!.y = motionEvent.y - swipeButtonInner!!.height / 2
                        val typeface =
                            ((motionEvent.y - height / 2) * 100 / (height / 2 - swipeButtonInner!!.height / 2))
                        bottomTextView!!.alpha = 1 - typeface / 100 - 0.3f
                        swipeButtonInner!!.rotation = typeface + 35 * typeface / 100

                        val someDrawable =
                            (swipeButtonInner!!.background as LayerDrawable).findDrawableByLayerId(
                                nexus.call.R.id.someDrawable
                            )
                        val someIcon = swipeButtonInner!!.drawable
                        // Colors are recomputed only strictly inside 0..100; at the ends, the
                        // previous newColor and newIconColor are kept.
                        if (typeface < 100 && typeface > 0) {
                            // The layer color comes from ViewUtils.evaluate with typeface/100 as
                            // the fraction between white and red. The icon color uses the same
                            // fraction between green and white.
                            newColor = ViewUtils.evaluate(
                                typeface / 100,
                                Color.WHITE,
                                Color.RED
                            )
                            someDrawable.setColorFilter(
                                newColor,
                                PorterDuff.Mode.SRC_IN
                            )

                            newIconColor = ViewUtils.evaluate(
                                typeface / 100,
                                Color.GREEN,
                                Color.WHITE
                            )
                            someIcon.setColorFilter(
                                newIconColor,
                                PorterDuff.Mode.SRC_IN
                            )

                        }
                        // Returning here skips the upper-half branch, which could not match anyway
                        // once y is below the middle.
                        return@setOnTouchListener true
                    }
                    // Upper half: typeface is the finger's y as a percentage of the distance to
                    // the middle less half an icon, so it drops as the icon rises. With height 400
                    // and icon 100, y 100 gives 100·100/150 ≈ 66.7, top label alpha ≈ 0.27 and
                    // typeMinusVal ≈ 36.7.
                    if (motionEvent.y < height / 2 && motionEvent.y > swipeButtonInner!!.height / 2) {

                        swipeButtonInner!!.y = motionEvent.y - swipeButtonInner!!.height / 2
                        val typeface =
                            (motionEvent.y * 100 / ((height / 2) - swipeButtonInner!!.height / 2))
                        topTextView!!.alpha =
                            (typeface / 100) - 0.4f
                        // The shift by 30 means colors change only while typeface is between 30
                        // and 130; nearer the top, the last colors stay.
                        val typeMinusVal = typeface - 30
                        val someDrawable =
                            (swipeButtonInner!!.background as LayerDrawable).findDrawableByLayerId(
                                nexus.call.R.id.someDrawable
                            )

                        // The endpoints are green to white for the layer and white to green for
                        // the icon, both at fraction typeMinusVal/100.
                        if (typeMinusVal > 0 && typeMinusVal < 100) {
                            newColor = ViewUtils.evaluate(
                                typeMinusVal / 100,
                                Color.GREEN,
                                Color.WHITE
                            )
                            someDrawable.setColorFilter(
                                newColor,
                                PorterDuff.Mode.SRC_IN
                            )

                            newIconColor = ViewUtils.evaluate(
                                typeMinusVal / 100,
                                Color.WHITE,
                                Color.GREEN

                            )
                            swipeButtonInner!!.drawable.setColorFilter(
                                newIconColor,
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                    }
                    // Moves outside both ranges are still consumed and leave the icon where it
                    // was.
                    return@setOnTouchListener true
                }

                // With height 400 and icon 100, a release above y 50 (200−150) answers and one
                // below y 250 (200+50) declines; in between nothing is reported, and the button
                // returns in every case.
                MotionEvent.ACTION_UP -> {
                    // button was released by user
                    if (swipeButtonInner!!.y < height / 2 - (swipeButtonInner!!.height + swipeButtonInner!!.height / 2)) {
                        // change button state
                        onStateChangeListener?.onStateChange(ANSWERED)
                    } else if (swipeButtonInner!!.y > height / 2 + swipeButtonInner!!.height / 2) {
                        // change button state
                        onStateChangeListener?.onStateChange(DECLINED)
                    }

                    // move button back to base and change typeface
                    moveButtonBack()
                    return@setOnTouchListener true
                }
            }
            // Other actions, such as ACTION_CANCEL, are not consumed and do not start
            // moveButtonBack.
            false
        }


        // create button animations - button shaking left and right, button moving up and down

        val moving = ObjectAnimator.ofFloat(swipeButtonInner, "translationX", -2f, 1f)
        moving.duration = 10000
        moving.repeatCount = ValueAnimator.INFINITE
        moving.repeatMode = ValueAnimator.REVERSE
        // The shake swings translationX between −2 and 1 px, and the cycle interpolator repeats
        // that wave 2000 times over the 10 s duration.
        moving.interpolator = CycleInterpolator(2000f)
        animatorSetForX!!.play(moving)

        // The bob runs from the icon's translationY at setup to this resource value and back, 1.5
        // s each way, without end.
        val translation = getResources().getInteger(R.integer.swipe_btn_translation)
        val objectAnimator = ValueAnimator.ofFloat(swipeButtonInner!!.translationY, translation.toFloat())
        objectAnimator.duration = 1500
        objectAnimator.repeatCount = ValueAnimator.INFINITE
        objectAnimator.repeatMode = ValueAnimator.REVERSE
        var fastOutSlowInInterpolator: Interpolator =
            FastOutSlowInInterpolator()
        objectAnimator.interpolator = fastOutSlowInInterpolator

        // when button animates up-down we also capture its height and compare it to a "chack" variable on every change
        // if button is at a highest position so we run another action
        objectAnimator.addUpdateListener {
            val valY = objectAnimator.getAnimatedValue() as Float
            swipeButtonInner!!.translationY = valY
            // The top label moves with the icon only for values at or below
            // lastTopTextViewPosition.
            if (lastTopTextViewPosition >= valY) topTextView!!.translationY = valY
            var chack = 0
            // The shake threshold depends on the bob resource value; for any value other than the
            // three listed, chack stays 0.
            when (translation) {
                -130 -> chack = -100
                -90 -> chack = -70
                -70 -> chack = -45
            }

            // The shake plays only while the bob is past the threshold toward the top and the flag
            // is set. Every other update cancels it, so it runs in bursts at the top of each bob.
            if (valY < chack) {
                if (!animatorSetForX!!.isRunning && animation) animatorSetForX!!.start()
            } else {
                animatorSetForX!!.cancel()
            }
        }
        animatorSetForY!!.playTogether(objectAnimator)
    }


    /**
     * Animates the icon, top label, both alphas, rotation and colors back in parallel over 500 ms,
     * then sets the state to NONE and restarts the idle motion.
     */
    private fun moveButtonBack() {
        // create animator for button's color change


        val colorAnimatro = ValueAnimator.ofFloat(20f, 30f, 40f, 50f, 60f, 70f, 80f, 90f, 100f)
        colorAnimatro.interpolator = LinearInterpolator()
        colorAnimatro.duration = 500

        colorAnimatro.addUpdateListener {
            val valY = it.animatedValue as Float
            val someDrawable =
                (swipeButtonInner!!.background as LayerDrawable).findDrawableByLayerId(
                    nexus.call.R.id.someDrawable
                )
            someDrawable.setColorFilter(
                ViewUtils.evaluate(
                    valY / 100,
                    newColor,
                    Color.WHITE
                ),
                PorterDuff.Mode.SRC_IN
            )

            swipeButtonInner!!.drawable.setColorFilter(
                ViewUtils.evaluate(
                    valY / 100,
                    newIconColor,
                    Color.GREEN
                ),
                PorterDuff.Mode.SRC_IN
            )
        }

        // create animator for button's Y movement
        val animatorButton: ValueAnimator =
            ValueAnimator.ofFloat(swipeButtonInner!!.y, lastBottomPosition)
        // Positions are animated through y rather than translation, from wherever the drag left
        // them to the values recorded by animateShow.
        animatorButton.interpolator = LinearInterpolator()
        animatorButton.duration = 500 // duration 0.5 sec
        animatorButton.addUpdateListener {
            val valY = it.animatedValue as Float
            swipeButtonInner!!.y = valY
        }
        // create animator for text Y movement
        val animatorTop = ValueAnimator.ofFloat(topTextView!!.y, lastTopTextViewPosition)
        animatorTop.interpolator = LinearInterpolator()
        animatorTop.duration = 500 // duration 0.5 sec
        animatorTop.addUpdateListener {
            val valY = it.animatedValue as Float
            topTextView!!.y = valY
        }
        // create animator for text alpha change
        val animatorTextVisibilityTop =
            ObjectAnimator.ofFloat(topTextView, "alpha", 1f)
        // With a single value, each alpha animator runs from the label's current alpha, as set
        // during the drag, up to 1.
        animatorTextVisibilityTop.duration = 500 // duration 0.5 sec
        val animatorTextVisibilityBottom =
            ObjectAnimator.ofFloat(bottomTextView, "alpha", 1f)
        animatorTextVisibilityBottom.duration = 500 // duration 0.5 sec
        // create animator for button's rotation
        val animatorButtonRotation =
            ObjectAnimator.ofFloat(swipeButtonInner, "rotation", 0f)
        animatorButtonRotation.duration = 500 // duration 0.5 sec
        // start all animations together
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // when animation is done, set state of button to NONE and start button animation again
                swipeState = NONE
                animateButton(true)
            }
        })
        animatorSet.playTogether(
            animatorTextVisibilityTop,
            animatorTop,
            animatorTextVisibilityBottom,
            animatorButtonRotation,
            animatorButton,
            colorAnimatro
        )
        animatorSet.start()
    }

    /**
     * Animate view into screen, when invoked
     */
    fun animateShow() {
        // set variable which captures view current position
        lastTopTextViewPosition = topTextView!!.y
        // These are captured before the fade starts and become the return targets for every later
        // release.
        lastBottomPosition = swipeButtonInner!!.y

        // create view from transparent to visible animator
        val viewVisibilityAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 0.0f, 1.0f)
        viewVisibilityAnimator.interpolator = LinearInterpolator()
        viewVisibilityAnimator.duration = 1000 // duration 1 seconds
        // start animation and after it ends, start button animation
        viewVisibilityAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Idle motion starts only after the full 1 s fade has ended.
                animateButton(true)
            }
        })
        val animatorSet = AnimatorSet()
        animatorSet.play(viewVisibilityAnimator)
        animatorSet.start()
    }

    /**
     * destroy button animation. Call when view is destroyed
     */
    fun destroy() {
        // Once both sets are null, later animateButton calls clear the flag and return without
        // starting anything.
        if (animatorSetForY != null) {
            animatorSetForY?.cancel()
            animatorSetForY = null
        }
        if (animatorSetForX != null) {
            animatorSetForX?.cancel()
            animatorSetForX = null
        }
    }

    /**
     * Start/end button animation
     *
     * @param status If true, the animation will repeat, else it will stop repeating.
     */
    fun animateButton(status: Boolean) {
        // animateButton(false) cancels the shake, but animateButton(true) never starts it
        // directly; the bob's update listener does that once the flag is true.
        if (animatorSetForX != null) {
            if (animatorSetForX?.isRunning!! && !status) {
                animatorSetForX?.cancel()
            }
        }
        if (animatorSetForY == null) {
            animation = false
            return
        }
        if (status) {
            animation = true
            // Starting the bob only when it is not running keeps repeated calls from restarting it
            // from the beginning.
            if (!animatorSetForY!!.isRunning) animatorSetForY!!.start()
        } else {
            animation = false
            animatorSetForY!!.cancel()
        }
    }

    /**
     * Replaces any earlier listener; passing null stops state reports.
     */
    fun setOnStateChangeListener(onStateChangeListener: OnStateChangeListener?) {
        this.onStateChangeListener = onStateChangeListener
    }

    /**
     * These state values are what onStateChange receives; only ANSWERED and DECLINED are ever
     * passed to it.
     */
    companion object {
        const val TAG = "VerticalSwipeButton" // tag for logging
        const val ANSWERED = 0 // button swiped up to answer
        const val DECLINED = 1 // button swiped down to decline
        const val NONE = 2 // button is positioned at base position
    }
}
