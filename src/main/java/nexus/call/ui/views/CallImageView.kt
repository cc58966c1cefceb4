/*
 * Shows a circular call avatar with a small online-state badge in its bottom-end corner. Each show
 * method first settles what to display: a contact's initials, an account, an account id, a channel
 * or a channel id. It then sends drawables or loaded avatar data through toGlide, which
 * circle-crops them into the image. The account and channel overloads share avatarJob, and each
 * cancels the previous job before launching, so a slower earlier load stops collecting. The badge
 * is resized once, after the first layout, from the image width.
 */
package nexus.call.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.math.min

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.call.R
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicProfile.OnlineState
import nexus.core.models.AccountObject

class CallImageView(context: Context) : FrameLayout(context) {
    val image = ImageView(context)
    val state = ImageView(context)
    /**
     * Latest job launched by the account or channel overloads; the contact overload and
     * showChannel's own lookup are not stored here.
     */
    private var avatarJob: Job? = null

    init {
        addView(image, ViewUtils.frameMatchMatch())

        image.setImageResource(R.drawable.ic_avatar)

        val p2 = Theme.dp(2f)
        addView(state, ViewUtils.frameParams(20, 20, Gravity.BOTTOM or Gravity.END))
        state.background = ViewUtils.getCircle(Theme.getColor("key_statusBg"))
        state.setPadding(p2, p2, p2, p2)
        state.visibility = View.GONE
        state.setImageResource(R.drawable.ic_invisible)

        image.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the badge is sized only on the first layout;
                // later size changes keep that size.
                image.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // A zero width means nothing was measured, so the 20x20 params from the init block
                // stay.
                if (image.width > 0) {
                    // status badge is 28% of the image width, clamped to 15..50 dp
                    val w = min(
                        max((image.width * 0.28).toInt(), Theme.dp(15f)),
                        Theme.dp(50f)
                    )
                    // For example, a 200 px image gives 56 px, which is used as long as it lies
                    // within the dp bounds.
                    state.layoutParams = ViewUtils.frameNoDp(w, w, Gravity.BOTTOM or Gravity.END)
                }
            }
        })
    }

    fun showResource(resourceId: Int) {
        try {
            toGlide(resourceId)
        } catch (ex: Exception) {
            Log.e("AvatarImageView", "showResource: $ex")
        }
    }

    fun showAvatar(
        contact: ContactObject,
        thumb: Boolean,
    ) {
        // The thumb flag plays no part here; only the initials drawable is passed, as a
        // placeholder with no model.
        state.visibility = View.GONE

        CoroutineScope(Dispatchers.Main).launch {
            toGlide(placeholder = ViewUtils.getEmptyAvatar(contact.initials))
        }
    }

    fun showAvatar(
        account: AccountObject,
        thumb: Boolean,
        showState: Boolean = true,
    ) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            image.colorFilter = null
            // The badge icon is set before its visibility is decided below.
            state.setImageResource(getStateResImg(account.state))

            // The initials placeholder shows while the avatar data is loaded.
            toGlide(placeholder = ViewUtils.getEmptyAvatar(account.displayName ?: account.accountId))

            // The badge is shown only when showState is true and the status is ACTIVE or INACTIVE.
            state.visibility =
                if (showState && (account.status == "ACTIVE" || account.status == "INACTIVE")) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // Deleted accounts get a fixed icon and skip the remote load; the badge visibility
            // chosen above stays.
            if (account.isDeleted) {
                showResource(R.drawable.ic_deleted_account)
                return@launch
            }

            if (account.remoteFileId != null) {
                // Each emitted value replaces the image, until the flow ends or this job is
                // cancelled.
                account.loadAvatar(thumb).collect {
                    toGlide(it)
                }
            }
        }
    }

    fun showAvatar(
        accountId: String,
        thumb: Boolean,
        showState: Boolean = true,
    ) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            val controller = getAccount(NCPCore.getInstance())
            val account = controller.getAccountByIdSync(accountId)

            if (account != null)
                // The nested call cancels this outer job and stores its own, so later calls cancel
                // the inner load.
                showAvatar(account, thumb, showState)
            else
                toGlide(img = ViewUtils.getEmptyAvatar(null))
        }
    }

    fun showChannel(
        channelId: String,
        thumb: Boolean,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val controller = getChatKit(NCPCore.getInstance()).channel
            val channel = controller.getByChannelIdSync(channelId)

            if (channel != null) showAvatar(channel, thumb)
            else toGlide(img = ViewUtils.getEmptyAvatar(null))
        }
    }

    fun showAvatar(
        channel: ChannelObject,
        thumb: Boolean,
    ) {
        avatarJob?.cancel()
        avatarJob = CoroutineScope(Dispatchers.Main).launch {
            if (channel.isSavedMessage) {
                state.visibility = View.GONE
                // Saved-message channels get a fixed icon and no badge.
                showResource(R.drawable.ic_saved_messages)
                return@launch
            }

            if (channel.isDirectMessage) {
                val owner = channel.owner
                // A direct message shows the owner's account avatar and badge, falling back to a
                // lookup by ownerId; with neither, the image is left unchanged.
                if (owner != null)
                    showAvatar(owner, thumb)
                else
                    channel.ownerId?.let { showAvatar(it, thumb) }
                return@launch
            }

            state.visibility = View.GONE

            toGlide(placeholder = ViewUtils.getEmptyAvatar(channel.title ?: channel.channelId))

            if (channel.remoteFileId != null) {
                // loadAvatar may return null, and the safe call then skips collecting.
                channel.loadAvatar(thumb)?.collect {
                    toGlide(it)
                }
            }
        }
    }

    fun toGlide(img: Any? = null, placeholder: Drawable? = null) {
        try {
            // into(image) replaces any earlier request on this ImageView, so the newest call wins;
            // failures are only logged.
            Glide.with(context)
                .load(img)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .circleCrop()
                .placeholder(placeholder)
                .into(image)
        } catch (ex: Exception) {
            Log.e("AvatarImageView", "toGlide: $ex")
        }

    }

    companion object {
        fun getStateResImg(state: String?): Int {
            var img = R.drawable.ic_invisible

            if (state != null) {
                // A null state gives the invisible icon; a string that is not an OnlineState name
                // makes valueOf throw, and this method does not catch it.
                when (OnlineState.valueOf(state)) {
                    OnlineState.INV,
                    OnlineState.OFF -> img = R.drawable.ic_invisible

                    OnlineState.ON -> img = R.drawable.ic_online
                    OnlineState.IDL -> img = R.drawable.ic_idle
                    OnlineState.DND -> img = R.drawable.ic_dnd
                    else -> {}
                }
            }

            return img
        }
    }
}
