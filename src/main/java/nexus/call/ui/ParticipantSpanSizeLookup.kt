/*
 * Sets grid span sizes from the size of topList: with three members position 2 spans 2 and others
 * 1; with four all span 1; otherwise 2.
 */
package nexus.call.ui

import androidx.recyclerview.widget.GridLayoutManager
import nexus.call.helpers.CallMemberObject

class ParticipantSpanSizeLookup internal constructor(val topList: List<CallMemberObject>) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        // Any exception while choosing falls back to a span of 2.
        return try {
            when (topList.size) {
                3 -> if (position == 2) 2 else 1
                4 -> 1
                else -> 2
            }
        } catch (e: Exception) {
            2
        }
    }
}
