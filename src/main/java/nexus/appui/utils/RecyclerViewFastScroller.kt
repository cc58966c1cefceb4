/*
 * Keeps a drag handle and a text bubble in step with a RecyclerView, in both directions. Scrolls
 * of the list reach the handle through the scroll listener and setPosition. Touches go through
 * onTouchEvent and moveTo, which scroll the list and fill the bubble. setViewsToUse and
 * setRecyclerView must both run before either direction does anything. The handle's selected state
 * marks a drag in progress, and viewHeight is the height that both directions map onto.
 */
package nexus.appui.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A draggable handle beside a RecyclerView. Dragging scrolls the list to the same relative spot
 * and shows a bubble with the adapter's text for that position (if the adapter is a
 * BubbleTextGetter). Scrolling the list moves the handle.
 */
class RecyclerViewFastScroller(context: Context) : LinearLayout(context) {

    interface BubbleTextGetter {
        fun getTextToShowInBubble(pos: Int): String
    }

    private var bubble: TextView? = null
    private var handle: View? = null
    private var recyclerView: RecyclerView? = null
    private var viewHeight = 0

    /**
     * Maps the scroll offset over the scrollable range onto the view height. With viewHeight 1000,
     * offset 300 and range 600, the handle centre goes to 500. A range of zero or less, when the
     * content fits, pins the handle to the top.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val h = handle ?: return
            // During a drag the finger sets the position; following the list here as well would
            // make the handle jump between the two.
            if (h.isSelected) return
            val offset = recyclerView.computeVerticalScrollOffset()
            val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
            setPosition(if (range <= 0) 0f else viewHeight * offset.toFloat() / range)
        }
    }

    init {
        orientation = HORIZONTAL
        clipChildren = false
    }

    fun setViewsToUse(layoutResId: Int, bubbleResId: Int, handleResId: Int) {
        LayoutInflater.from(context).inflate(layoutResId, this, true)
        bubble = findViewById(bubbleResId)
        bubble?.visibility = INVISIBLE
        handle = findViewById(handleResId)
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        // Detaches from the previous list first, so its scrolls stop moving this handle.
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewHeight = h
    }

    /**
     * A down event left of the handle returns false, so the rest of that gesture is not delivered
     * here. A down on the handle selects it, shows the bubble and starts moving it.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val h = handle ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch at the handle's column starts a drag.
                if (event.x < h.x) return false
                h.isSelected = true
                bubble?.visibility = VISIBLE
                moveTo(event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                moveTo(event.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                h.isSelected = false
                bubble?.visibility = INVISIBLE
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun moveTo(y: Float) {
        setPosition(y)
        val rv = recyclerView ?: return
        val count = rv.adapter?.itemCount ?: 0
        if (count == 0 || viewHeight == 0) return
        val proportion = (y / viewHeight).coerceIn(0f, 1f)
        // Maps the touch onto the item range. With 101 items, viewHeight 1000 and y 250, the
        // proportion is 0.25 and the position is 25; y at the bottom gives the last item. The
        // method returns before scrolling when there are no items or the view has no height yet.
        val position = (proportion * (count - 1)).toInt()
        (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
            ?: rv.scrollToPosition(position)
        val getter = rv.adapter as? BubbleTextGetter
        // Adapters that are not a BubbleTextGetter leave the bubble empty.
        bubble?.text = getter?.getTextToShowInBubble(position) ?: ""
    }

    private fun setPosition(y: Float) {
        val h = handle ?: return
        // Centres the handle on y and clamps it inside the view. With handle height 100 and
        // viewHeight 1000, y 500 gives 450 and y 20 gives 0. coerceAtLeast stops the upper limit
        // dropping below zero, which would make coerceIn throw, before layout or when the handle
        // is taller than the view.
        val handleY = (y - h.height / 2f).coerceIn(0f, (viewHeight - h.height).toFloat().coerceAtLeast(0f))
        h.y = handleY
        bubble?.let {
            it.y = (handleY - it.height / 2f).coerceIn(0f, (viewHeight - it.height).toFloat().coerceAtLeast(0f))
        }
    }
}
