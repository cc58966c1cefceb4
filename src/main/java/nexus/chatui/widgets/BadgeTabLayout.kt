package nexus.chatui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import com.google.android.material.tabs.TabLayout
import nexus.chatui.widgets.rows.RowBadgeTab

/**
 * TabLayout whose tabs show a RowBadgeTab: the page title with room for a counter badge.
 */
class BadgeTabLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : TabLayout(context, attrs, defStyleAttr) {

    /**
     * Call after setupWithViewPager, once the tabs exist; each tab gets the adapter's page title.
     */
    fun setupBages(adapter: PagerAdapter) {
        for (i in 0 until tabCount) {
            val tab = getTabAt(i) ?: continue
            val row = RowBadgeTab(context)
            row.tabTitle.text = adapter.getPageTitle(i)
            tab.customView = row
        }
    }
}
