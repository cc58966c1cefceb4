/*
 * Shows the active-call banner only when the call lookup succeeded and the call state is active,
 * and hides it in every other case.
 */
package nexus.chatui.messagelist

import android.view.View
import nexus.appui.utils.Resource
import nexus.core.methods.publicmethods.PublicChannel

internal class MessageListFragmentStartCheckCall(private val fragment: MessageListFragment) : Function1<Resource<PublicChannel.ActiveCall>, Unit> {
    override fun invoke(result: Resource<PublicChannel.ActiveCall>) {
        if (result.status == Resource.Status.SUCCESS && result.data?.state == PublicChannel.CallState.active) {
            // A null channel or null permission list counts as no permission.
            val hasPermission = fragment.channel?.permissions?.contains(10) ?: false
            // The non-null assertion holds because the state check above already required data to
            // be non-null.
            fragment.activeCallView.setData(result.data!!, hasPermission)
            fragment.activeCallLyt.visibility = View.VISIBLE
        } else fragment.activeCallLyt.visibility = View.GONE
    }
}
