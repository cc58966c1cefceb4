/*
 * A round avatar view that shows an image loaded through Glide, with a small online-state badge in
 * the bottom end corner. Each showAvatar overload cancels the previous avatarJob and starts a new
 * main-thread coroutine. That coroutine first shows a generated initials placeholder and sets the
 * badge, then passes every item from an avatar file flow to toGlide, so each new item replaces the
 * one before. The overloads that take an account id or a direct-message channel look up or pick an
 * account and then call the AccountObject overload.
 */
package nexus.chatui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.load.engine.DiskCacheStrategy

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.utils.GlideApp
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.controllers.getFile
import nexus.core.extentions.initials
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class AvatarImageView(context: Context) : FrameLayout(context) {

    val image = ImageView(context)
    val state = ImageView(context)
    /**
     * The coroutine of the latest showAvatar call; it is cancelled before a new one starts, so a
     * slow load for an earlier subject, such as a reused list row, cannot overwrite the current
     * avatar.
     */
    private var avatarJob: Job? = null

    companion object {
        /**
         * A null state gives the invisible icon, as do INV and OFF; a string that is not the name
         * of an OnlineState constant makes valueOf throw IllegalArgumentException.
         */
        fun getStateResImg(state: String?): Int {
            var img = R.drawable.ic_invisible
            state?.let {
                when (PublicProfile.OnlineState.valueOf(it)) {
                    PublicProfile.OnlineState.INV, PublicProfile.OnlineState.OFF -> {
                        img = R.drawable.ic_invisible
                    }

                    PublicProfile.OnlineState.ON -> {
                        img = R.drawable.ic_online
                    }

                    PublicProfile.OnlineState.IDL -> {
                        img = R.drawable.ic_idle
                    }

                    PublicProfile.OnlineState.DND -> {
                        img = R.drawable.ic_dnd
                    }
                }

            }
            return img
        }
    }

    init {
        addView(image, ViewUtils.frameMatchMatch())
        image.setImageResource(R.drawable.ic_avatar)

        // The badge starts at this fixed size and is resized once the image has been laid out.
        addView(state, ViewUtils.frameParams(20, 20, Gravity.END or Gravity.BOTTOM))
        state.background = ViewUtils.getCircle(Theme.getColor("key_statusBg"))
        Theme.dp(2f).let {
            state.setPadding(it, it, it, it)
        }
        // Stays hidden until a showAvatar overload decides to show it.
        state.visibility = View.GONE
        state.setImageResource(R.drawable.ic_invisible)

        // Scale the state badge to the laid-out avatar size
        image.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the badge is sized only once;
                // later size changes of the image do not resize it.
                image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (image.width > 0) {
                    // The badge width is 28% of the image width, kept between 15dp and 40dp; if dp
                    // equals px, a 100px image gives 28px and a 200px image gives 56px, which is
                    // capped to 40px.
                    val w = min(
                        max(
                            (image.width * 0.28).toInt(),
                            Theme.dp(15f)
                        ),
                        Theme.dp(40f)
                    )
                    // Uses frameNoDp because w is already in pixels.
                    state.layoutParams = ViewUtils.frameNoDp(w, w, Gravity.END or Gravity.BOTTOM)
                }
            }
        })
    }

    /**
     * Errors are logged and not passed on to the caller.
     */
    fun showResource(resourceId: Int) {
        try {
            toGlide(resourceId)
        } catch (ex: Exception) {
            Log.e("AvatarImageView", "showResource: $ex")
        }
    }

    /**
     * Only the initials placeholder is shown; no file is loaded and the badge is hidden.
     */
    fun showAvatar(contact: ContactObject, thumb: Boolean) {
        state.visibility = GONE
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            toGlide(null, ViewUtils.getEmptyAvatar(contact.initials))
        }
    }

    fun showAvatar(account: AccountObject, thumb: Boolean, showState: Boolean = true) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            // Removes any tint left on the image from its earlier use.
            image.colorFilter = null
            state.setImageResource(getStateResImg(account.state))
            toGlide(null, ViewUtils.getEmptyAvatar(account.displayName ?: account.accountId))
            // The badge shows only when showState is true and the status is ACTIVE or INACTIVE;
            // any other status hides it.
            state.visibility = account.let {
                if (showState && (it.status == "ACTIVE" ||
                    it.status == "INACTIVE")) {
                    VISIBLE
                } else {
                    GONE
                }
            }

            // A deleted account gets a fixed icon in place of its file.
            if (account.isDeleted) {
                showResource(R.drawable.ic_deleted_account)
            } else {
                if (account.remoteFileId != null) {
                    // If the flow emits nothing, the initials placeholder stays on screen.
                    account.loadAvatar(thumb).collect { finObj ->
                        toGlide(finObj)
                    }
                }
            }
        }
    }

    fun showAvatar(profile: PublicProfile, thumb: Boolean, showState: Boolean = true) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            state.setImageResource(getStateResImg(profile.presence?.state))
            // If the first and last names give empty initials, the account ID is used for the
            // placeholder instead.
            String.initials(profile.firstName, profile.lastName).let { name ->
                toGlide(null, ViewUtils.getEmptyAvatar(name.ifEmpty {
                    profile.accountID
                }))
            }

            state.visibility = profile.let {
                if (showState && (it.status == "ACTIVE" ||
                    it.status == "INACTIVE")) {
                    VISIBLE
                } else {
                    GONE
                }
            }

            if (profile.status == "DELETED") {
                showResource(R.drawable.ic_deleted_account)
            } else {
                profile.avatar?.let {
                    // catch logs a failed load and ends the flow without an error, so the
                    // placeholder stays on screen.
                    getFile(NCPCore.instance)
                        .loadAvatar(it, null, null, thumb).catch { ex ->
                            Logger.log("showAvatar:loadAvatar", ex.message ?: "")
                        }.collect { finObj ->
                            toGlide(finObj)
                        }
                }
            }
        }
    }

    fun showAvatar(accountId: String, thumb: Boolean, showState: Boolean = true) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            // If no account is found, the view keeps what it showed before; if one is found, the
            // nested call cancels this job and runs the load in a new avatarJob.
            getAccount(NCPCore.instance).getAccountByIdSync(accountId)?.let { entity ->
                showAvatar(entity, thumb, showState)
            }
        }
    }

    fun showAvatar(channel: ChannelObject, thumb: Boolean) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            // A saved-messages channel is checked first, so it gets the fixed icon even if it is
            // also a direct message.
            if (channel.isSavedMessage) {
                state.visibility = GONE
                showResource(R.drawable.ic_saved_messages)
            } else {
                if (channel.isDirectMessage) {
                    // A direct message shows its owner's avatar, using the overload that matches
                    // the owner's type; with no owner, the view is left unchanged.
                    channel.owner?.let { it1 -> showAvatar(it1, thumb) }
                } else {
                    state.visibility = GONE
                    toGlide(null, ViewUtils.getEmptyAvatar(channel.title ?: channel.channelId))
                    channel.remoteFileId?.let {
                        channel.loadAvatar(thumb)?.collect { finObj ->
                            toGlide(finObj)
                        }
                    }
                }
            }
        }
    }

    fun showAvatar(channel: PublicChannel, thumb: Boolean) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            // A null ownerId, or an id with no matching account, leaves the view unchanged.
            if (channel.channelType == "DM") {
                channel.ownerId?.let {
                    getAccount(NCPCore.instance).getAccountByIdSync(it)
                }?.let {
                    showAvatar(it, thumb)
                }
            } else {
                if (channel.channelType == "Saved") {
                    state.visibility = GONE
                    showResource(R.drawable.ic_saved_messages)
                } else {
                    state.visibility = GONE
                    toGlide(null, ViewUtils.getEmptyAvatar(channel.title ?: channel.id))
                    channel.icon?.let { id ->
                        getFile(NCPCore.instance)
                            .loadAvatar(id, null, null, thumb)
                            .catch { ex ->
                                Logger.log("showAvatar:loadChannelIcon", ex.message ?: "")
                            }.collect { finObj ->
                                toGlide(finObj)
                            }
                    }
                }
            }
        }
    }

    /**
     * A null img with a placeholder shows only the placeholder; every result is cropped to a
     * circle.
     */
    fun toGlide(img: Any? = null, placeholder: Drawable? = null) {
        try {
            // Loading into the same ImageView again replaces Glide's earlier request for that
            // view.
            GlideApp.with(context)
                .load(img)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .circleCrop()
                .placeholder(placeholder)
                .into(image)
        } catch (ex: Exception) {
            Log.e("AvatarImageView", "toGlide: $ex")
        }
    }
}
