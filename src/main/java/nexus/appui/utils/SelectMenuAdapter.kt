/*
 * Builds menu rows in code and binds each SelectMenuItem to one. The selected value and the tint
 * choice are fixed at construction. The listener given through setListener receives every tap.
 */
package nexus.appui.utils

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.SelectMenuItem

/**
 * Rows of a menu sheet: optional icon, name, and a check mark on the checkable item whose data
 * equals selected. tintIcons colours the icons with the row text colour; coloured icons such as
 * flags pass false. A tap reports the position, and the item's data (or name) as text.
 */
class SelectMenuAdapter(
    private val context: Context,
    private val items: ArrayList<SelectMenuItem>,
    private val tintIcons: Boolean,
    private val selected: String?
) : RecyclerView.Adapter<SelectMenuAdapter.MenuHolder>() {
    private var listener: SelectMenuListener? = null

    fun setListener(listener: SelectMenuListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        // The row holds an icon, then a name with width 0 and weight 1 that takes the remaining
        // space, so the check mark always sits at the right end.
        val row = LinearLayout(context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = Theme.dp(50f)
        row.setPadding(Theme.dp(20f), Theme.dp(8f), Theme.dp(20f), Theme.dp(8f))
        row.setBackgroundResource(ViewUtils.selectableResId(context))
        val icon = ImageView(context)
        val iconLp = ViewUtils.linearParams(26, 26)
        iconLp.setMargins(0, 0, Theme.dp(20f), 0)
        row.addView(icon, iconLp)
        val name = TextView(context)
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        name.setTextColor(Theme.getColor(Theme.key_rowTextBlack))
        name.typeface = Theme.font_2
        name.maxLines = 2
        name.ellipsize = TextUtils.TruncateAt.END
        row.addView(name, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val check = ImageView(context)
        check.setImageResource(R.drawable.ic_done)
        // The check mark's tint is set once here, since it does not depend on the item.
        check.setColorFilter(Theme.getColor(Theme.key_primaryColor))
        row.addView(check, ViewUtils.linearParams(22, 22))
        return MenuHolder(row, icon, name, check)
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        val res = item.resImg
        // Rows without an image hide the icon with GONE, so the name starts at the padding.
        // Holders are recycled, so both branches set the icon's visibility.
        if (res != null) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(res)
            if (tintIcons) holder.icon.setColorFilter(Theme.getColor(Theme.key_rowTextBlack))
            else holder.icon.clearColorFilter()
        } else {
            holder.icon.visibility = View.GONE
        }
        // The mark needs a checkable item and a non-null selected value equal to the item's data;
        // items with null data never show it.
        holder.check.visibility =
            if (item.check && selected != null && selected == item.data) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // The position is read at click time because the item may have moved since binding.
            // NO_POSITION means the row is being removed, and the tap is dropped.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            listener?.onItemClick(pos)
            // Both listener methods are called for each tap; the text one falls back to the name
            // when data is null.
            listener?.onItemClick(pos, items[pos].data ?: items[pos].name)
        }
    }

    override fun getItemCount(): Int = items.size

    class MenuHolder(view: View, val icon: ImageView, val name: TextView, val check: ImageView) :
        RecyclerView.ViewHolder(view)
}
