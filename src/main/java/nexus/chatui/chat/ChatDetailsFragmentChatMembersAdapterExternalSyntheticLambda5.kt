/*
 * Long-click listener for a member row in ChatDetailsFragment.ChatMembersAdapter.
 */
package nexus.chatui.chat

import android.view.View
import kotlin.jvm.internal.Ref
import nexus.chat.models.ChannelMemberObject

class ChatDetailsFragmentChatMembersAdapterExternalSyntheticLambda5(
    val text: String,
    val adapter: ChatDetailsFragment.ChatMembersAdapter,
    val fragment: ChatDetailsFragment,
    val ref: Ref.ObjectRef<*>,
    val member: ChannelMemberObject
) : View.OnLongClickListener {
    /**
     * Forwards every captured value and the clicked view to ChatMembersAdapter.handleLongClick,
     * whose Boolean becomes the long-click result.
     */
    override fun onLongClick(view: View): Boolean =
        ChatDetailsFragment.ChatMembersAdapter.handleLongClick(text, adapter, fragment, ref, member, view)
}
