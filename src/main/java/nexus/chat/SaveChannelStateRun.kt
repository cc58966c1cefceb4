/*
 * Runs SaveChannelStateTransaction on the receiver's core database only when there is a draft or a
 * last visible message id to store; with both null the call does nothing, so unread is not cleared
 * either.
 */
package nexus.chat

internal fun ChannelController.saveChannelStateRun(
    draft: String?,
    lastVisibleMessageId: Long?,
    controller: ChannelController,
    localChannelId: String
) {
    if (draft != null || lastVisibleMessageId != null) {
        core.database.run(
            SaveChannelStateTransaction(
                localChannelId,
                lastVisibleMessageId,
                draft,
                controller
            )
        )
    }
}
