/*
 * Shows a bottom sheet where the user picks an emoji from a single grid that holds the emojis of
 * every category, in category order. A tap closes the variant popup, closes the sheet too when
 * autoDismiss is set, and then reports the emoji to the listener. A long press opens the variant
 * popup for that emoji. The listener is read when a tap happens, so setListener can be called
 * after construction, and it returns the dialog so calls can be chained.
 */
package nexus.chatui.widgets.emoji

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.widgets.emoji.listeners.OnEmojiClickListener
import nexus.chatui.widgets.emoji.listeners.OnEmojiLongClickListener
import nexus.chatui.widgets.emoji.ui.EmojiGridView
import nexus.chatui.widgets.emoji.ui.EmojiManager
import nexus.chatui.widgets.emoji.ui.EmojiVariantPopup
import nexus.chatui.widgets.emoji.ui.VariantEmojiManager

class BottomEmojiBlock(context : Context, private val autoDismiss: Boolean) : BottomSheetDialog(context, R.style.SheetDialog) {

    private var variantPopup : EmojiVariantPopup ?= null
    private var listener : EmojiListener?=null
    init {

        val p10 = Theme.dp(10f)

        val rootLayout = LinearLayout(context)
        rootLayout.background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(15f), Theme.dp(15f), 0, 0)
        rootLayout.orientation = LinearLayout.VERTICAL
        setContentView(rootLayout)

        val headLyt = LinearLayout(context)
        rootLayout.addView(headLyt, ViewUtils.linearMatchWrap())
        headLyt.gravity = Gravity.CENTER_VERTICAL
        headLyt.orientation = LinearLayout.HORIZONTAL
        headLyt.setPadding(Theme.dp(20f), 0, Theme.dp(20f), 0)

        val titleTv = TextView(context)
        // Zero width with weight 1 lets the title take all spare width, which pushes the close
        // icon to the end of the row.
        headLyt.addView(titleTv, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        titleTv.setText(nexus.chatui.R.string.select_emoji)
        titleTv.textSize = 18f
        titleTv.setPadding(0, p10, 0, p10)
        titleTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        titleTv.typeface = Theme.font_2

        val closeImg = ImageView(context)
        headLyt.addView(closeImg, ViewUtils.linearParams(30, 30))
        closeImg.setColorFilter(Theme.getColor("key_primaryColor"))
        closeImg.setPadding(Theme.dp(3f), 0, Theme.dp(3f), 0)
        closeImg.isClickable = true
        closeImg.setImageResource(nexus.chatui.R.drawable.ic_close)
        closeImg.setBackgroundResource(ViewUtils.selectableBorderlessId(context))
        closeImg.setOnClickListener { dismiss() }

        // The order matters: the popup closes first, then the sheet if autoDismiss is set, and
        // only then does the listener run. Both the grid and the variant popup share this
        // listener, so picking a variant takes the same path as a plain tap.
        val clickListener = OnEmojiClickListener { _, emoji ->
            variantPopup?.dismiss()
            if (autoDismiss) dismiss()
            listener?.onEmojiSelected(emoji)
        }

        // Anchored to rootLayout, so the popup exists before the grid that will trigger it is
        // built.
        variantPopup = EmojiVariantPopup(rootLayout, clickListener)

        // Flattens the categories in order and keeps any emoji that appears in more than one
        // category.
        val emojis = ArrayList<Emoji>()
        val categories = EmojiManager.getInstance().categories
        for (value in categories) {
            emojis.addAll(value.emojis.toList())
        }

        val gridView = EmojiGridView(context)
        // This local shadows the listener field for the rest of init. clickListener was created
        // earlier, so it still reads the field.
        val listener = OnEmojiLongClickListener { view, emoji ->
            variantPopup?.show(view, emoji)
        }
        // init returns the view that is actually added to the layout
        val newView = gridView.init(clickListener, listener, emojis.toTypedArray(), VariantEmojiManager(context))

        // Stops ancestors, including the sheet, from intercepting gestures that start on the grid.
        // Returning false leaves the event to the grid's own handling.
        newView.setOnTouchListener { view, motionEvent ->
            view.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
        rootLayout.addView(newView, ViewUtils.linearMatchWrap())
    }

    override fun show() {
        super.show()
        val window = window
        // Runs after super.show(), once the window is shown. If window is null the colour is
        // simply not set.
        window?.navigationBarColor = Theme.getColor("key_mainBackground")
    }

    fun setListener(listener: EmojiListener?) : BottomEmojiBlock {
        this.listener = listener
        return this
    }

    companion object {

        @JvmStatic
        fun getInstance(context : Context, autoDismiss : Boolean) : BottomEmojiBlock{
            return BottomEmojiBlock(context, autoDismiss)
        }
    }

    interface EmojiListener {
        fun onEmojiSelected(emoji : Emoji)
    }
}
