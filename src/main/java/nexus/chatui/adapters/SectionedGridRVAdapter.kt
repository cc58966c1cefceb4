/*
 * Sits between a RecyclerView and a base adapter. It answers title rows itself and passes every
 * other call on after mapping the position. setSections must run first, because it stores where
 * each title lands in the combined list. isSection and basePosition then read those stored
 * positions for every count, type, bind and span query.
 */
package nexus.chatui.adapters

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nexus.appui.Theme

/**
 * Wraps baseAdapter and puts a full-width title row before each section. A Section names the base
 * position where it starts; its row is inserted there, so later base rows shift down by one per
 * section before them.
 */
class SectionedGridRVAdapter(
    context: Context?,
    recyclerView: RecyclerView,
    private val baseAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * firstPosition counts base rows. sectionedPosition is the title's place in the combined list
     * and stays 0 until setSections runs.
     */
    class Section(val firstPosition: Int, val title: CharSequence) {
        internal var sectionedPosition = 0
    }

    private var sections = listOf<Section>()

    init {
        baseAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only onChanged is relayed, and it refreshes the whole combined list.
            override fun onChanged() = notifyDataSetChanged()
        })
        // Title rows take the whole width, whatever the span count is at the time.
        (recyclerView.layoutManager as? GridLayoutManager)?.let { manager ->
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = if (isSection(position)) manager.spanCount else 1
            }
        }
    }

    fun setSections(sections: Array<Section>) {
        // Sorting comes first because index i must equal the number of titles placed before this
        // one.
        this.sections = sections.sortedBy { it.firstPosition }
        // Sections starting at base rows 0 and 3 land at 0 and 4, since the first title pushes the
        // second down by one.
        this.sections.forEachIndexed { i, section -> section.sectionedPosition = section.firstPosition + i }
        notifyDataSetChanged()
    }

    private fun isSection(position: Int) = sections.any { it.sectionedPosition == position }

    /**
     * Subtracts the titles at or above position: with titles at 0 and 4, position 5 maps to base
     * row 3.
     */
    private fun basePosition(position: Int) = position - sections.count { it.sectionedPosition <= position }

    override fun getItemCount(): Int = (baseAdapter?.itemCount ?: 0) + sections.size

    /**
     * Base view types are raised by one so none equals the title type 0; onCreateViewHolder lowers
     * them again.
     */
    override fun getItemViewType(position: Int): Int =
        if (isSection(position)) SECTION_TYPE else baseAdapter!!.getItemViewType(basePosition(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != SECTION_TYPE) return baseAdapter!!.onCreateViewHolder(parent, viewType - 1)
        val title = TextView(parent.context)
        title.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        title.setPadding(Theme.dp(16f), Theme.dp(10f), Theme.dp(16f), Theme.dp(6f))
        title.typeface = Theme.font_2
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        title.setTextColor(Theme.getColor("key_greyColor"))
        return SectionViewHolder(title)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) holder.title.text = sections.first { it.sectionedPosition == position }.title
        else baseAdapter!!.onBindViewHolder(holder, basePosition(position))
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // baseAdapter never created the title holders, so only its own holders go back to it.
        if (holder !is SectionViewHolder) baseAdapter?.onViewRecycled(holder)
    }

    private class SectionViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    companion object {
        private const val SECTION_TYPE = 0
    }
}
