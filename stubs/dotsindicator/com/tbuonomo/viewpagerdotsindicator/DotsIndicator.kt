// Stand-in for the dots indicator library (com.tbuonomo:dotsindicator), which no registry here serves:
// a row of dots, one for each page of the attached ViewPager, the current one in the selected colour.
package com.tbuonomo.viewpagerdotsindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.viewpager.widget.ViewPager

class DotsIndicator(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = 8f * resources.displayMetrics.density
    private var selectedColor = 0xFF000000.toInt()
    private var color = 0xFF888888.toInt()
    private var pager: ViewPager? = null

    fun setSelectedDotColor(color: Int) { selectedColor = color; invalidate() }

    fun setDotsColor(color: Int) { this.color = color; invalidate() }

    fun attachTo(pager: ViewPager) {
        this.pager = pager
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        requestLayout()
    }

    private val count get() = pager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension((dot * (2 * count + 1)).toInt(), (dot * 2).toInt())

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until count) {
            paint.color = if (i == pager?.currentItem) selectedColor else color
            canvas.drawCircle(dot * (2 * i + 1.5f), dot, dot / 2, paint)
        }
    }
}
