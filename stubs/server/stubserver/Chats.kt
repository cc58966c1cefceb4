// Stand-in for the app's backend, for tests and the start: chats. channel.* (create dm / saved / group / broadcast,
// get, paging, members, join, leave, update, delivery, DM permissions, typing, public links, active call),
// message.* (bundle / new, get, edit, delete, clear, seen status, reactions, to SMS), content.link.preview, the
// GIF catalogue the app's Tenor search is pointed at (/tenor/v1/search and /tenor/v1/trending, images under
// /tenor/media/) and the places the location picker searches (/foursquare/v2/venues/search). Every change reaches
// the members as a system.updates channel entry: the channel as that member sees it (own unread count, markers,
// delivery) with the messages concerned in messages[]. Typing goes out directly as channel.action.notify.
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.util.TreeMap
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

// Channel types, permissions (PublicChannel.Permissions), message types and states (PublicMessage).
private const val DM = "DM"
private const val SAVED = "Saved"
private const val GROUP = "Group"
private const val BROADCAST = "Broadcast"
private const val INFO = 0; private const val SEND = 1; private const val MEDIA = 2; private const val GIFS = 3
private const val PIN = 4; private const val ADD = 5; private const val REMOVE = 6; private const val DELETE = 7
private const val BAN = 8; private const val ROLES = 9; private const val PAY = 11; private const val SMS = 12
private val ADMIN_PERMISSIONS = (0..10).toList()
private val MEMBER_PERMISSIONS = listOf(0, 1, 2, 3, 4, 10)
private val DM_PERMISSIONS = listOf(1, 2, 3, 4, 10, 11, 12)
private const val TEXT = 1; private const val STICKER = 8; private const val SMS_TYPE = 10; private const val GIF = 11
private const val ROLES_ADD = 100; private const val ROLES_REMOVE = 101; private const val ROLES_UPDATE = 102
private const val RECIPIENTS_ADD = 103; private const val RECIPIENTS_REMOVE = 104; private const val TITLE = 105
private const val ICON = 106; private const val PINNED = 107; private const val BLACKLISTED = 108
private const val WHITELISTED = 109; private const val CHANGE_ROLE = 110; private const val DESCRIPTION = 111
private const val SYSTEM = 112; private const val PAYMENT = 300
private const val EDITED = 1; private const val DELETED = 2

// Error ids of ChatErrors.
private const val E_CHANNEL = 300000; private const val E_RECIPIENT = 300001; private const val E_PRIVATE = 300002
private const val E_ALREADY = 300003; private const val E_BLACKLISTED = 300004; private const val E_FIXED = 300005
private const val E_NO_MESSAGE = 300020; private const val E_ROLE = 300021; private const val E_PARAMS = 300022
private const val E_EDIT = 300023; private const val E_PRIVACY = 300024; private const val E_EDIT_RESULT = 300025
private const val E_MESSAGE = 300026
private val PERMISSION_ERRORS = mapOf(SEND to 300007, MEDIA to 300009, GIFS to 300010, DELETE to 300012,
    PAY to 300013, SMS to 300014, ADD to 300015, REMOVE to 300016, BAN to 300018, PIN to 300019)

private val VISIBILITIES = setOf("private", "global", "entity")
private val ACTIONS = setOf("typing", "recordingVideo", "recordingAudio", "uploadingVideo", "uploadingAudio",
    "uploadingImage", "uploadingDocument", "geoLocation", "choosingContact", "cancel")
private val FILE_MEDIA = setOf("file", "image", "video", "audio", "voice")

private class ChatMember(val accountId: String, var role: String) {
    /** 0 active, 1 hidden (a DM or Saved chat its member deleted), 2 gone, 3 blacklisted. */
    var status = 0
    var lastRead = 0L
    var lastDelivered = 0L
    /** firstMessageID: this member cleared the history up to and including this message. */
    var clearedTo = 0L
    var delivery = 0
    var snoozeTtl: Double? = null
    var blockedBy: String? = null
    var blockedAt: Long? = null
    val present get() = status <= 1
}

private class ChatRole(val name: String, val changeType: String, val permissions: List<Int>) {
    fun json() = obj("name" to name, "changeRoleType" to changeType, "permissions" to permissions)
}

private class ChatReaction(val accountId: String, val reaction: String, val at: Long)

private class ChatMessage(val id: Long, val channelId: String, val author: String, var type: Int) {
    var body: String? = null
    var entities: JsonElement? = null
    var media: JsonObject? = null
    var replyTo: String? = null
    var state = 0
    val createdAt = now()
    var updatedAt: Long? = null
    val reactions = ArrayList<ChatReaction>()
    val deletedFor = LinkedHashMap<String, Long>()
}

private class ChatChannel(val id: String, val type: String, val ownerId: String) {
    var title: String? = null
    var topic: String? = null
    var icon: String? = null
    var parentId: String? = null
    var nsfw = false
    var visibility = "private"
    var url: String? = null
    var pinned: Long? = null
    var activeCall: JsonObject? = null
    val createdAt = now()
    val members = LinkedHashMap<String, ChatMember>()
    val roles = LinkedHashMap<String, ChatRole>()
    val messages = TreeMap<Long, ChatMessage>()
    val isDirect get() = type == DM || type == SAVED
    val defaultRole get() = if (type == BROADCAST) "@subscriber" else "@member"
}

private class ChatState {
    val channels = LinkedHashMap<String, ChatChannel>()
    var lastMessageId = 0L
    /** "author/localId" -> message id: a bundle sent again is not stored twice. */
    val sent = HashMap<String, Long>()
    /** Set before the DM exists: (granter, grantee) -> grantee's permissions; (member, other) -> delivery. */
    val dmPermissions = HashMap<Pair<String, String>, List<Int>>()
    val dmDelivery = HashMap<Pair<String, String>, Pair<Int, Double?>>()
}

private val StubServer.chat get() = part("chat") { ChatState() }

// ---- what a member sees ----

private fun ChatChannel.present() = members.values.filter { it.present }.map { it.accountId }

private fun ChatChannel.visible(viewer: String): List<ChatMessage> =
    messages.tailMap(members[viewer]?.clearedTo ?: 0L, false).values.filter { viewer !in it.deletedFor }

private fun ChatChannel.unread(m: ChatMember) =
    visible(m.accountId).filter { it.id > m.lastRead && it.author != m.accountId && it.state != DELETED }

/** Mentions are USER entities (type 0) naming the account. */
private fun ChatMessage.mentions(accountId: String) = entities?.takeIf { it.isJsonArray }?.asJsonArray
    ?.any { it.isJsonObject && it.asJsonObject.i("type") == 0 && it.asJsonObject.s("value") == accountId } == true

private fun ChatMessage.json(viewer: String) = obj(
    "id" to id.toString(), "channelId" to channelId, "replyMessageId" to replyTo, "author" to author, "type" to type,
    "body" to body, "state" to state, "entities" to entities, "reacted" to reactions.any { it.accountId == viewer },
    "reactions" to reactions.map { obj("reaction" to it.reaction, "accountID" to it.accountId, "action" to 0) },
    "media" to media, "createdAt" to createdAt, "updatedAt" to updatedAt,
    "deleted" to deletedFor[viewer]?.let { listOf(obj("accountID" to viewer, "deletedAt" to it)) })

private fun ChatChannel.recipientJson(m: ChatMember, viewer: String): JsonObject {
    val unread = if (m.accountId == viewer) unread(m) else null
    return obj("accountID" to m.accountId, "role" to m.role,
        "firstMessageID" to m.clearedTo.takeIf { unread != null && it > 0 }?.toString(),
        "lastReadMsgId" to m.lastRead.takeIf { it > 0 }?.toString(),
        "lastDeliveredMsgId" to m.lastDelivered.takeIf { it > 0 }?.toString(),
        "unread" to unread?.size, "mentions" to unread?.count { it.mentions(viewer) },
        "status" to m.status, "blockedBy" to m.blockedBy, "blockedAt" to m.blockedAt)
}

/** PublicChannel as the viewer sees it, with the given messages (those the viewer may see). */
private fun ChatChannel.json(viewer: String, messages: List<ChatMessage> = emptyList()): JsonObject {
    val me = members[viewer]
    return obj("id" to id, "title" to title, "topic" to topic, "icon" to icon, "deliveryOption" to (me?.delivery ?: 0),
        "channelType" to type, "recipients" to members.values.map { recipientJson(it, viewer) },
        "recipientsCount" to members.values.count { it.status == 0 }, "roles" to roles.values.map { it.json() },
        "ownerId" to ownerId, "createdAt" to createdAt, "lastMessageId" to visible(viewer).lastOrNull()?.id?.toString(),
        "parentId" to parentId, "nsfw" to nsfw, "pinnedMessageId" to (pinned ?: 0L).toString(),
        "visibility" to visibility, "activeCall" to activeCall, "snoozeTtl" to me?.snoozeTtl, "url" to url,
        "messages" to messages.filter { it.id > (me?.clearedTo ?: 0L) }.map { it.json(viewer) }.ifEmpty { null })
}

/** Tells these accounts of the channel as each of them sees it, with the messages concerned. */
private fun StubServer.push(ch: ChatChannel, to: Collection<String>, messages: List<ChatMessage> = emptyList()) =
    to.toSet().forEach { update(it, "channel", ch.json(it, messages)) }

// ---- changes ----

private fun ChatChannel.can(accountId: String, permission: Int): Boolean {
    val m = members[accountId]?.takeIf { it.present } ?: return false
    if (!isDirect && ownerId == accountId) return true
    return roles[m.role]?.permissions?.contains(permission) == true
}

private fun ChatChannel.need(accountId: String, permission: Int) {
    if (!can(accountId, permission)) fail(PERMISSION_ERRORS[permission] ?: 300017, "No permission for this in the channel")
}

private fun ChatChannel.message(id: String?): ChatMessage =
    id?.toLongOrNull()?.let { messages[it] } ?: fail(E_MESSAGE, "Message not found")

private fun ChatChannel.erase(msg: ChatMessage) {
    msg.state = DELETED
    msg.body = null; msg.media = null; msg.entities = null
    msg.reactions.clear()
    msg.updatedAt = now()
    if (pinned == msg.id) pinned = null
}

private fun StubServer.post(ch: ChatChannel, author: String, type: Int, media: JsonObject?, body: String? = null): ChatMessage {
    val msg = ChatMessage(++chat.lastMessageId, ch.id, author, type)
    msg.body = body
    msg.media = media
    ch.messages[msg.id] = msg
    ch.members[author]?.let { it.lastRead = msg.id; it.lastDelivered = msg.id }
    if (ch.type == DM) ch.members.values.forEach { if (it.status == 1) it.status = 0 }
    return msg
}

private fun StubServer.user(id: String): Account =
    accounts[id]?.takeIf { it.status == "ACTIVE" } ?: fail(E_RECIPIENT, "Recipient not found")

private fun StubServer.checkFiles(media: JsonObject) = media.entrySet().forEach { (kind, v) ->
    if (kind in FILE_MEDIA && v.isJsonObject) v.asJsonObject.s("fileId")?.let { if (it !in files) fail(E_PARAMS, "Unknown file $it") }
}

private fun StubServer.findDm(a: String, b: String) =
    chat.channels.values.firstOrNull { it.type == (if (a == b) SAVED else DM) && it.members.keys == setOf(a, b) }

/** The direct chat of two accounts (the Saved chat when they are the same), made when missing. */
private fun StubServer.dm(a: String, b: String): ChatChannel {
    findDm(a, b)?.let { return it }
    val ch = ChatChannel(UUID.randomUUID().toString(), if (a == b) SAVED else DM, a)
    for (x in setOf(a, b)) {
        val other = if (x == a) b else a
        val m = ChatMember(x, "@$x")
        ch.members[x] = m
        ch.roles["@$x"] = ChatRole("@$x", "nothing", chat.dmPermissions.remove(other to x) ?: DM_PERMISSIONS)
        chat.dmDelivery.remove(x to other)?.let { (option, until) -> m.delivery = option; m.snoozeTtl = until }
    }
    chat.channels[ch.id] = ch
    return ch
}

/** The app sends the snooze as seconds; the channel carries the time it ends (epoch ms). */
private fun snoozeEnd(option: Int, seconds: Double?) = seconds?.takeIf { option == 3 }?.let { now() + it * 1000 }

private fun Call.channel(id: String?, readOnly: Boolean = false): ChatChannel {
    val ch = server.chat.channels[id ?: fail(E_PARAMS, "Missing channel id")] ?: fail(E_CHANNEL, "Channel not found")
    if (ch.members[me.id]?.present != true && !(readOnly && ch.visibility == "global")) fail(E_RECIPIENT, "Not in this channel")
    return ch
}

/** Stores a message the caller sends; a localId sent before gets the message stored then (second: new or not). */
private fun Call.send(ch: ChatChannel, p: JsonObject, localId: String?): Pair<ChatMessage, Boolean> {
    val key = localId?.let { "${me.id}/$it" }
    key?.let { server.chat.sent[it] }?.let { ch.messages[it] }?.let { return it to false }
    val type = p.i("type") ?: fail(E_PARAMS, "Missing type")
    ch.need(me.id, when (type) { 0, TEXT -> SEND; GIF, STICKER -> GIFS; SMS_TYPE -> SMS; PAYMENT -> PAY; else -> MEDIA })
    if (ch.type == DM && ch.members.keys.any { me.id in (server.accounts[it]?.blocked ?: emptySet<String>()) }) {
        fail(E_PRIVACY, "User privacy disabled for this action")
    }
    val media = p.o("media")
    if (p.s("body").isNullOrBlank() && media == null) fail(E_PARAMS, "The message is empty")
    media?.let { server.checkFiles(it) }
    val reply = p.s("replyMessageId")
    if (reply != null && reply.toLongOrNull()?.let(ch.messages::containsKey) != true) fail(E_MESSAGE, "Reply not found")
    val msg = server.post(ch, me.id, type, media, p.s("body"))
    msg.entities = p.get("entities")?.takeIf { it.isJsonArray }
    msg.replyTo = reply
    key?.let { server.chat.sent[it] = msg.id }
    return msg to true
}

private fun JsonObject.ints(k: String) = get(k)?.takeIf { it.isJsonArray }?.asJsonArray
    ?.filter { it.isJsonPrimitive }?.map { it.asInt } ?: emptyList()

private fun JsonObject.roles(k: String) =
    objs(k).map { ChatRole(it.need("name"), it.s("changeRoleType") ?: "editAndDelete", it.ints("permissions")) }

// ---- link preview, from the link alone ----

private val MEDIA_TYPES = mapOf("jpg" to ("image" to "image/jpeg"), "jpeg" to ("image" to "image/jpeg"),
    "png" to ("image" to "image/png"), "gif" to ("image" to "image/gif"), "webp" to ("image" to "image/webp"),
    "mp4" to ("video" to "video/mp4"), "webm" to ("video" to "video/webm"), "mov" to ("video" to "video/quicktime"),
    "mp3" to ("audio" to "audio/mpeg"), "ogg" to ("audio" to "audio/ogg"), "wav" to ("audio" to "audio/wav"),
    "pdf" to ("application" to "application/pdf"), "zip" to ("application" to "application/zip"),
    "apk" to ("application" to "application/vnd.android.package-archive"))

private fun linkPreview(link: String): JsonObject {
    val uri = try {
        URI(if ("://" in link) link.trim() else "https://${link.trim()}")
    } catch (e: Exception) {
        null
    }?.takeIf { it.host != null && it.scheme.lowercase() in setOf("http", "https") } ?: fail(E_PARAMS, "Not a web link")
    val site = uri.host.removePrefix("www.")
    val segments = uri.rawPath.orEmpty().split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val last = segments.lastOrNull()
    val (mediaType, contentType) = MEDIA_TYPES[last?.substringAfterLast('.', "")?.lowercase()] ?: (null to "text/html")
    val title = last?.substringBeforeLast('.')?.replace(Regex("[-_+]+"), " ")?.trim()
        ?.replaceFirstChar { it.uppercase() }?.takeIf { it.isNotEmpty() } ?: site
    val url = uri.toString()
    return obj("url" to url, "title" to title, "siteName" to site, "description" to (listOf(site) + segments).joinToString(" › "),
        "mediaType" to mediaType, "contentType" to contentType, "images" to listOf(url).takeIf { mediaType == "image" },
        "videos" to listOf(url).takeIf { mediaType == "video" }, "favicons" to listOf("${uri.scheme}://${uri.rawAuthority}/favicon.ico"))
}

// ---- GIF search: the app's Tenor requests, answered from a small catalogue drawn here ----

private val GIF_TAGS = listOf("cat kitty cute", "dog puppy", "happy smile joy", "sad cry", "love heart kiss 😍 😘",
    "laugh lol funny 😂", "yes ok agree 👍", "no nope 👎 🙄", "wow surprise omg 😮", "hello hi wave", "bye goodbye",
    "thanks thank", "dance party celebrate 🥳", "angry mad 😡", "cool 😎", "sleep tired")
private const val GIF_W = 160
private const val GIF_H = 120

/** Per catalogue entry: the GIF and its PNG preview. */
private val gifImages: List<Pair<ByteArray, ByteArray>> by lazy { GIF_TAGS.indices.map { draw(it, "gif") to draw(it, "png") } }

private fun draw(i: Int, format: String): ByteArray {
    val hue = i / GIF_TAGS.size.toFloat()
    val img = BufferedImage(GIF_W, GIF_H, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.getHSBColor(hue, 0.4f, 0.95f)
    g.fillRect(0, 0, GIF_W, GIF_H)
    g.color = Color.getHSBColor(hue, 0.9f, 0.6f)
    g.fillOval(10 + i * 11 % 60, 20, 80, 80)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}

/**
 * Answers come from a fixed catalogue of drawn colour images, and every query parameter except q,
 * pos and limit is ignored. Tenor's v1 API, by contrast, refuses a request without a key and
 * searches its own library.
 */
private fun StubServer.tenor(request: RecordedRequest): MockResponse = try {
    val url = request.requestUrl!!
    val path = url.encodedPath.removePrefix("/tenor/")
    if (path.startsWith("media/")) {
        val name = path.removePrefix("media/")
        val images = name.substringBefore('.').toIntOrNull()?.let { gifImages.getOrNull(it) }
        when {
            images == null -> MockResponse().setResponseCode(404)
            name.endsWith(".gif") -> MockResponse().setHeader("Content-Type", "image/gif").setBody(Buffer().write(images.first))
            name.endsWith(".png") -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(images.second))
            else -> MockResponse().setResponseCode(404)
        }
    } else {
        val q = url.queryParameter("q")?.trim()?.lowercase().orEmpty()
        // An entry matches when one of its tag words starts with q, or when a tag word longer than
        // two characters occurs inside q; for example q "my cat" finds entry 0 through "cat".
        // Tenor instead ranks results from its whole library.
        val found = when (path) {
            "v1/trending" -> GIF_TAGS.indices.toList()
            "v1/search" -> GIF_TAGS.indices.filter { i -> GIF_TAGS[i].split(' ').any { it.startsWith(q) || (it.length > 2 && it in q) } }
            else -> null
        }
        if (found == null) MockResponse().setResponseCode(404) else {
            val pos = url.queryParameter("pos")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val page = found.drop(pos).take((url.queryParameter("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50))
            // There is no video encoder here: the mp4 variant the app asks for is the same GIF.
            val results = page.map { i ->
                val media = obj("url" to "$baseUrl/tenor/media/$i.gif", "preview" to "$baseUrl/tenor/media/$i.png",
                    "size" to gifImages[i].first.size, "dims" to listOf(GIF_W, GIF_H))
                obj("id" to "$i", "url" to "$baseUrl/tenor/media/$i.gif", "tags" to GIF_TAGS[i].split(' '),
                    "media" to listOf(obj("tinygif" to media, "tinymp4" to media)))
            }
            val next = (pos + page.size).takeIf { it < found.size }?.toString() ?: ""
            MockResponse().setHeader("Content-Type", "application/json")
                .setBody(obj("weburl" to url.toString(), "next" to next, "results" to results).toString())
        }
    }
} catch (e: Exception) {
    log("tenor ${request.path} failed: $e")
    MockResponse().setResponseCode(500)
}

/** The places search the location picker is pointed at (/foursquare/v2/venues/search): three made-up places near ll. */
private fun venues(request: RecordedRequest): MockResponse {
    // Only ll is read, so a query, radius or limit changes nothing here, whereas Foursquare's
    // venues search filters by them and returns real places.
    val (lat, lng) = request.requestUrl!!.queryParameter("ll")!!.split(',').map { it.toDouble() }
    val venues = listOf("City Park", "Corner Cafe", "Central Station").mapIndexed { i, name ->
        obj("name" to name, "location" to obj("lat" to lat + (i + 1) / 1000.0, "lng" to lng - (i + 1) / 1000.0, "country" to "United States"))
    }
    return MockResponse().setHeader("Content-Type", "application/json").setBody(obj("response" to obj("venues" to venues)).toString())
}

// ---- for other parts of the stand-in (call logs, payments) ----

/** The direct chat of two accounts, made when missing; returns its id. */
fun StubServer.directChannel(a: String, b: String): String = synchronized(lock) { dm(a, b).id }

/** Posts a message the server makes (a call log, a payment) into a channel and tells the members; returns its id. */
fun StubServer.postToChannel(channelId: String, author: String, type: Int, media: JsonObject?, body: String? = null): String =
    synchronized(lock) {
        val ch = chat.channels.getValue(channelId)
        val msg = post(ch, author, type, media, body)
        push(ch, ch.present(), listOf(msg))
        msg.id.toString()
    }

/** Sets or clears the call going on in a channel (PublicChannel.ActiveCall) and tells the members. */
fun StubServer.setActiveCall(channelId: String, activeCall: JsonObject?) = synchronized(lock) {
    chat.channels[channelId]?.let { it.activeCall = activeCall; push(it, it.present()) }
}

fun StubServer.installChats() {
    pages["/tenor/"] = { tenor(it) }
    pages["/foursquare/"] = { venues(it) }
    related += { id -> chat.channels.values.filter { it.members[id]?.present == true }.flatMap { it.present() } }
    searchers["channel"] = { viewer, text ->
        chat.channels.values.filter {
            !it.isDirect && (it.visibility == "global" || it.members[viewer]?.present == true) &&
                listOfNotNull(it.title, it.url).any { t -> t.lowercase().contains(text) }
        }.map { it.id }
    }
    onAccountDeleted += { id ->
        chat.channels.values.filter { it.members[id]?.present == true }.forEach { ch ->
            ch.members.getValue(id).status = 2
            push(ch, ch.present())
        }
    }

    // ---- channels ----

    on("channel.create") {
        val type = when (params.need("channelType").lowercase()) {
            "dm" -> DM
            "saved" -> SAVED
            "group" -> GROUP
            "broadcast", "channel" -> BROADCAST
            else -> fail(E_PARAMS, "Unknown channelType")
        }
        val recipients = params.strs("recipients").orEmpty().distinct()
        if (type == DM || type == SAVED) {
            val phone = params.s("phoneNumber")
            val other = when {
                type == SAVED -> me.id
                recipients.isNotEmpty() -> server.user(recipients.first()).id
                else -> listOfNotNull(normPhone(phone), normPhone(params.s("countryCode").orEmpty().filter { it.isDigit() } + phone))
                    .firstNotNullOfOrNull { server.byPhone(it) }?.takeIf { it.status == "ACTIVE" }?.id
                    ?: fail(E_RECIPIENT, "No account has this number")
            }
            if (me.id in server.accounts.getValue(other).blocked) fail(E_PRIVACY, "User privacy disabled for this action")
            val ch = server.dm(me.id, other)
            ch.members.getValue(me.id).status = 0
            ch.json(me.id)
        } else {
            val ch = ChatChannel(UUID.randomUUID().toString(), type, me.id)
            ch.title = params.s("title")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(E_PARAMS, "A title is needed")
            ch.topic = params.s("topic")
            ch.icon = params.s("icon")?.takeIf { it.isNotEmpty() }?.also { if (it !in server.files) fail(E_PARAMS, "Unknown file $it") }
            ch.parentId = params.s("parentId")
            ch.nsfw = params.b("nsfw") ?: false
            ch.visibility = params.s("visibility")?.takeIf { it in VISIBILITIES } ?: "private"
            ch.roles["@administrator"] = ChatRole("@administrator", "nothing", ADMIN_PERMISSIONS)
            ch.roles[ch.defaultRole] = ChatRole(ch.defaultRole, "edit", if (type == BROADCAST) emptyList() else MEMBER_PERMISSIONS)
            ch.members[me.id] = ChatMember(me.id, "@administrator")
            (recipients - me.id).forEach {
                val a = server.user(it)
                if (!server.allowed(a, me.id, "groupInvite")) fail(E_PRIVACY, "User privacy disabled for this action")
                ch.members[a.id] = ChatMember(a.id, ch.defaultRole)
            }
            server.chat.channels[ch.id] = ch
            val created = server.post(ch, me.id, SYSTEM, obj("system" to obj("channelCreated" to obj("accountID" to me.id))))
            server.push(ch, recipients - me.id, listOf(created))
            ch.json(me.id, listOf(created))
        }
    }

    on("channel.get") {
        val ids = params.strs("channelIds") ?: fail(E_PARAMS, "Missing channelIds")
        obj("channels" to ids.mapNotNull { server.chat.channels[it] }
            .filter { it.members.containsKey(me.id) || it.visibility == "global" }.map { it.json(me.id) })
    }

    on("channel.get.all") {
        obj("channels" to server.chat.channels.values.filter { it.members[me.id]?.present == true }.map { it.json(me.id) })
    }

    // Pages follow the order the channels were made in; fromId is the last channel of the page before.
    on("channel.get.all.paged") {
        val all = server.chat.channels.values.toList()
        val from = params.s("fromId")?.let { id -> all.indexOfFirst { it.id == id } } ?: -1
        obj("channels" to all.drop(from + 1).filter { it.members[me.id]?.present == true }
            .take((params.i("count") ?: 50).coerceIn(1, 500)).map { it.json(me.id) })
    }

    on("channel.get.recipients") {
        val ch = channel(params.s("id"), readOnly = true)
        val active = ch.members.values.filter { it.status == 0 }
        obj("recipients" to active.drop((params.i("offset") ?: 0).coerceAtLeast(0)).take(50).map { ch.recipientJson(it, me.id) },
            "countAll" to active.size)
    }

    on("channel.join") {
        val ch = server.chat.channels[params.need("id")] ?: fail(E_CHANNEL, "Channel not found")
        val was = ch.members[me.id]
        when {
            was?.status == 3 -> fail(E_BLACKLISTED, "Account is blacklisted")
            was?.present == true -> fail(E_ALREADY, "This recipient already in channel")
            ch.isDirect || ch.visibility != "global" -> fail(E_PRIVATE, "This channel is private you can't join.")
        }
        ch.members[me.id] = ChatMember(me.id, ch.defaultRole).apply { clearedTo = was?.clearedTo ?: 0L }
        val joined = server.post(ch, me.id, RECIPIENTS_ADD,
            obj("channel" to obj("recipientsAdd" to listOf(obj("accountID" to me.id, "role" to ch.defaultRole)))))
        server.push(ch, ch.present(), listOf(joined))
        JsonObject()
    }

    // Leaving a DM or the Saved chat hides it until a new message; leaving a group or broadcast ends membership.
    on("channel.leave") {
        val ch = channel(params.s("id"))
        val m = ch.members.getValue(me.id)
        if (ch.isDirect) {
            m.status = 1
            server.push(ch, listOf(me.id))
        } else {
            val left = server.post(ch, me.id, RECIPIENTS_REMOVE, obj("channel" to obj("recipientsRemove" to listOf(me.id))))
            m.status = 2
            server.push(ch, ch.present() + me.id, listOf(left))
        }
        JsonObject()
    }

    // Everything asked is checked first and only then applied, so a refused update changes nothing.
    on("channel.update") {
        val ch = channel(params.s("id"))
        val m = ch.members.getValue(me.id)
        val actions = ArrayList<() -> Unit>()
        val changes = ArrayList<Pair<Int, JsonObject>>()
        val gone = LinkedHashSet<String>()
        fun allowed(permission: Int) = ch.need(me.id, permission)
        fun change(type: Int, media: JsonObject, action: () -> Unit) {
            changes += type to media
            actions += action
        }
        fun out(id: String, blacklist: Boolean) = (ch.members[id] ?: ChatMember(id, ch.defaultRole).also { ch.members[id] = it }).apply {
            status = if (blacklist) 3 else 2
            if (blacklist) { blockedBy = me.id; blockedAt = now() }
        }

        // the caller's own state in the channel
        val seen = params.s("lastSeen")?.toLongOrNull()?.takeIf { it > m.lastRead }
        val delivered = maxOf(params.s("lastDelivered")?.toLongOrNull() ?: 0L, seen ?: 0L).takeIf { it > m.lastDelivered }
        params.i("deliveryOption")?.let { actions += { m.delivery = it; m.snoozeTtl = snoozeEnd(it, params.d("snoozeTtl")) } }
        params.b("isActive")?.let { if (ch.isDirect) actions += { m.status = if (it) 0 else 1 } }
        seen?.let { actions += { m.lastRead = it } }
        delivered?.let { actions += { m.lastDelivered = it } }

        // the channel's settings, each told in a service message
        params.s("title")?.let { allowed(INFO); change(TITLE, obj("title" to it)) { ch.title = it } }
        params.s("icon")?.let {
            allowed(INFO)
            if (it.isNotEmpty() && it !in server.files) fail(E_PARAMS, "Unknown file $it")
            change(ICON, obj("icon" to it)) { ch.icon = it.ifEmpty { null } }
        }
        params.s("description")?.let { allowed(INFO); change(DESCRIPTION, obj("description" to it)) { ch.topic = it } }
        params.s("visibility")?.let {
            if (ch.isDirect) fail(E_FIXED, "Channel privacy can not be changed")
            allowed(INFO)
            if (it !in VISIBILITIES) fail(E_PARAMS, "Unknown visibility")
            actions += { ch.visibility = it }
        }
        params.s("url")?.let {
            if (ch.isDirect) fail(E_PARAMS, "A direct chat has no public link")
            allowed(INFO)
            if (it.isNotEmpty() && server.chat.channels.values.any { c -> c !== ch && c.url.equals(it, true) }) {
                fail(Err.TAKEN, "Link taken")
            }
            actions += { ch.url = it.ifEmpty { null } }
        }
        params.s("pinnedId")?.let {
            allowed(PIN)
            val id = if (it.isEmpty()) null else ch.messages[it.toLongOrNull() ?: -1]?.id ?: fail(E_NO_MESSAGE, "Message not found")
            change(PINNED, if (id == null) obj("unPinnedId" to "") else obj("pinnedId" to it)) { ch.pinned = id }
        }
        params.s("unPinnedId")?.let { allowed(PIN); change(PINNED, obj("unPinnedId" to it)) { ch.pinned = null } }

        // roles
        params.roles("rolesAdd").takeIf { it.isNotEmpty() }?.let { roles ->
            allowed(ROLES)
            change(ROLES_ADD, obj("rolesAdd" to roles.map { it.json() })) { roles.forEach { ch.roles.putIfAbsent(it.name, it) } }
        }
        params.strs("rolesRemove")?.takeIf { it.isNotEmpty() }?.let { names ->
            allowed(ROLES)
            if (names.any { it == "@administrator" || it == ch.defaultRole }) fail(E_PARAMS, "The built-in roles stay")
            if (names.any { it !in ch.roles }) fail(E_ROLE, "Channel role not found")
            change(ROLES_REMOVE, obj("rolesRemove" to names)) {
                names.forEach { ch.roles.remove(it) }
                ch.members.values.filter { it.role in names }.forEach { it.role = ch.defaultRole }
            }
        }
        params.roles("rolesUpdate").takeIf { it.isNotEmpty() }?.let { roles ->
            allowed(ROLES)
            change(ROLES_UPDATE, obj("rolesUpdate" to roles.map { it.json() })) { roles.forEach { ch.roles[it.name] = it } }
        }

        // members
        params.objs("recipientsAdd").takeIf { it.isNotEmpty() }?.let { list ->
            allowed(ADD)
            val added = list.map { r ->
                val a = server.user(r.need("accountID"))
                when (ch.members[a.id]?.status) {
                    0, 1 -> fail(E_ALREADY, "This recipient already in channel")
                    3 -> fail(E_BLACKLISTED, "Account is blacklisted")
                }
                if (!server.allowed(a, me.id, "groupInvite")) fail(E_PRIVACY, "User privacy disabled for this action")
                ChatMember(a.id, r.s("role")?.takeIf { it in ch.roles } ?: ch.defaultRole)
            }
            change(RECIPIENTS_ADD, obj("recipientsAdd" to added.map { obj("accountID" to it.accountId, "role" to it.role) })) {
                // history from before joining is not unread for them
                added.forEach { it.lastRead = ch.messages.lastEntry()?.key ?: 0L; ch.members[it.accountId] = it }
            }
        }
        params.strs("recipientsRemove")?.takeIf { it.isNotEmpty() }?.let { ids ->
            val blacklist = params.b("addToBlacklist") == true
            allowed(REMOVE)
            if (blacklist) allowed(BAN)
            ids.forEach { id ->
                if (id == ch.ownerId) fail(E_PARAMS, "The owner can't be removed")
                if (ch.members[id]?.present != true && !blacklist) fail(E_RECIPIENT, "Recipient not found in channel")
                if (id !in ch.members) server.user(id)
            }
            gone += ids
            change(RECIPIENTS_REMOVE, obj("recipientsRemove" to ids)) { ids.forEach { out(it, blacklist) } }
        }
        params.objs("recipientsChangeRole").takeIf { it.isNotEmpty() }?.let { list ->
            allowed(ROLES)
            val changed = list.map { r ->
                val x = ch.members[r.need("accountID")]?.takeIf { it.present } ?: fail(E_RECIPIENT, "Recipient not found in channel")
                x to (r.need("role").takeIf { it in ch.roles } ?: fail(E_ROLE, "Channel role not found"))
            }
            val media = obj("recipientsChangeRole" to changed.map { (x, role) -> obj("accountID" to x.accountId, "role" to role) })
            change(CHANGE_ROLE, media) { changed.forEach { (x, role) -> x.role = role } }
        }
        params.strs("recipientsBlacklisted")?.takeIf { it.isNotEmpty() }?.let { ids ->
            allowed(BAN)
            ids.forEach { id ->
                if (id == ch.ownerId) fail(E_PARAMS, "The owner can't be blacklisted")
                if (id !in ch.members) server.user(id)
            }
            gone += ids
            change(BLACKLISTED, obj("recipientsBlacklisted" to ids)) { ids.forEach { out(it, true) } }
        }
        params.strs("recipientsWhitelisted")?.takeIf { it.isNotEmpty() }?.let { ids ->
            allowed(BAN)
            change(WHITELISTED, obj("recipientsWhitelisted" to ids)) {
                ids.forEach { id -> ch.members[id]?.takeIf { it.status == 3 }?.apply { status = 0; blockedBy = null; blockedAt = null } }
            }
        }

        actions.forEach { it() }
        val posted = changes.map { (type, media) -> server.post(ch, me.id, type, obj("channel" to media)) }
        when {
            posted.isNotEmpty() -> server.push(ch, ch.present() + gone, posted)
            seen != null || delivered != null -> server.push(ch, ch.present())
            else -> server.push(ch, listOf(me.id))
        }
        obj("url" to ch.url.takeIf { params.has("url") }, "recipients" to listOf(ch.recipientJson(m, me.id)))
    }

    // Mute / snooze the direct chat with an account (kept for the chat when it does not exist yet).
    on("channel.update.delivery") {
        val other = server.user(params.need("accountId")).id
        val option = params.i("deliveryOption") ?: fail(E_PARAMS, "Missing deliveryOption")
        val until = snoozeEnd(option, params.d("snoozeTtl"))
        val ch = server.findDm(me.id, other)
        if (ch == null) server.chat.dmDelivery[me.id to other] = option to until
        else {
            ch.members.getValue(me.id).apply { delivery = option; snoozeTtl = until }
            server.push(ch, listOf(me.id))
        }
        JsonObject()
    }

    // What an account may do in its direct chat with the caller: the chat's role "@<account>".
    on("channel.update.permission") {
        val other = server.user(params.need("accountID")).id
        val permissions = params.ints("permissions")
        val ch = server.findDm(me.id, other)
        if (ch == null) server.chat.dmPermissions[me.id to other] = permissions
        else {
            ch.roles["@$other"] = ChatRole("@$other", "nothing", permissions)
            server.push(ch, ch.present())
        }
        JsonObject()
    }

    on("channel.action") {
        val ch = channel(params.s("id"))
        val action = params.need("action").takeIf { it in ACTIONS } ?: fail(E_PARAMS, "Unknown action")
        val note = obj("id" to ch.id, "actionType" to action, "accountID" to me.id)
        (ch.present() - me.id).forEach { id -> server.sessionsOf(id).forEach { server.direct(it, "channel.action.notify", note) } }
        JsonObject()
    }

    on("channel.get.call") { obj("activeCall" to channel(params.s("channelId"), readOnly = true).activeCall) }

    on("url.check") {
        val url = params.need("url")
        obj("isExist" to server.chat.channels.values.any { it.url.equals(url, true) })
    }

    on("content.link.preview") { linkPreview(params.need("link")) }

    // ---- messages ----

    // New messages go to the other members; the sender's app keeps its own copy and takes the ids from the answer.
    on("message.bundle") {
        val ch = channel(params.s("channelId"))
        val responses = ArrayList<JsonObject>()
        val errors = JsonObject()
        val posted = ArrayList<ChatMessage>()
        params.objs("messages").forEach { p ->
            val localId = p.need("localId")
            try {
                val (msg, new) = send(ch, p, localId)
                if (new) posted += msg
                responses += obj("localId" to localId, "id" to msg.id.toString(), "createdAt" to msg.createdAt)
            } catch (e: ApiError) {
                errors.add(localId, errorJson(e.code, e.message ?: ""))
            }
        }
        if (posted.isNotEmpty()) server.push(ch, ch.present() - me.id, posted)
        obj("responses" to responses, "errors" to errors.takeIf { it.size() > 0 })
    }

    on("message.new") {
        val ch = channel(params.s("channelId"))
        val (msg, new) = send(ch, params, params.s("localId"))
        if (new) server.push(ch, ch.present() - me.id, listOf(msg))
        obj("localId" to params.s("localId"), "id" to msg.id.toString(), "createdAt" to msg.createdAt)
    }

    // after / before include the message given; the app drops it where it holds it already.
    on("message.get") {
        val ch = channel(params.s("channelId"), readOnly = true)
        val ids = params.strs("id").orEmpty().mapNotNull { it.toLongOrNull() }
        val limit = (params.i("limit") ?: 50).coerceIn(1, 200)
        val visible = ch.visible(me.id)
        val found = when (params.s("order")) {
            "after" -> visible.filter { it.id >= (ids.firstOrNull() ?: 0L) }.take(limit)
            "before" -> visible.filter { it.id <= (ids.firstOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE) }.takeLast(limit)
            "specific" -> visible.filter { it.id in ids }
            else -> fail(E_PARAMS, "order is after, before or specific")
        }
        obj("messages" to found.map { it.json(me.id) })
    }

    on("message.edit") {
        val ch = channel(params.s("channelId"))
        val msg = ch.message(params.s("id"))
        if (msg.author != me.id) fail(E_EDIT, "Do not have permission to edit message")
        if (msg.state == DELETED) fail(E_EDIT_RESULT, "The message is deleted")
        params.o("media")?.let { server.checkFiles(it); msg.media = it }
        params.s("text")?.let { msg.body = it }
        params.get("entities")?.takeIf { it.isJsonArray }?.let { msg.entities = it }
        if (params.i("state") == DELETED) ch.erase(msg) else msg.state = params.i("state") ?: EDITED
        msg.updatedAt = now()
        server.push(ch, ch.present(), listOf(msg))
        JsonObject()
    }

    on("message.delete") {
        val ch = channel(params.s("channelId"))
        val msgs = (params.strs("ids") ?: fail(E_PARAMS, "Missing ids")).map { ch.message(it) }
        if (params.b("deleteForAll") == true) {
            msgs.forEach { if (it.author != me.id) ch.need(me.id, DELETE) }
            msgs.forEach { ch.erase(it) }
            server.push(ch, ch.present(), msgs)
        } else {
            msgs.forEach { it.deletedFor[me.id] = now() }
            server.push(ch, listOf(me.id), msgs)
        }
        JsonObject()
    }

    // Clears the history for the caller only.
    on("message.clear") {
        val ch = channel(params.s("channelId"))
        ch.members.getValue(me.id).apply {
            clearedTo = maxOf(clearedTo, ch.messages.lastEntry()?.key ?: 0L)
            lastRead = maxOf(lastRead, clearedTo)
        }
        server.push(ch, listOf(me.id))
        JsonObject()
    }

    // Each other member's status of the message, as MessageStatus ordinals (NEW 1, DELIVERED 2, SEEN 3).
    on("message.get.status") {
        val ch = channel(params.s("channelId"))
        val msg = ch.message(params.s("id"))
        obj("accountIds" to ch.members.values.filter { it.status == 0 && it.accountId != msg.author }.map {
            obj("accountID" to it.accountId, "status" to when {
                it.lastRead >= msg.id -> 3
                it.lastDelivered >= msg.id -> 2
                else -> 1
            })
        })
    }

    on("message.reaction") {
        val ch = channel(params.s("channelId"))
        val msg = ch.message(params.s("id"))
        if (!ch.can(me.id, SEND)) fail(300008, "No permission to react in this channel")
        if (msg.state == DELETED) fail(E_MESSAGE, "Message not found")
        val reaction = params.need("reaction")
        val add = when (params.s("action")) {
            "add" -> true
            "remove" -> false
            else -> fail(E_PARAMS, "action is add or remove")
        }
        msg.reactions.removeIf { it.accountId == me.id && it.reaction == reaction }
        if (add) msg.reactions += ChatReaction(me.id, reaction, now())
        server.push(ch, ch.present(), listOf(msg))
        JsonObject()
    }

    // byAccountId: only the caller's own reactions (the app checks which reactions are its own).
    on("message.reaction.get") {
        val ch = channel(params.s("channelId"), readOnly = true)
        val msg = ch.message(params.s("id"))
        val reaction = params.s("reaction")
        val after = params.d("minCreatedAt") ?: -1.0
        val list = msg.reactions.filter {
            (reaction == null || it.reaction == reaction) && it.at > after && (params.b("byAccountId") != true || it.accountId == me.id)
        }
        obj("reactions" to list.take((params.i("limit") ?: list.size).coerceAtLeast(0)).map {
            obj("messageId" to msg.id.toString(), "accountID" to it.accountId, "reaction" to it.reaction, "createdAt" to it.at)
        }, "counts" to msg.reactions.groupingBy { it.reaction }.eachCount())
    }

    on("message.to.sms") {
        val ch = channel(params.s("channelId"))
        val msg = ch.message(params.s("messageId"))
        if (msg.author != me.id) fail(E_EDIT, "Only the author's message can go as an SMS")
        ch.need(me.id, SMS)
        msg.type = SMS_TYPE
        msg.media = obj("sms" to obj("id" to params.need("smsId"), "origin" to params.need("origin"),
            "destination" to params.need("destination"), "parts" to params.i("parts")))
        msg.updatedAt = now()
        server.push(ch, ch.present(), listOf(msg))
        JsonObject()
    }
}
