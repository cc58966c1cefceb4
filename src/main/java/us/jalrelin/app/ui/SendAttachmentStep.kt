package us.jalrelin.app.ui

import nexus.chatui.messagelist.MessageListFragment

/**
 * Holds the activity and attachment so that run() needs no arguments.
 */
internal class SendAttachmentStep(private val activity: MainActivity, private val attachment: String) {

    /**
     * Opens the message list for the given attachment.
     */
    fun run() {
        activity.showFragment(MessageListFragment.getInstance(activity, attachment))
    }

}
