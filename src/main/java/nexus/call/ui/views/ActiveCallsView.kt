package nexus.call.ui.views

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.call.NexusCall
import nexus.call.R
import nexus.call.helpers.CallState
import nexus.call.ui.CallActivity
import nexus.core.NCPCore
import nexus.core.extentions.toDisplayNumber

/**
 * Lists the calls that have not ended, one row each; a row opens its call's screen. With one call
 * or none there is nothing to switch to, and the view is hidden.
 */
class ActiveCallsView(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        visibility = GONE
    }

    fun showActiveCalls(calls: List<NexusCall>) {
        removeAllViews()
        val active = calls.filter { it.state != CallState.ended }
        visibility = if (active.size > 1) VISIBLE else GONE
        if (active.size <= 1) return
        active.forEach { call ->
            TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTextColor(Theme.getColor("key_rowTextBlack"))
                typeface = Theme.font_2
                gravity = Gravity.CENTER
                val padding = Theme.dp(6f)
                setPadding(padding, padding, padding, padding)
                setBackgroundResource(ViewUtils.selectableResId(context))
                text = "${callName(call)} · ${context.getString(stateText(call.state))}"
                setOnClickListener { CallActivity.getInstance(context, call.id) }
                addView(this, ViewUtils.linearMatchWrap())
            }
        }
    }

    private fun callName(call: NexusCall): String {
        if (call.type.isConference) return call.type.name ?: context.getString(R.string.conference_call)
        val other = call.participants.firstOrNull {
            it.account?.accountId != NCPCore.getInstance().currentAccount?.accountId
        }
        return other?.account?.displayName ?: other?.number?.toDisplayNumber() ?: call.type.name
            ?: context.getString(R.string.user)
    }

    private fun stateText(state: CallState) = when (state) {
        CallState.initiated, CallState.ringing -> R.string.ringing
        CallState.connecting -> R.string.connecting
        CallState.active -> R.string.connected
        CallState.hold -> R.string.holding
        CallState.ended -> R.string.ended
    }
}
