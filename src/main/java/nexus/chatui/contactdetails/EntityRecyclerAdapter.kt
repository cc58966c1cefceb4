/*
 * Shows a contact's phone numbers as rows, from a mixed list holding ContactEntityObject and
 * PhoneInfo items. Each bind pulls a number, a type code and a raw value out of whichever type the
 * item is. It shows the number with a localized type label and highlights the row whose raw value
 * equals the selected number. setSelectedNumber and updateEntities replace shared state and redraw
 * every row, while clicks and long clicks go to the listener with the bound item and position.
 */
package nexus.chatui.contactdetails

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.adapters.interfaces.OnItemClickListener
import nexus.chatui.widgets.rows.RowNumberItem
import nexus.contact.models.ContactEntityObject
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicProfile.PhoneInfo

class EntityRecyclerAdapter(
    private val activity: Activity,
    private var entities: List<Any>,
    var onItemClickListener: OnItemClickListener<Any>
) : RecyclerView.Adapter<EntityRecyclerAdapter.ViewHolder>() {

    /**
     * Compared against each row's raw value (ContactEntityObject.value or PhoneInfo.number); while
     * null, no row is highlighted.
     */
    private var selectedNumber: String? = null

    inner class ViewHolder(val view: RowNumberItem) : RecyclerView.ViewHolder(view) {
        fun bind(item: Any, position: Int) {
            // Items of any other type keep these empty values, so they show no number, get the
            // mobile label and never match the selection.
            var number = ""
            var typeVal = ""
            var eVal = ""
            if (item is ContactEntityObject) {
                number = item.formatted
                typeVal = item.eLabel
                eVal = item.value
            } else if (item is PhoneInfo) {
                number = item.number.e164Number()
                typeVal = item.type ?: ""
                eVal = item.number
            }
            view.numberTv.text = number.toDisplayNumber()

            // Any type code not listed here, including an empty one, falls back to the mobile
            // label; for example, a PhoneInfo with a null type shows the mobile string in lower
            // case.
            val type = when (typeVal) {
                "SECONDARY" -> activity.getString(R.string.secondary)
                "NGN" -> activity.getString(R.string.ngn)
                "MAIN" -> activity.getString(R.string.main)
                else -> activity.getString(R.string.mobile)
            }.lowercase()

            view.typeTv.text = type

            // Reset first because holders are reused, so a row that was highlighted before loses
            // the shape when it now shows another number.
            view.setBackgroundColor(Color.TRANSPARENT)
            if (selectedNumber != null) {
                if (eVal == selectedNumber) view.setBackground(
                    when {
                        itemCount == 1 -> ViewUtils.getRect(Theme.addTrans(Color.GRAY, 60), Theme.dp(10f))
                        position == 0 -> ViewUtils.getRect(
                            Theme.addTrans(Color.GRAY, 60), Theme.dp(10f),
                            Theme.dp(10f), 0, 0
                        )

                        position == itemCount - 1 -> ViewUtils.getRect(
                            Theme.addTrans(Color.GRAY, 60), 0, 0,
                            Theme.dp(10f),
                            Theme.dp(10f)
                        )

                        else -> ViewUtils.getRect(Theme.addTrans(Color.GRAY, 60), 0)
                    }
                )
                else view.setBackgroundColor(Color.TRANSPARENT)
            }

            view.contentLyt.setOnClickListener {
                // Passes the unformatted number picked above, not the display text.
                onItemClickListener.onItemClick(item, position, number)
            }

            view.contentLyt.setOnLongClickListener {
                onItemClickListener.onItemLongClick(item, position)
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(RowNumberItem(activity))
    }

    fun updateEntities(entities: List<Any>) {
        this.entities = entities
        notifyDataSetChanged()
    }

    /**
     * Redraws only when the value actually changes; this method cannot clear the selection back to
     * null.
     */
    fun setSelectedNumber(selectedNumber: String) {
        if (this.selectedNumber != selectedNumber) {
            this.selectedNumber = selectedNumber
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(entities[position], position)
    }

    override fun getItemCount(): Int {
        return entities.size
    }
}
