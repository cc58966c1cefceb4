/*
 * Defines the chat module's error codes as shared ErrorCode values. Each value pairs a number in
 * the 300000 range with a message.
 */
package nexus.chat.methods

import nexus.core.util.ErrorCode

/**
 * The numbers do not follow declaration order, so check every entry before picking a new one; the
 * highest in use is 300027.
 */
object ChatErrors {
    val chatChannelNotFound = ErrorCode(300000, "Channel not found")
    val chatChannelRecipientNotFound = ErrorCode(300001, "Recipient not found in channel")
    val chatChannelIsPrivate = ErrorCode(300002, "This channel is private you can't join.")
    val chatChannelRecipientAlreadyInChannel = ErrorCode(300003, "This recipient already in channel")
    val chatChannelAccountBlackListed = ErrorCode(300004, "Account is blacklisted")
    val chatChannelPrivacyCanNotBeChanged = ErrorCode(300005, "Channel privacy can not be changed")
    val chatChannelShouldBePrivate = ErrorCode(300006, "This channel should be just private")
    /**
     * 300020 and 300021 are declared here, between 300006 and 300007.
     */
    val chatChannelDidNotFindMessage = ErrorCode(300020, "Could not find a message in this channel")
    val chatChannelRoleNotFound = ErrorCode(300021, "Channel role not found")
    val chatChannelNoPermissionToSendMessage = ErrorCode(300007, "You do not have permission to send message in this channel")
    /**
     * Entries 300008 through 300016 carry the same message text, so only the numeric code tells
     * them apart.
     */
    val chatChannelNoPermissionToSendMessageReaction = ErrorCode(300008, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToSendMessageMedia = ErrorCode(300009, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToSendMessageStickerOrGif = ErrorCode(300010, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToPinMessage = ErrorCode(300011, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToDeleteMessage = ErrorCode(300012, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToSendPayment = ErrorCode(300013, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToSendSMS = ErrorCode(300014, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToAddRecipients = ErrorCode(300015, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToRemoveRecipients = ErrorCode(300016, "Do not have permission to add new recipients in this channel")
    val chatChannelNoPermissionToUpdateChannel = ErrorCode(300017, "Do not have permission to update channel")
    val chatChannelNoPermissionToUpdateBlacklist = ErrorCode(300018, "Do not have permission to update blacklist for this channel")
    val chatChannelNoPermissionToUpdatePinnedMessage = ErrorCode(300019, "Do not have permission to update pinned message for this channel")
    /**
     * 300022 is the generic code for incorrect parameters, not one specific to a single channel
     * action.
     */
    val chatChannelParametersError = ErrorCode(300022, "Incorrect parameters passed")
    val chatChannelNoPermissionToEditMessage = ErrorCode(300023, "Do not have permission to edit message")
    val chatUserPrivacyError = ErrorCode(300024, "User privacy disabled for this action")
    val chatMessageEditError = ErrorCode(300025, "Message edit result error")
    val chatMessageNotFound = ErrorCode(300026, "Message not found")
    /**
     * This is the last declared entry and also the highest number.
     */
    val chatChannelCreateError = ErrorCode(300027, "Channel create error")

}
