package nexus.chat

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import nexus.chat.methods.chat.ChannelUpdate
import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.kit.AnyController
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

/**
 * Wraps channel socket requests as cold Observables. Each subscription sends its own request on
 * the io scheduler, and values and errors arrive on the Android main thread.
 */
public class ChannelController : AnyController() {

    /**
     * Creates a channel with the defined options
     * @param channelType: Channel type
     * @param recipients: Recipients, user Ids, emails or phone numbers
     * @param phoneNumber: Phone number (optional)
     * @param countryCode: Country code, used with phone number recipients (optional)
     * @param title: Title (optional)
     * @param topic: Topic (optional)
     * @param parentId: Parent ID (optional)
     * @param icon: Icon (optional), content id
     * @param nsfw: NSFW flag
     * @param visibility: Channel visibility
     */
    public fun createChannel(channelType: String,
                             recipients: Array<String>,
                             phoneNumber: String?,
                             countryCode: String?,
                             title: String?,
                             topic: String?,
                             parentId: String?,
                             icon: String?,
                             nsfw: Boolean,
                             visibility: String): Observable<ChannelObject> {
        // Params are passed by position, so this order must match the CreateChannel.Params
        // declaration. Note that countryCode comes before phoneNumber here, the reverse of this
        // method's own parameters.
        val req = CreateChannel(CreateChannel.Params(countryCode,
            phoneNumber,
            title,
            topic,
            parentId,
            icon,
            channelType,
            nsfw,
            recipients,
            visibility
        ))
        // The request object is built once per call, but every subscription to this Observable
        // sends it again. The stream never calls onComplete, so subscribers stay attached until
        // they dispose.
        return Observable.create { emitter ->

            // Execute request over the socket
            core.network.request(req) { response ->
                response.result?.let { resp ->
                    core.database.run { db ->
                        // Persist the created channel and emit it
                        val channel = db.saveChannel(resp.channel)
                        // The value emitted is the one returned by saveChannel, not the raw
                        // response channel. Emission waits until the database step has run, and
                        // nothing is saved or emitted when result is null.
                        emitter.onNext(channel)
                    }
                }
                // This is checked separately from result. A response carrying both emits the
                // channel first and then the error, and a response with neither emits nothing.
                response.error?.let { err ->
                    Logger.log(err)
                    // onError ends the stream, and the error is logged before subscribers see it.
                    emitter.onError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Update channel information
     * @param channelId: Channel ID
     * @param visibility: Channel visibility type
     * @param isActive: Channel status active, false = inactive
     * @param deliveryOption: Set channel delivery option of user
     * @param snoozeTtl: Snooze duration
     * @param lastDelivered: MessageId last framed
     * @param lastSeen: MessageId last viewed
     * @param pinnedId: MessageId pinned
     * @param unPinnedId: MessageId removed from pinned
     * @param title: Channel title
     * @param icon: Channel ImageId
     * @param description: Channel description
     * @param rolesAdd: Add channel user role
     * @param rolesRemove: Remove channel roles by Id
     * @param rolesUpdate: Update channel roles
     * @param recipientsAdd: Add channel recipients
     * @param recipientsRemove: Remove recipients by ids
     * @param addToBlacklist: Whether `recipientsRemove` users should be added to blacklist (blocked)
     * @param recipientsChangeRole: Update user roles
     * @param recipientsBlacklisted: Blacklist user ids (blocked)
     * @param recipientsWhitelisted: Whitelist user ids (unblocked)
     * @param url: Custom url address link
     */
    public fun requestChannelUpdate(channelId: String,
                                    visibility: String? = null,
                                    isActive: Boolean? = null,
                                    deliveryOption: Int? = null,
                                    snoozeTtl: Double? = null,
                                    lastDelivered: String? = null,
                                    lastSeen: String? = null,
                                    pinnedId: String? = null,
                                    unPinnedId: String? = null,
                                    title: String? = null,
                                    icon: String? = null,
                                    description: String? = null,
                                    rolesAdd: Array<PublicChannel.Role>? = null,
                                    rolesRemove: Array<String>? = null,
                                    rolesUpdate: Array<PublicChannel.Role>? = null,
                                    recipientsAdd: Array<PublicChannel.Recipients>? = null,
                                    recipientsRemove: Array<String>? = null,
                                    addToBlacklist: Boolean? = null,
                                    recipientsChangeRole: Array<PublicChannel.Recipients>? = null,
                                    recipientsBlacklisted: Array<String>? = null,
                                    recipientsWhitelisted: Array<String>? = null,
                                    url: String? = null): Observable<ChannelUpdate.Response> {
        // Only channelId is required; every other field defaults to null. The request is rebuilt
        // and resent on each subscription.
        return Observable.create { emitter ->

            // Create request
            val request = ChannelUpdate(ChannelUpdate.Params(
                channelId = channelId,
                visibility = visibility,
                isActive = isActive,
                deliveryOption = deliveryOption,
                snoozeTtl = snoozeTtl,
                lastDelivered = lastDelivered,
                lastSeen = lastSeen,
                pinnedId = pinnedId,
                unPinnedId = unPinnedId,
                title = title,
                icon = icon,
                description = description,
                rolesAdd = rolesAdd,
                rolesRemove = rolesRemove,
                rolesUpdate = rolesUpdate,
                recipientsAdd = recipientsAdd,
                recipientsRemove = recipientsRemove,
                addToBlacklist = addToBlacklist,
                recipientsChangeRole = recipientsChangeRole,
                recipientsBlacklisted = recipientsBlacklisted,
                recipientsWhitelisted = recipientsWhitelisted,
                url = url
            ))

            // Perform request
            core.network.request(request) { response ->
                response.result?.let { resp ->
                    emitter.onNext(resp)
                }
                // As with createChannel, this is independent of result, so one response can
                // produce both onNext and onError.
                response.error?.let { err ->
                    Logger.log(err)
                    // This terminates the stream. No onComplete follows a successful result.
                    emitter.onError(err)
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
