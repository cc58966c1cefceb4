package nexus.chatui.helpers

import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.utils.Dates
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.models.AccountObject

/**
 * Keeps the fragment's current player and playing flag in step with the player, so pausePlayer
 * and onDestroy reach it; the screen stays on while it plays.
 */
internal fun playerStateListener(fragment: PhotoViewerFragment, player: ExoPlayer): Player.Listener =
    object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                fragment.currentPlayer = player
                fragment.isPlaying = true
            } else if (fragment.currentPlayer === player) {
                fragment.isPlaying = false
            }
            if (fragment.currentPlayer === player) fragment.view?.keepScreenOn = isPlaying
        }
    }

/**
 * Downloads the channel's full avatar and shows it; the spinner goes away when the load ends.
 */
internal suspend fun channelLogoLoad(channel: ChannelObject, fragment: PhotoViewerFragment) {
    try {
        channel.loadAvatar(false)?.collect { file ->
            withContext(Dispatchers.Main) { fragment.setAvatar(null, file?.absolutePath) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        withContext(Dispatchers.Main) { fragment.progressView.visibility = View.GONE }
    }
}

/**
 * Downloads the account's full avatar and shows it; the spinner goes away when the load ends.
 */
internal suspend fun accountImageLoad(account: AccountObject, fragment: PhotoViewerFragment) {
    try {
        account.loadAvatar(false).collect { file ->
            withContext(Dispatchers.Main) { fragment.setAvatar(null, file.absolutePath) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        withContext(Dispatchers.Main) { fragment.progressView.visibility = View.GONE }
    }
}

/**
 * Shows who sent the message and when, as the toolbar subtitle.
 */
internal suspend fun bottomInfoLoad(msg: MessageObject, fragment: PhotoViewerFragment) {
    val owner = NCPCore.instance.getAccount().getAccountByIdSync(msg.ownerId)
    val info = listOfNotNull(owner?.displayName, Dates.getChatDetailsTime(msg.createdAt)).joinToString(", ")
    withContext(Dispatchers.Main) { fragment.toolbar.subtitle = info }
}
