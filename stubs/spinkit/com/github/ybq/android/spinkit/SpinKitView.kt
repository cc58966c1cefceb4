// Stand-in for com.github.ybq.android.spinkit.SpinKitView of the SpinKit library (no registry
// serves it): a ProgressBar that shows an animated Sprite in one colour.
package com.github.ybq.android.spinkit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.ProgressBar
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ChasingDots

class SpinKitView(context: Context) : ProgressBar(context) {
    private var spriteColor = Color.WHITE

    init {
        isIndeterminate = true
        indeterminateDrawable = ChasingDots()
    }

    fun setColor(color: Int) {
        spriteColor = color
        (indeterminateDrawable as? Sprite)?.color = color
    }

    /** A Sprite takes the view's colour and starts at once when the view is shown. */
    override fun setIndeterminateDrawable(d: Drawable?) {
        super.setIndeterminateDrawable(d)
        if (d is Sprite) {
            d.color = spriteColor
            if (visibility == VISIBLE) d.start()
        }
    }
}
