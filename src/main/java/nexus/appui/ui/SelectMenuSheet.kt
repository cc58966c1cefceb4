/*
 * Builds a bottom sheet whose content is a vertical column: an optional bold title, a description
 * that shows only once set, and a RecyclerView of items backed by SelectMenuAdapter. The views are
 * built in init. showDialog wraps the caller's listener around the adapter before showing the
 * sheet, so a single-argument item tap dismisses the sheet first and then reaches the caller.
 */
package nexus.appui.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.utils.SelectMenuAdapter
import nexus.appui.utils.SelectMenuListener
import nexus.appui.utils.ViewUtils

/**
 * Bottom sheet with an optional title and description above a list of menu items. tintIcons and
 * selected are passed to SelectMenuAdapter. A tap closes the sheet, then tells the listener.
 */
class SelectMenuSheet @JvmOverloads constructor(
    activity: Context,
    title: String?,
    items: ArrayList<SelectMenuItem>,
    tintIcons: Boolean = true,
    selected: String? = null
) : BottomSheetDialog(activity, R.style.SheetDialog) {
    /**
     * Created from the constructor arguments before init runs, so init can attach it to the list.
     */
    private val adapter = SelectMenuAdapter(activity, items, tintIcons, selected)
    /**
     * A field rather than a local so setDescription can reach it after construction.
     */
    private val descTv = TextView(activity)

    init {
        val p = Theme.dp(10f)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.background = ViewUtils.getRect(Theme.getColor(Theme.key_blockView), Theme.dp(15f), Theme.dp(15f), 0, 0)
        // The root goes in as the content view first; later addView calls fill it in order: title,
        // description, list.
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        if (title != null) {
            val titleTv = TextView(activity)
            titleTv.text = title
            titleTv.setTypeface(Theme.font_2, Typeface.BOLD)
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            titleTv.setTextColor(Theme.getColor(Theme.key_primaryColor))
            titleTv.gravity = Gravity.CENTER
            titleTv.setPadding(Theme.dp(20f), Theme.dp(15f), Theme.dp(20f), p)
            root.addView(titleTv, ViewUtils.linearMatchWrap())
        }
        descTv.typeface = Theme.font_2
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        descTv.setTextColor(Theme.getColor(Theme.key_greyColor))
        descTv.gravity = Gravity.CENTER
        descTv.setPadding(Theme.dp(20f), 0, Theme.dp(20f), p)
        // Starts hidden, so the sheet shows no empty gap until setDescription gets text.
        descTv.visibility = View.GONE
        root.addView(descTv, ViewUtils.linearMatchWrap())

        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Rows get dividers inset 20 dp from the start edge, with none under the last item.
        recyclerView.addItemDecoration(SpaceItemDecoration(Theme.dp(20f)))
        recyclerView.adapter = adapter
        // Top padding only when there is no title, so the first row clears the sheet's edge.
        // clipToPadding off lets rows scroll through the padding.
        recyclerView.setPadding(0, if (title == null) p else 0, 0, p)
        recyclerView.clipToPadding = false
        root.addView(recyclerView, ViewUtils.linearMatchWrap())
    }

    fun setDescription(text: String?) {
        descTv.text = text
        // Null or empty text hides the view again.
        descTv.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun showDialog(listener: SelectMenuListener) {
        // Only the single-argument click dismisses before forwarding; the two-argument click
        // forwards and leaves the sheet open.
        adapter.setListener(object : SelectMenuListener {
            override fun onItemClick(position: Int) {
                dismiss()
                listener.onItemClick(position)
            }

            override fun onItemClick(position: Int, text: String?) {
                listener.onItemClick(position, text)
            }
        })
        show()
        // Set after show(), through the dialog's window when it has one.
        window?.navigationBarColor = Theme.getColor(Theme.key_whiteBackground)
    }
}
