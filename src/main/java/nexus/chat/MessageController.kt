/*
 * Turns user actions into local messages and keeps the local store in step with the server. Each
 * add method first runs a database action that writes an UNSENT row and hands the channel back
 * through a Ref, then send pushes queued messages out or creates a local-only DM first. Server
 * messages, whether pushed, fetched in pages or loaded one by one, all pass through saveMessages,
 * which also raises delivered status and reports it back. Attachments move through
 * autoDownloadMedia, whose task updates end in updateMessageAttach and can trigger another send.
 * Every server call goes through sendRequest, which registers a socket request with a 30 s timer
 * before anything is written to the socket.
 */
package nexus.chat

import android.content.Context
import android.net.ConnectivityManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.lang.reflect.Type
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.chat.extentions.findRange
import nexus.chat.extentions.getMessageText
import nexus.chat.methods.TenorMedia
import nexus.chat.methods.message.BundleMessageStruct
import nexus.chat.methods.message.ClearMessages
import nexus.chat.methods.message.EditMessage
import nexus.chat.methods.message.GetMessage
import nexus.chat.methods.message.GetMessageReactions
import nexus.chat.methods.message.GetMessageStatus
import nexus.chat.methods.message.MessageDelete
import nexus.chat.methods.message.MessageToSms
import nexus.chat.methods.message.ReactionMessage
import nexus.chat.models.ChannelObject
import nexus.chat.models.GifObject
import nexus.chat.models.MessageObject
import nexus.chat.models.ReactionStruct
import nexus.core.NCPCore
import nexus.core.controllers.FileTask
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.controllers.file
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointNotification
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.core.util.FieldKey
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString

/**
 * Messages of the chat kit: the outgoing queue, the local store and the message requests. Like
 * ChannelController it registers itself in core storage during construction.
 */
class MessageController(core: NCPCore) : AnyController(core) {

    /**
     * Local ids of the messages in flight, mapped to their channel id; an entry is nulled once the
     * bundle carrying it has been answered.
     */
    val messageQueue: MutableMap<String, String?> = Collections.synchronizedMap(hashMapOf())

    /**
     * Subscriptions the controller keeps itself, such as the account lookups behind reaction lists.
     */
    val bag = CompositeDisposable()

    /**
     * The registration comes before the subscriptions below, so the controller can be looked up in
     * core storage as soon as pushes start to arrive.
     */
    init {
        core.storage.set("MessageController", this)

        // Messages another client sends or edits are pushed one at a time, under the method names
        // of their requests, and stored like fetched ones; a reaction push refreshes the reaction
        // counts of its message.
        for (method in arrayOf("message.new", "message.edit")) {
            // Each pass builds its own notification object with one method name, and both names
            // lead to messagePushed, so an edit is stored the same way as a new message.
            core.network.subscribe(EndpointNotification<PublicMessage>().apply { this.method = method }) { messagePushed(it) }
        }
        // Only the id and channel id of the push are used; the id is parsed to Long, and the
        // reaction counts are fetched inside a coroutine launched in the chat kit scope.
        core.network.subscribe(EndpointNotification<ReactionMessage.Params>().apply { method = "message.reaction" }) {
            getChatKit(core).scope.launch { requestMessageReactions(it.id.toLong(), it.channelId) }
        }
    }

    /**
     * Nothing is done on an account switch; messageQueue and bag keep what they hold.
     */
    override fun switchAccount(account: Account) {
    }

    /**
     * A socket state change needs no work here, because sendRequest reads network.currentState
     * itself on every call.
     */
    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    /**
     * No resync work is done here.
     */
    override fun reSync() {
    }

    // region Subscribers
    private fun messagePushed(message: PublicMessage) = core.database.run {
        // A push for a channel that isn't stored locally is not saved at all; the channel is
        // requested instead, and the message is expected to arrive with it.
        ChannelObject.findByChannelId(this, message.channelId)?.let { channel ->
            val (saved, messages) = saveMessages(this, channel, arrayOf(message), true)
            // The lastMessageId, lastMessage and updatedAt values that saveMessages set on the
            // channel object are written here.
            saved.update(this)
            getChatKit(core).channelUpdates.accept(NotifyObject(NotifyType.Update, saved))
            // Every Create, Update or Delete notice that saveMessages produced is forwarded one by
            // one to the message stream.
            messages.forEach(getChatKit(core).messageUpdates::accept)
            // The unread total is recounted before the notification push, so both use the same
            // stored state.
            calculateUnreadMessages()
            pushUnreadMessages()
        } ?: getChatKit(core).channel.requestGetChannel(message.channelId)
    }
    // endregion

    // region Add messages
    /**
     * Each add writes an UNSENT message into the local channel, then sends it: a channel not created
     * on the server yet is created first, and its messages go out once it has an id.
     */
    private fun send(channel: ChannelObject?) {
        // A null channel means the adder found no channel for the given local id, so nothing is
        // sent.
        channel ?: return
        // A channel without a server id exists only on this device; after it is created, its
        // queued messages can go out with it.
        if (channel.channelId == null) getChatKit(core).channel.createUncreatedDMs() else sendOfflineMessages()
    }

    fun addTextMessage(
        localChannelIds: Array<String>,
        text: String,
        entities: ArrayList<PublicMessage.Entity>? = null,
        sms: PublicMessage.MessageMedia.MediaSMS? = null,
        linkPreview: MessageObject.LinkPreview? = null,
        replyMessageId: Long? = null
    ) {
        // With no signed-in account nothing is written and nothing is sent.
        val account = core.currentAccount ?: return
        // The action can put the channel it wrote to into this Ref; if it leaves it null, send
        // returns without doing anything.
        val channel = Ref.ObjectRef<ChannelObject?>()
        core.database.run(AddTextMessageAction(localChannelIds, channel, account, text, entities, sms, linkPreview, replyMessageId, this))
        send(channel.element)
    }

    fun addImageMessage(
        localChannelId: String,
        localUrl: String,
        localThumbUrl: String?,
        image: PublicMessage.MessageMedia.MediaImage,
        text: String? = null,
        entities: ArrayList<PublicMessage.Entity>? = null,
        replyMessageId: Long? = null
    ) {
        // The same pattern as the text message: the adder writes the row, and send then reads the
        // channel left in the Ref.
        val account = core.currentAccount ?: return
        val channel = Ref.ObjectRef<ChannelObject>()
        // Both the local file url and the thumbnail url go to the adder, which decides what is
        // stored for them.
        core.database.run(ImageMessageAdder(localChannelId, channel, account, text, image, localUrl, localThumbUrl, entities, replyMessageId, this))
        send(channel.element)
    }

    /**
     * A video goes the way of a file; its media is kept as video.
     */
    fun addVideoMessage(
        localChannelId: String,
        localUrl: String,
        localThumbUrl: String?,
        video: PublicMessage.MessageMedia.MediaVideo,
        text: String? = null,
        entities: ArrayList<PublicMessage.Entity>? = null,
        replyMessageId: Long? = null
    ) = addMediaMessage(localChannelId, PublicMessage.MessageType.VIDEO, PublicMessage.MessageMedia(video = video), video.fileId, localUrl, localThumbUrl, text, entities, replyMessageId)

    fun addFileMessage(
        localChannelId: String,
        localUrl: String,
        localThumbUrl: String?,
        file: PublicMessage.MessageMedia.MediaFile,
        text: String? = null,
        entities: ArrayList<PublicMessage.Entity>? = null,
        replyMessageId: Long? = null
    ) {
        // With no account the method returns before any database work, so no upload starts either.
        val account = core.currentAccount ?: return
        val channel = Ref.ObjectRef<ChannelObject>()
        core.database.run(FileMessageAdder(localChannelId, channel, account, text, file, localUrl, localThumbUrl, entities, replyMessageId, this))
        // A file not uploaded yet goes up first; the adder leaves that to this controller.
        if (file.fileId.isEmpty()) channel.element?.let { autoDownloadUnsent(it.id) }
        send(channel.element)
    }

    fun addVoiceMessage(
        localChannelId: String,
        localUrl: String,
        voice: PublicMessage.MessageMedia.MediaVoice,
        replyMessageId: Long? = null
    ) = addMediaMessage(localChannelId, PublicMessage.MessageType.VOICE, PublicMessage.MessageMedia(voice = voice), voice.fileId, localUrl, null, null, null, replyMessageId)

    /**
     * A contact has no file, so no upload or download step follows the adder.
     */
    fun addContactMessage(
        localChannelId: String,
        contact: PublicMessage.MessageMedia.MediaContact,
        replyMessageId: Long? = null
    ) {
        val account = core.currentAccount ?: return
        val channel = Ref.ObjectRef<ChannelObject>()
        core.database.run(ContactMessageAdder(localChannelId, channel, account, contact, replyMessageId, this))
        send(channel.element)
    }

    fun addLocationMessage(
        localChannelId: String,
        latitude: Double,
        longitude: Double,
        label: String?,
        entities: ArrayList<PublicMessage.Entity>? = null,
        replyMessageId: Long? = null
    ) {
        // A null label is stored as an empty string. Longitude is passed before latitude,
        // following the action's own parameter order.
        val account = core.currentAccount ?: return
        val channel = Ref.ObjectRef<ChannelObject?>()
        core.database.run(AddLocationMessageAction(localChannelId, channel, account, longitude, latitude, label ?: "", entities, replyMessageId, this))
        send(channel.element)
    }

    fun addPaymentMessage(
        toAccount: String,
        note: String,
        wallet: PublicMessage.MessageMedia.MediaWallet,
        updatedAt: Double? = null,
        replyMessageId: Long? = null
    ) {
        // toAccount names the receiving account, not a local channel; the action finds the channel
        // and hands it back through the Ref.
        val account = core.currentAccount ?: return
        val channel = Ref.ObjectRef<ChannelObject?>()
        core.database.run(AddPaymentMessageAction(toAccount, channel, note, account, updatedAt, wallet, replyMessageId, this))
        send(channel.element)
    }

    /**
     * A gif already uploaded (gif with a file id), or one from the gif search (gifObject), which
     * is sent by its external urls.
     */
    fun addGifMessage(
        localChannelId: String,
        localUrl: String? = null,
        localThumbUrl: String? = null,
        gif: PublicMessage.MessageMedia.MediaGif? = null,
        gifObject: GifObject? = null,
        text: String? = null,
        entities: ArrayList<PublicMessage.Entity>? = null,
        replyMessageId: Long? = null
    ) {
        // Either gif or gifObject is expected; both are passed as given and the adder picks the
        // path.
        val account = core.currentAccount ?: return
        val channel = Ref.ObjectRef<ChannelObject>()
        core.database.run(GifMessageAdder(localChannelId, channel, account, text, entities, replyMessageId, localUrl, localThumbUrl, gif, gifObject, this))
        send(channel.element)
    }

    /**
     * The Tenor path differs from the others: it needs no current account here, and only the
     * database action is run.
     */
    fun addGifMessage(localChannelId: String, gif: TenorMedia, text: String, entities: ArrayList<PublicMessage.Entity>? = null, replyMessageId: Long? = null) {
        core.database.run(AddTenorGifMessageAction(gif, this, localChannelId, text, entities, replyMessageId))
    }

    private fun addMediaMessage(
        localChannelId: String,
        type: Int,
        media: PublicMessage.MessageMedia,
        fileId: String?,
        localUrl: String,
        localThumbUrl: String?,
        text: String?,
        entities: ArrayList<PublicMessage.Entity>?,
        replyMessageId: Long?
    ) {
        // Shared by video and voice. The row is built inside the database run, and the message and
        // channel are carried out through local vars for the steps after it.
        val account = core.currentAccount ?: return
        var message: MessageObject? = null
        var channelObject: ChannelObject? = null
        core.database.run {
            // An unknown localChannelId leaves message and channelObject null, so the download
            // step and send both do nothing.
            ChannelObject.findBy(this, localChannelId)?.let { channel ->
                channelObject = channel
                // The id comes from the channel before the message exists, and the channel's last
                // message pointers below are moved to it.
                val messageId = channel.generateNewMessageId()
                // The random UUID is the local id; it is what messageQueue, deleteLocalMessage and
                // the attach updates use as the key.
                message = MessageObject(UUID.randomUUID().toString()).apply {
                    this.messageId = messageId
                    channelId = channel.channelId
                    this.localChannelId = localChannelId
                    ownerId = account.accountId
                    createdAt = System.currentTimeMillis()
                    this.type = type
                    body = text
                    mediaObject = media
                    // Only the file name is stored, not the full path, for both the file and the
                    // thumbnail.
                    localFileId = File(localUrl).name
                    localThumbId = localThumbUrl?.let { File(it).name }
                    status = PublicMessage.MessageStatus.UNSENT
                    // Without a file id the file is uploaded first.
                    attachStatus = if (fileId.isNullOrEmpty()) MessageObject.AttachStatus.NONE else MessageObject.AttachStatus.SUCCESS
                    this.entities = entities?.toTypedArray()
                    // The reply is looked up by local channel id and message id; when it isn't
                    // found, replyMessage stays unset and the reply id is dropped.
                    replyMessageId?.let { MessageObject.findByLocalChannelId(this@run, localChannelId, it) }?.let {
                        // A stored reply without a server channel id gets an empty channel id in
                        // the embedded message.
                        replyMessage = PublicMessage(replyMessageId.toString(), it.channelId ?: "", null, it.ownerId, it.type, it.body,
                            media = it.mediaObject, createdAt = it.createdAt.toDouble())
                    }
                }
                channel.updatedAt = System.currentTimeMillis()
                // Example: lastMessageId 40, afterGetMessageId 40, new id 41 moves both to 41;
                // with afterGetMessageId 35 only lastMessageId becomes 41. A smaller new id moves
                // neither.
                if ((channel.lastMessageId ?: 0L) < messageId) {
                    if (channel.afterGetMessageId != null && channel.lastMessageId == channel.afterGetMessageId) channel.afterGetMessageId = messageId
                    channel.lastMessageId = messageId
                }
                // message was assigned a few lines above in this block, so the non-null assertion
                // holds here.
                message!!.insert(this)
                channel.update(this)
                // The Create notice goes out before any upload or send starts, so the message can
                // be shown as UNSENT first.
                getChatKit(core).messageUpdates.accept(NotifyObject(NotifyType.Create, message!!))
            }
        }
        // Only a message whose file has no server id is passed on, and checkLink is false, so this
        // call only uploads the local file.
        message?.takeIf { fileId.isNullOrEmpty() }?.let { autoDownloadMedia(it, false) }
        // send runs even when the channel wasn't found, and then returns at once on the null.
        send(channelObject)
    }

    /**
     * Only one message of the channel is looked at, the one findAll returns with a limit of 1 and
     * false. autoDownloadMedia uploads it when it is unsent and has a local file.
     */
    private fun autoDownloadUnsent(localChannelId: String) = core.database.run {
        MessageObject.findAll(this, localChannelId, 1, false).firstOrNull()?.let { autoDownloadMedia(it, false) }
    }
    // endregion

    // region Send
    fun sendOfflineMessages() {
        val account = core.currentAccount ?: return
        // With no account no queued message is looked at.
        core.database.run(SendOfflineMessagesAction(account, this))
    }

    /**
     * One message.bundle request per channel.
     */
    fun sendMessageBundle(bundleMessage: HashMap<String, ArrayList<BundleMessageStruct.SendMessage>>) {
        // Keys are server channel ids, so a map with three channels produces three separate
        // requests, each with its own timer.
        for (bundle in bundleMessage.entries) {
            val request = BundleMessageStruct(BundleMessageStruct.Params(bundle.key, bundle.value.toTypedArray()))
            // The last lambda runs only on an encode or send error; reply, HTTP and timeout
            // outcomes go to the three objects passed before it.
            sendRequest(request, BundleMessageRequestType().type, SendMessageBundleRequestType().type,
                { SendMessageBundleCallback(core.network, request, bundle, this) },
                { SendMessageBundleTimeout(request, it, core.network, bundle, this) },
                SendMessageBundleResponseHandler(request, core.network, bundle, this)
            ) {
                // Each message of the failed bundle is nulled in messageQueue rather than removed,
                // in the same way as an answered bundle.
                bundle.value.forEach { messageQueue[it.localId] = null }
                core.database.run(SendMessageBundleErrorAction(bundle, this))
            }
        }
    }

    fun forwardMessage(channelId: String, localMessageId: String) {
        core.database.run(ForwardMessageAction(localMessageId, channelId, this))
    }

    fun resendMessage(localMessageId: String) {
        core.database.run(ResendMessageAction(localMessageId, this))
    }

    /**
     * Tells the server how far this account has received or read the channel.
     */
    internal fun sendMessageStatus(channelId: String, messageId: Long, status: PublicMessage.MessageStatus) {
        // Only the field that matches the status is filled: DELIVERED sets lastDelivered, SEEN
        // sets lastSeen, and any other status sends neither. The subscription is kept in bag.
        bag.add(getChatKit(core).channel.requestChannelUpdate(channelId,
            lastDelivered = messageId.toString().takeIf { status == PublicMessage.MessageStatus.DELIVERED },
            lastSeen = messageId.toString().takeIf { status == PublicMessage.MessageStatus.SEEN })
            .subscribe(SendMessageStatusSuccessConsumer(status, this), SendMessageStatusErrorConsumer))
    }

    /**
     * Marks the channel's messages up to messageId as seen here and tells the server.
     */
    fun localMessageSeen(channelId: String, messageId: Long) {
        // Without an account neither the local update nor the server report happens.
        val me = core.currentAccount?.accountId ?: return
        core.database.run {
            ChannelObject.findByChannelId(this, channelId)?.let { channel ->
                updateMessagesStatus(this, channelId, me, me, messageId, PublicMessage.MessageStatus.SEEN)
                // The read pointer only moves forward; seeing an older message never lowers it.
                if ((channel.myLastReadMessageId ?: 0L) < messageId) channel.myLastReadMessageId = messageId
                // Example: lastMessageId 50; seeing 48 keeps the unread count, while seeing 50 or
                // a later id sets it to 0.
                if (messageId >= (channel.lastMessageId ?: 0L)) channel.unReadCount = 0
                channel.update(this)
                getChatKit(core).channelUpdates.accept(NotifyObject(NotifyType.Update, channel))
            }
        }
        // The server is told even when the channel isn't stored locally, since this line sits
        // outside the database block.
        sendMessageStatus(channelId, messageId, PublicMessage.MessageStatus.SEEN)
        calculateUnreadMessages()
    }
    // endregion

    // region Local
    suspend fun getLocalMessage(channelId: String, messageId: Long): MessageObject? =
        core.database.runInTransaction { MessageObject.findByChannelId(this, channelId, messageId) }

    /**
     * Stored messages older than fromMessageId; with echedRemote only those of the range already
     * fetched from the server (down to beforeMessageId), since older ones may have gaps.
     */
    suspend fun getMessageBefore(channelId: String, fromMessageId: Long, beforeMessageId: Long?, loadSize: Int, ascending: Boolean, echedRemote: Boolean): List<MessageObject> =
        core.database.runInTransaction {
            // With echedRemote false the bound is null, so findRange is not limited to the fetched
            // range. The true argument picks the older direction.
            MessageObject.findRange(this, channelId, fromMessageId, beforeMessageId.takeIf { echedRemote }, true, loadSize, ascending)
        }

    suspend fun getMessageAfter(channelId: String, fromMessageId: Long, afterMessageId: Long?, loadSize: Int, ascending: Boolean, echedRemote: Boolean): List<MessageObject> =
        core.database.runInTransaction {
            // Mirror of getMessageBefore: false picks the newer direction, bounded by
            // afterMessageId only when echedRemote is true.
            MessageObject.findRange(this, channelId, fromMessageId, afterMessageId.takeIf { echedRemote }, false, loadSize, ascending)
        }

    /**
     * Nothing runs until something subscribes; the query then runs on the io scheduler with the
     * emitter, and the result is delivered on the main thread.
     */
    fun getChannelMedia(localChannelId: String, messageTypes: Array<Int>, limit: Int): Observable<ArrayList<MessageObject>> =
        Observable.create<ArrayList<MessageObject>> { core.database.run(ChannelMediaQuery(localChannelId, messageTypes, limit, it)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Removes a message that never left this device.
     */
    fun deleteLocalMessage(localMessageId: String) {
        // A missing row does nothing: no queue change and no notice.
        core.database.run {
            MessageObject.findBy(this, localMessageId)?.let {
                it.delete(this)
                // The entry is removed by the local id, the same key the bundle send uses.
                messageQueue.remove(it.id)
                getChatKit(core).messageUpdates.accept(NotifyObject(NotifyType.Delete, it))
            }
        }
    }

    /**
     * Stores messages of the channel as the server gave them: new ones are inserted, known ones
     * updated, and the channel's last message follows. Messages of other accounts are marked
     * delivered when receiving, and the server is told so. The channel row is left to the caller.
     */
    fun saveMessages(
        database: SQLiteDatabase,
        channelObject: ChannelObject,
        messages: Array<PublicMessage>,
        receiving: Boolean
    ): Pair<ChannelObject, List<NotifyObject<MessageObject>>> {
        // With no account me is null, so nothing counts as deleted for this account and no message
        // is treated as this account's own.
        val me = core.currentAccount?.accountId
        val saved = arrayListOf<NotifyObject<MessageObject>>()
        // Holds the highest id among new messages from others while receiving; 0 means there is
        // nothing to report.
        var delivered = 0L
        for (item in messages) {
            try {
                // A non-numeric id throws here and is caught below, so that item is skipped and
                // the loop goes on.
                val messageId = item.id.toLong()
                val existing = MessageObject.findByChannelId(database, item.channelId, messageId)
                // Deleted for this account only: the row goes away.
                if (item.deleted?.any { it.accountID == me } == true) {
                    existing?.let {
                        it.delete(database)
                        saved.add(NotifyObject(NotifyType.Delete, it))
                    }
                    continue
                }
                // A message not stored yet gets a fresh local UUID; a known one keeps its local
                // id, so references to it stay valid.
                val message = existing ?: MessageObject(UUID.randomUUID().toString())
                message.messageId = messageId
                message.channelId = item.channelId
                message.localChannelId = channelObject.id
                // Author, type and state only overwrite when present, while body, entities, media
                // and announce are replaced even with null.
                item.author?.let { message.ownerId = it }
                item.type?.let { message.type = it }
                item.state?.let { message.state = it }
                message.body = item.body
                message.entities = item.entities
                message.mediaObject = item.media
                message.announce = item.announce
                item.createdAt?.let { message.createdAt = it.toLong() }
                item.updatedAt?.let { message.updatedAt = it.toLong() }
                item.reacted?.let { message.reacted = it }
                // Only add actions count, grouped by reaction. Example: like by A, like by me,
                // heart by B gives like 2 with reacted true and heart 1 with reacted false. Remove
                // actions are left out entirely.
                item.reactions?.let { reactions ->
                    message.reactions = reactions.filter { it.action == PublicMessage.Reaction.Action.add.ordinal }
                        .groupBy { it.reaction }
                        .map { (reaction, list) -> ReactionStruct(reaction, list.any { it.accountID == me }, list.size) }
                        .toTypedArray()
                }
                // A parent stored locally is embedded at once; otherwise
                // requestReplyMessageCoroutine is called with the reply id and this message's id.
                item.replyMessageId?.let { replyId ->
                    MessageObject.findByChannelId(database, item.channelId, replyId.toLong())?.let {
                        message.replyMessage = PublicMessage(replyId, item.channelId, null, it.ownerId, it.type, it.body,
                            media = it.mediaObject, createdAt = it.createdAt.toDouble())
                    } ?: requestReplyMessageCoroutine(this, item.channelId, replyId, item.id)
                }
                if (existing == null) {
                    // Status is set only for new rows; stored ones keep theirs. Example for an own
                    // message 30: lastReadMessageId 32 gives SEEN, 28 gives DELIVERED. For
                    // another's message 38 with myLastReadMessageId 40 it is SEEN. Otherwise it is
                    // DELIVERED when receiving and NEW in fetched pages.
                    message.status = when {
                        message.ownerId == me -> if (messageId <= (channelObject.lastReadMessageId ?: 0L)) PublicMessage.MessageStatus.SEEN else PublicMessage.MessageStatus.DELIVERED
                        messageId <= (channelObject.myLastReadMessageId ?: 0L) -> PublicMessage.MessageStatus.SEEN
                        receiving -> PublicMessage.MessageStatus.DELIVERED
                        else -> PublicMessage.MessageStatus.NEW
                    }
                    // Media of a received message is downloaded when shown or by autoDownloadMedia.
                    message.attachStatus = MessageObject.AttachStatus.NONE
                }
                // Computed after every field is set, because it is built from the message's stored
                // data.
                message.fullText = MessageObject.getMessageText(database, message)
                if (existing == null) message.insert(database) else message.update(database)
                // The notice type follows whether the row existed, so a caller can tell inserts
                // from edits.
                saved.add(NotifyObject(if (existing == null) NotifyType.Create else NotifyType.Update, message))
                // Only new messages from others that came in as pushes raise the delivered id;
                // fetched pages and edits never do.
                if (existing == null && receiving && message.ownerId != me && messageId > delivered) delivered = messageId
                // The >= lets an edit of the current last message refresh lastMessage with the new
                // content. updatedAt only moves forward.
                if (messageId >= (channelObject.lastMessageId ?: 0L)) {
                    channelObject.lastMessageId = messageId
                    channelObject.lastMessage = message
                    if (channelObject.updatedAt < message.createdAt) channelObject.updatedAt = message.createdAt
                }
                // Only new messages from others are passed on, with checkLink true, so their link
                // preview is refreshed as well.
                if (existing == null && message.ownerId != me) autoDownloadMedia(message, true)
            } catch (ex: Exception) {
                // One failing item is logged and dropped without stopping the rest of the batch.
                Logger.log("saveMessages", ex)
            }
        }
        // A local-only channel reports nothing. Example: myLastDeliveredMessageId 70 and delivered
        // 72 reports 72, while delivered 65 or 0 reports nothing.
        channelObject.channelId?.takeIf { delivered > (channelObject.myLastDeliveredMessageId ?: 0L) }?.let {
            channelObject.myLastDeliveredMessageId = delivered
            sendMessageStatus(it, delivered, PublicMessage.MessageStatus.DELIVERED)
        }
        // The channel returned is the same object passed in, now changed; it is not written here.
        return Pair(channelObject, saved)
    }

    fun saveReply(channelId: String, parentMessageId: String, message: PublicMessage) {
        core.database.run(ReplyMessageUpdate(channelId, parentMessageId, message, this))
    }

    /**
     * Raises the status of the channel's messages up to messageId: with ownerId null those that
     * accountId sent, otherwise those that ownerId did not send.
     */
    fun updateMessagesStatus(db: SQLiteDatabase, channelId: String, accountId: String, ownerId: String?, messageId: Long, status: PublicMessage.MessageStatus) {
        // With ownerId null the query matches messages that accountId sent; otherwise it matches
        // messages not sent by ownerId.
        val m = MessageObject
        // Status is compared by ordinal, so it is only ever raised, never lowered, and UNSENT rows
        // are excluded. Example: updating to SEEN up to id 60 picks rows with id 60 or lower whose
        // status is below SEEN.
        val cursor = db.query("SELECT * FROM ${m.table} WHERE ${m.CHANNEL_ID} = ? AND ${m.MESSAGE_ID} <= ? AND ${m.STATUS} < ? AND ${m.STATUS} != ? " +
                "AND ${m.OWNER_ID} ${if (ownerId == null) "=" else "!="} ?",
            arrayOf(channelId, messageId, status.ordinal, PublicMessage.MessageStatus.UNSENT.ordinal, ownerId ?: accountId))
        val messages = arrayListOf<MessageObject>()
        // Every row is read and the cursor is closed before any update is written.
        while (cursor.moveToNext()) messages.add(m.unBox(db, cursor))
        cursor.close()
        messages.forEach {
            it.status = status
            it.update(db)
            getChatKit(core).messageUpdates.accept(NotifyObject(NotifyType.Update, it))
        }
    }

    fun calculateUnreadMessages() {
        // No account yet (a new user at the start): no database to count in.
        if (core.currentAccount == null) return
        core.database.run {
            // The count covers all stored channels, not only one.
            getChatKit(core).unReadMessageEvent.accept(ChannelObject.findUnreadMessagesCount(this))
        }
    }

    /**
     * Hands the delegate the channels with messages of others not read yet and newer than the last
     * notification the user dismissed; nothing is pushed unless something newer arrived since the
     * last push.
     */
    fun pushUnreadMessages() {
        val account = core.currentAccount ?: return
        core.database.run {
            // Messages at or before the time of the last dismissed notification are left out.
            val lastTs = account.getLongPref(FieldKey.lastNotifyMessageTs, 0L)
            val channels = hashMapOf<ChannelObject, ArrayList<MessageObject>>()
            // Channels with notifications turned off are never included, whatever they hold.
            ChannelObject.findUnreadChannels(this, account.accountId, lastTs).filter { it.isNotifyEnabled }.forEach { channel ->
                channels[channel] = ArrayList(MessageObject.findAll(this, channel.id, maxOf(channel.unReadCount, 1), false).filter {
                    it.ownerId != account.accountId && it.createdAt > lastTs && it.status == PublicMessage.MessageStatus.DELIVERED
                })
            }
            // An empty result gives 0, which never passes the check below, so nothing is pushed.
            val newest = channels.values.flatten().maxOfOrNull { it.createdAt } ?: 0L
            // Example: lastPushedMessageTs 1000 and newest 1200 pushes and stores 1200; a second
            // call with no newer message finds 1200 not above 1200 and pushes nothing.
            if (newest > account.getLongPref(FieldKey.lastPushedMessageTs, 0L)) {
                account.setLongPref(FieldKey.lastPushedMessageTs, newest)
                getChatKit(core).delegate?.pushUnReadChannels(channels)
            }
        }
    }

    fun saveMapThumbnail(localMessageId: String, thumbUrl: String) {
        // The map thumbnail url is stored by the action for the message with this local id.
        core.database.run(SaveMapThumbnailAction(localMessageId, thumbUrl, this))
    }

    /**
     * Records a finished transfer: a download's local file or an upload's server file id. After an
     * upload the waiting messages are sent.
     */
    fun updateMessageAttach(localMessageId: String, localDownloadedPath: String?, localDownloadedThumbPath: String?, serverUploadedFileId: String?, status: MessageObject.AttachStatus) {
        // The action sets this flag when the update should start a send; it is only read after run
        // returns.
        val sendOffline = Ref.BooleanRef()
        core.database.run(UpdateMessageAttachAction(localMessageId, localDownloadedPath, localDownloadedThumbPath, serverUploadedFileId, sendOffline, status, this))
        // An upload that finished frees the messages waiting for this file id to be sent.
        if (sendOffline.element) sendOfflineMessages()
    }

    fun updateMessageAttachStatus(localMessageId: String, status: MessageObject.AttachStatus) {
        // Used for PROCESSING and FAILED here, with no file data to record.
        core.database.run(UpdateMessageAttachStatusAction(localMessageId, status, this))
    }

    /**
     * Moves a message's file: an unsent message's local file is uploaded, a received one's server
     * file is downloaded. Without isManually a download only starts when the account's
     * auto-download settings allow that kind of media on the current network (Wi-Fi or mobile
     * data). With checkLink the link preview is updated too.
     */
    fun autoDownloadMedia(message: MessageObject, checkLink: Boolean, isManually: Boolean = false) {
        // The link check is started before the file work and does not wait for it.
        if (checkLink) updateLinkPreview(message)
        // Both urls are read before the coroutine starts, so later changes to the message object
        // do not affect this run.
        val localUrl = message.localUrl
        val serverUrl = message.serverUrl
        getChatKit(core).scope.launch {
            try {
                // An unsent message with a local file and no finished upload is uploaded. This
                // branch comes first, so a message with both urls is uploaded rather than
                // downloaded.
                if (message.isNotSent() && message.attachStatus != MessageObject.AttachStatus.SUCCESS && localUrl != null) {
                    updateMessageAttachStatus(message.id, MessageObject.AttachStatus.PROCESSING)
                    // Each task update is handed to attachTaskChanged; only success, error and
                    // cancel change the stored state.
                    core.file.addUploadTask(localUrl).collect { task -> attachTaskChanged(message, task, false) }
                } else if (serverUrl != null && (localUrl == null || !File(localUrl).exists()) && (isManually || autoDownloadAllowed(message))) {
                    // A fresh file name is made from the message's file type and mime type, so an
                    // earlier file is not overwritten.
                    val file = core.file.getFile(message.getFileType(), core.file.getNewFileName(message.getFileType(), message.getMimeType()))
                    // PROCESSING is set only after the target file is made, so an error while
                    // making it goes straight to FAILED below.
                    updateMessageAttachStatus(message.id, MessageObject.AttachStatus.PROCESSING)
                    core.file.addDownloadTask(serverUrl, file.absolutePath, isManually).collect { task -> attachTaskChanged(message, task, true) }
                }
            } catch (ex: Exception) {
                // Any exception during setup or collection marks the attachment FAILED for this
                // message.
                Logger.log("autoDownloadMedia", ex)
                updateMessageAttachStatus(message.id, MessageObject.AttachStatus.FAILED)
            }
        }
    }

    private fun attachTaskChanged(message: MessageObject, task: FileTask, download: Boolean) {
        when (task.status.state) {
            // On success the task result is the local path for a download and the server file id
            // for an upload.
            FileTask.State.SUCCESS ->
                if (download) updateMessageAttach(message.id, task.status.result, null, null, MessageObject.AttachStatus.SUCCESS)
                else updateMessageAttach(message.id, null, null, task.status.result, MessageObject.AttachStatus.SUCCESS)
            // Other states, such as progress, change nothing.
            FileTask.State.ERROR, FileTask.State.CANCELLED -> updateMessageAttachStatus(message.id, MessageObject.AttachStatus.FAILED)
            else -> {}
        }
    }

    private fun autoDownloadAllowed(message: MessageObject): Boolean {
        val account = core.currentAccount ?: return false
        // Voice shares the audio keys, and every type not listed, FILE included, uses the file
        // keys.
        val (wifi, mobile) = when (message.type) {
            PublicMessage.MessageType.IMAGE -> FieldKey.autoDownPhotoWiFi to FieldKey.autoDownPhotoMobile
            PublicMessage.MessageType.VIDEO -> FieldKey.autoDownVideoWiFi to FieldKey.autoDownVideoMobile
            PublicMessage.MessageType.GIF -> FieldKey.autoDownGifWiFi to FieldKey.autoDownGifMobile
            PublicMessage.MessageType.AUDIO, PublicMessage.MessageType.VOICE -> FieldKey.autoDownAudioWiFi to FieldKey.autoDownAudioMobile
            else -> FieldKey.autoDownFileWiFi to FieldKey.autoDownFileMobile
        }
        // Every type defaults to on except FILE, which downloads automatically only once the user
        // turns it on.
        val defaultValue = message.type != PublicMessage.MessageType.FILE
        // When there is no active network this is false, so the mobile data setting is used.
        val onWiFi = (core.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        // Example: an image on Wi-Fi reads autoDownPhotoWiFi and defaults to true when the account
        // never set it.
        return account.getBoolPref(if (onWiFi) wifi else mobile, defaultValue)
    }

    /**
     * A contact sent by phone number only gets the account behind the number, when there is one.
     */
    fun fillContactData(message: MessageObject) {
        // A message without contact media makes no request.
        val contact = message.mediaObject?.contact ?: return
        bag.add(core.account.requestGetNumberInfo(contact.phoneNumber, AccountGetInfo.IdentifierType.NUMBER).subscribe({ account ->
            core.database.run {
                // The row is read again by local id, so the update is applied to the stored state
                // at reply time and not to the object passed in.
                MessageObject.findBy(this, message.id)?.let {
                    it.mediaObject?.contact?.apply {
                        accountId = account.accountId
                        username = account.userName
                        // Names the sender set are kept; the account's names are used only when
                        // both are missing.
                        if (firstName == null && lastName == null) {
                            firstName = account.firstName
                            lastName = account.lastName
                        }
                    }
                    it.update(this)
                    getChatKit(core).messageUpdates.accept(NotifyObject(NotifyType.Update, it))
                }
            }
        }, { Logger.log("fillContactData", it) }))
    }

    /**
     * Runs synchronously on the caller's thread, while any fetch it starts finishes later.
     */
    fun updateLinkPreview(message: MessageObject) = LinkPreviewUpdater(message, this).update()
    // endregion

    // region Requests
    /**
     * Fetches one message, for instance a channel's last one, and stores it unless already known.
     */
    fun requestMessageLoad(channelId: String, messageId: Long) {
        // The specific order with a count of 1 asks for exactly this id.
        val request = GetMessage(GetMessage.Params(channelId, arrayOf(messageId.toString()), PublicMessage.MessageOrder.specific.name, 1))
        sendRequest(request, MessageLoadRequestToken().type, MessageLoadRequestToken2().type,
            { MessageLoadCallback(core.network, request, this, channelId) },
            { MessageLoadTimeoutTask(request, it, core.network, this, channelId) },
            MessageLoadDecodeHandler(request, core.network, this, channelId)
        ) { Logger.log(it) }
    }

    suspend fun requestMessageGet(channelId: String, messageId: Long): MessageObject? {
        val request = GetMessage(GetMessage.Params(channelId, arrayOf(messageId.toString()), PublicMessage.MessageOrder.specific.name, 1))
        // Suspends until the callback, the timeout or the reply resumes it.
        val response = suspendCancellableCoroutine<ResponseModel<GetMessage.Response>> { cont ->
            sendRequest(request, MessageGetRequestToken().type, MessageGetRequestToken2().type,
                { MessageGetCallback(core.network, request, cont) },
                { MessageGetTimeoutTask(request, it, core.network, cont) },
                MessageGetResponseHandler(request, core.network, cont)
            ) { cont.resumeWith(Result.success(ResponseModel(request.method, request.id, request.version, error = it))) }
        }
        response.error?.let { Logger.log(it) }
        // Only a response with a result reaches the transaction; an error alone returns null after
        // it is logged.
        return response.result?.let { core.database.runInTransaction(MessageGetTransaction(channelId, this, response)) }
    }

    /**
     * Newer messages from the server; with deletedNotSent the message the page starts from is left
     * out, as the caller holds it already.
     */
    suspend fun requestMessageAfter(channelId: String, fromMessageId: Long, loadCount: Int, ascending: Boolean, deletedNotSent: Boolean): List<MessageObject> {
        // The after order with fromMessageId asks for up to loadCount newer messages.
        val request = GetMessage(GetMessage.Params(channelId, arrayOf(fromMessageId.toString()), PublicMessage.MessageOrder.after.name, loadCount))
        return suspendCancellableCoroutine { cont ->
            sendRequest(request, RequestMessageAfterParamsToken().type, GetMessageParamsTypeToken().type,
                { RequestMessageAfterCallback(core.network, request, !deletedNotSent, !ascending, this, cont, fromMessageId, channelId) },
                { RequestMessageAfterTimeoutTask(request, it, core.network, !deletedNotSent, !ascending, this, cont, fromMessageId, channelId) },
                RequestMessageAfterResponseHandler(request, core.network, !deletedNotSent, !ascending, this, cont, fromMessageId, channelId)
            ) { cont.resumeWith(Result.failure(it)) }
        }
    }

    suspend fun requestMessageBefore(channelId: String, fromMessageId: Long, loadCount: Int, ascending: Boolean, deletedNotSent: Boolean): List<MessageObject> {
        // Mirror of requestMessageAfter with the before order; the flags are passed negated in the
        // same way.
        val request = GetMessage(GetMessage.Params(channelId, arrayOf(fromMessageId.toString()), PublicMessage.MessageOrder.before.name, loadCount))
        return suspendCancellableCoroutine { cont ->
            sendRequest(request, RequestMessageBeforeRequestType().type, GetMessageRequestType().type,
                { MessageRequestCallback(core.network, request, !deletedNotSent, !ascending, this, cont, fromMessageId, channelId) },
                { MessageRequestTimeoutTask(request, it, core.network, !deletedNotSent, !ascending, this, cont, fromMessageId, channelId) },
                MessageBeforeResponseHandler(request, core.network, !deletedNotSent, !ascending, this, cont, fromMessageId, channelId)
            ) { cont.resumeWith(Result.failure(it)) }
        }
    }

    fun requestEditMessage(
        channelId: String,
        messageId: Long,
        text: String,
        entities: Array<PublicMessage.Entity>? = null,
        state: Int? = null,
        media: PublicMessage.MessageMedia? = null
    ): Observable<EditMessage.Response> = Observable.create<EditMessage.Response> { emitter ->
        val request = EditMessage(EditMessage.Params(channelId, messageId.toString(), text, entities, state, media))
        sendRequest(request, EditMessageParamsTypeToken().type, EditMessageRequestType().type,
            { RequestEditMessageCallback(core.network, request, this, channelId, messageId, emitter, state, request, text) },
            { RequestEditMessageTimeoutTask(request, it, core.network, this, channelId, messageId, emitter, state, request, text) },
            RequestEditMessageDecodeHandler(request, core.network, this, channelId, messageId, emitter, state, request, text)
        ) { emitter.tryOnError(it) }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun requestDeleteMessage(channelId: String, messageIds: Array<String>, deleteForAll: Boolean): Observable<MessageDelete.Response> =
        Observable.create<MessageDelete.Response> { emitter ->
            val request = MessageDelete(MessageDelete.Params(channelId, messageIds, deleteForAll))
            sendRequest(request, MessageDeleteParamsType().type, DeleteMessageRequestType().type,
                { MessageDeleteCallback(core.network, request, this, emitter, messageIds, channelId) },
                { MessageDeleteTimeoutTask(request, it, core.network, this, emitter, messageIds, channelId) },
                MessageDeleteResponseHandler(request, core.network, this, emitter, messageIds, channelId)
            ) { emitter.tryOnError(it) }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * The suspend form of requestDeleteMessage; an encode error resumes with a failure here.
     */
    suspend fun requestDeleteMessageAsync(channelId: String, messageIds: Array<String>, deleteForAll: Boolean): MessageDelete.Response? =
        suspendCancellableCoroutine { cont ->
            val request = MessageDelete(MessageDelete.Params(channelId, messageIds, deleteForAll))
            sendRequest(request, MessageDeleteAsyncParamsType().type, DeleteMessageRequestTypeToken().type,
                { DeleteMessageCallback(core.network, request, this, cont, messageIds, channelId) },
                { DeleteMessageTimeoutTask(request, it, core.network, this, cont, messageIds, channelId) },
                DeleteMessageDecodeHandler(request, core.network, this, cont, messageIds, channelId)
            ) { cont.resumeWith(Result.failure(it)) }
        }

    suspend fun requestClearMessages(channelId: String): Boolean = suspendCancellableCoroutine { cont ->
        val request = ClearMessages(ClearMessages.Params(channelId))
        sendRequest(request, ClearMessagesRequestTypeToken().type, ClearMessagesRequestTypeTokenAlt().type,
            { ClearMessagesCallback(core.network, request, this, channelId, cont) },
            { ClearMessagesTimeoutTask(request, it, core.network, this, channelId, cont) },
            ClearMessagesDecodeLambda(request, core.network, this, channelId, cont)
        ) { cont.resumeWith(Result.success(false)) }
    }

    fun requestMessageSeenAccounts(channelId: String, messageId: Long): Observable<HashMap<AccountObject, Int>> =
        Observable.create<HashMap<AccountObject, Int>> { emitter ->
            val request = GetMessageStatus(GetMessageStatus.Params(channelId, messageId.toString()))
            sendRequest(request, MessageSeenRequestType().type, SeenAccountsRequestType().type,
                { MessageSeenCallback(core.network, request, this, emitter) },
                { MessageSeenTimeoutTask(request, it, core.network, this, emitter) },
                MessageSeenResponseHandler(request, core.network, this, emitter)
            ) { emitter.tryOnError(it) }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun requestReactionMessage(messageId: Long, channelId: String, reaction: String, action: PublicMessage.Reaction.Action): Observable<ReactionMessage.Response> =
        Observable.create<ReactionMessage.Response> { emitter ->
            val request = ReactionMessage(ReactionMessage.Params(messageId.toString(), channelId, reaction, action.name))
            sendRequest(request, ReactionRequestType().type, ReactionRequestTypeB().type,
                { ReactionRequestCallback(core.network, request, this, channelId, messageId, emitter, action, reaction) },
                { ReactionRequestTimeoutTask(request, it, core.network, this, channelId, messageId, emitter, action, reaction) },
                ReactionResponseHandler(request, core.network, this, channelId, messageId, emitter, action, reaction)
            ) { emitter.tryOnError(it) }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * One page of who reacted how, with their accounts.
     */
    fun requestReactionsFullGet(
        messageId: Long,
        channelId: String,
        limit: Int?,
        minCreatedAt: Double?,
        reaction: String?,
        byAccountId: Boolean?
    ): Observable<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>> =
        Observable.create<ArrayList<HashMap<AccountObject, GetMessageReactions.Reaction>>> { emitter ->
            val request = GetMessageReactions(GetMessageReactions.Params(messageId.toString(), channelId, limit, minCreatedAt, reaction, byAccountId))
            sendRequest(request, ReactionsRequestToken().type, ReactionsRequestTokenAlt().type,
                { ReactionsRequestCallback(core.network, request, this, emitter) },
                { ReactionsRequestTimeoutTask(request, it, core.network, this, emitter) },
                ReactionsFullGetResponseHandler(request, core.network, this, emitter)
            ) { emitter.tryOnError(it) }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    fun requestMessageToSms(
        channelId: String,
        messageId: Long,
        smsId: String,
        fromPhoneNumber: String,
        toPhoneNumber: String,
        parts: Int? = null
    ): Observable<MessageToSms.Response> = Observable.create<MessageToSms.Response> { emitter ->
        val request = MessageToSms(MessageToSms.Params(messageId.toString(), channelId, smsId, fromPhoneNumber, toPhoneNumber, parts))
        sendRequest(request, MessageConvertRequestToken().type, MessageToSmsRequestTypeToken().type,
            { MessageSmsCallback(core.network, request, this, channelId, messageId, emitter, smsId, fromPhoneNumber, toPhoneNumber, parts) },
            { MessageConvertTimeoutTask(request, it, core.network, this, channelId, messageId, emitter, smsId, fromPhoneNumber, toPhoneNumber, parts) },
            MessageConvertResponseHandler(request, core.network, this, channelId, messageId, emitter, smsId, fromPhoneNumber, toPhoneNumber, parts)
        ) { emitter.tryOnError(it) }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Sends a request the way the channel requests go: over the socket (the request type is fixed),
     * with a timeout after 30 s; a request made while the socket is down waits in the network
     * queue. The HTTP branch posts it to the API instead. onEncodeError gets the error when the
     * request can't be encoded or sent.
     */
    private fun sendRequest(
        request: EndpointRequestType<out NetworkObject, *>,
        httpType: Type,
        socketType: Type,
        httpCallback: () -> Callback,
        timeoutTask: (Timer) -> TimerTask,
        replyHandler: (String?) -> Unit,
        onEncodeError: (EndpointError) -> Unit
    ) {
        // Both branches use network state directly: its json adapters, configs, request map and
        // socket.
        val network = core.network
        // The type is fixed to SOCKET, so the when below always takes the socket branch; the
        // httpType and httpCallback arguments are used only by the HTTP branch.
        val requestType = NetworkController.RequestType.SOCKET
        // Example: 30 becomes 1000 * 30 = 30000 ms for the timer below.
        val timeOut = 30L
        try {
            when (requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    // The HTTP branch gives the request a new random id; the socket branch keeps
                    // the id it already has.
                    request.id = UUID.randomUUID().toString()
                    val json = network.core.json.adapter<RequestModel<*>>(httpType).toJson(RequestModel(request.id, request.version, request.method, request.params))
                    Logger.log(network.TAG, "request: $json", false)
                    // HTTP_DEFAULT uses the default config without auth headers; the other two use
                    // the account config, with auth only for HTTP_AUTH, plus the default api key.
                    val config = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) network.defaultConfig else network.accountConfig
                    val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT) config.getHeaders(false, true)
                    else config.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                    // The body is posted as the JSON string with a UTF-8 media type, and the
                    // result goes to the callback built here.
                    network.apiClient.newCall(Request.Builder().headers(headers).post(json.toRequestBody("UTF-8".toMediaTypeOrNull())).url(config.httpUrl).build())
                        .enqueue(httpCallback())
                }
                NetworkController.RequestType.SOCKET -> {
                    // The socket form uses its own type token for the same model, since the two
                    // sides are adapted separately.
                    val json = network.core.json.adapter<RequestModel<*>>(socketType).toJson(RequestModel(request.id, request.version, request.method, request.params))
                    // One Timer per request; timeoutTask gets it so the task can stop the timer
                    // when it runs.
                    val timer = Timer()
                    timer.schedule(timeoutTask(timer), 1000 * timeOut)
                    // replyHandler is stored with the request, so the reply, found by request id,
                    // is passed to it as a string.
                    val webSocketRequest = NetworkController.WebSocketRequest(request.id, ByteString.of(*json.toByteArray()), false, timer, replyHandler)
                    // Registered before sending, so the reply or the timeout can find it; it waits
                    // unsent unless the socket is SYNCED or CONNECTED.
                    network.requests[request.id] = webSocketRequest
                    if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                        // Sent at once only in these two states; sent marks it so it is not sent a
                        // second time.
                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        Logger.log(network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                    }
                }
            }
        } catch (ex: Exception) {
            // The error is logged under the request's method name.
            Logger.log(network.TAG, ex.message ?: ex.toString(), request.method, true)
            // The registration is removed and its timer cancelled, so no timeout fires later for a
            // request that failed to go out.
            network.requests.remove(request.id)?.timeOut?.cancel()
            // Every exception caught here is reported as requestEncodeError, whatever its cause.
            EndpointError.requestEncodeError.let {
                Logger.log(it)
                onEncodeError(it)
            }
        }
    }
    // endregion
}
