package nexus.appui.utils

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import nexus.appui.R

/**
 * Starts the slide animations only; callers set the views' visibility themselves.
 */
object AnimationUtil {
    @JvmStatic
    fun slideOutToLeft(context: Context, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_to_left))
    }

    @JvmStatic
    fun slideInFromRight(context: Context, view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_from_right))
    }
}
