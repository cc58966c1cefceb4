package nexus.chatui.widgets.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import nexus.appui.ui.RadialProgress
import nexus.chatui.widgets.messageview.Bubble

/**
 * Media view of a message bubble: a ChatImageView, with its load progress, clipped to the
 * bubble's rounded corners. The corner beside the bubble's tail is less rounded, as in the bubble.
 */
class RoundedImageView(context: Context) : FrameLayout(context) {

    val imageView = ChatImageView(context)
    private val radii = FloatArray(8)
    private val path = Path()
    private val rect = RectF()

    val progress: RadialProgress
        get() = imageView.progress

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setWillNotDraw(false)
    }

    fun getState(drawable: ChatImageView.DrawableProgress): Drawable = imageView.getState(drawable)

    /**
     * Takes the corners of the bubble of the same kind (ChatUiUtils.getMsgBubble): the corners on
     * the sender's side that join the next or previous bubble are square.
     */
    fun setBubbleType(fromMe: Boolean, radius: Int, bubble: Bubble) {
        val r = radius.toFloat()
        // top-left, top-right, bottom-right, bottom-left
        val corners = when (bubble) {
            Bubble.NOT_ANGLE -> floatArrayOf(r, r, r, r)
            Bubble.START -> if (fromMe) floatArrayOf(r, r, 0f, r) else floatArrayOf(r, r, r, 0f)
            Bubble.MIDDLE -> if (fromMe) floatArrayOf(r, 0f, 0f, r) else floatArrayOf(0f, r, r, 0f)
            Bubble.END -> if (fromMe) floatArrayOf(r, 0f, r, r) else floatArrayOf(0f, r, r, r)
        }
        for (i in 0 until 4) {
            radii[i * 2] = corners[i]
            radii[i * 2 + 1] = corners[i]
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }
}
