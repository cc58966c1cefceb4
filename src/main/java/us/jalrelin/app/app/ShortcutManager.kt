/*
 * Publishes dynamic launcher shortcuts for the most recently updated local chat channels, each
 * opening that chat in MainActivity and marked as a text and image share target.
 * createOrUpdateShortCuts first removes every existing dynamic shortcut and then stops if no
 * account is current. Otherwise it starts an IO coroutine that fetches the channels and builds a
 * label and icon for each, based on whether it is saved messages, a direct message or a group or
 * broadcast. The finished list is registered on the main dispatcher, and any exception is logged,
 * which leaves the shortcuts removed.
 */
package us.jalrelin.app.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.chat.getChatKit
import nexus.core.NCPCore
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.utils.ImageUtils

object ShortcutManager {
    /**
     * Upper bound on the channels fetched, passed with 0 as the second argument of
     * getLocalChannelsList.
     */
    private const val sortCutCount = 3
    /**
     * Both categories are attached to every shortcut built below.
     */
    private const val TEXT_SHARE = "us.jalrelin.app.category.TEXT_SHARE_TARGET"
    private const val IMAGE_SHARE = "us.jalrelin.app.category.IMAGE_SHARE_TARGET"

    fun createOrUpdateShortCuts(context:Context) {
        val shortCutsInfoList = mutableListOf<ShortcutInfoCompat>()
        // remove all previous shorts cuts
        removeAllShortcuts(context)

        // Removal runs before this check, so with no current account no shortcuts remain at all.
        if(NCPCore.instance.currentAccount == null)return

        // The scope is not kept, so this function returns before any shortcut exists and callers
        // cannot wait for completion.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val channelRepo = getChatKit(NCPCore.instance).channel
                // Sorting by updatedAt, newest first, only orders the channels already fetched and
                // does not change which ones are included.
                val channels = channelRepo.getLocalChannelsList(sortCutCount,0).sortedByDescending { it.updatedAt }
                channels.forEach { channel ->
                    if(channel.channelId != null) {
                        // Channels without an id are skipped because the id is needed for the
                        // shortcut id and the intent extra.
                        var iconUrl: String?
                        var titleShort: String? = null
                        var icon: IconCompat? = null
                        val extras = Bundle()

                        if (channel.isSavedMessage) {
                            titleShort = context.getString(R.string.saved_messages)
                            icon = IconCompat.createWithResource(
                                context,
                                R.drawable.ic_saved_messages,
                            )

                        } else if (channel.isDirectMessage) {
                            // A direct message with no owner leaves the title and icon null, so
                            // the label falls back to the chat string below.
                            val contact = channel.owner
                            if (contact != null) {
                                // A null or empty display name gives the user string, so the !!
                                // below is reached only for a non-empty name.
                                titleShort = if (TextUtils.isEmpty(contact.displayName)) {
                                    context.getString(R.string.user)

                                } else {
                                    contact.displayName!!
                                }

                                iconUrl = contact.displayAvatar
                                // The title is resolved first because getAvatar receives it
                                // together with the avatar URL.
                                val bitmap = ImageUtils.getAvatar(iconUrl, titleShort)
                                icon = IconCompat.createWithBitmap(bitmap)
                            }
                        } else {
                            titleShort = channel.title
                            if (TextUtils.isEmpty(titleShort)) {
                                val resId = if (channel.isBroadcast) R.string.channel else R.string.group
                                titleShort = context.getString(resId)
                            }

                            iconUrl = channel.localThumbUrl
                            // The file URL is used only when the thumbnail is null, so an empty
                            // thumbnail string is kept.
                            if (iconUrl == null) {
                                iconUrl = channel.localFileUrl
                            }
                            val bitmap = ImageUtils.getAvatar(iconUrl, titleShort)
                            icon = IconCompat.createWithBitmap(bitmap)

                        }

                        // define channel id
                        extras.putString(
                            "EXTRA_LOCAL_CHANNEL_ID",
                            channel.channelId
                        )


                        // The channel id is also the shortcut id, so each channel maps to one
                        // shortcut id.
                        val shortCut = ShortcutInfoCompat.Builder(
                            context, channel.channelId!!
                        )
                            .setShortLabel(titleShort ?: context.getString(R.string.chat))
                            .setIcon(icon)
                            .setIntent(Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CHAT_BY_ID).putExtras(extras))
                            .setCategories(setOf(TEXT_SHARE, IMAGE_SHARE))
                            .setPerson(
                                Person.Builder()
                                    .setIcon(icon)
                                    .setName(titleShort)
                                    .build()
                            )
                            .build()

                        shortCutsInfoList.add(shortCut)
                    }
                }

                // The shortcuts are registered together, on the main dispatcher, only after every
                // channel has been processed.
                withContext(Dispatchers.Main) {
                    ShortcutManagerCompat.addDynamicShortcuts(
                        context,
                        shortCutsInfoList
                    )

                    Log.d("ShortcutManager", "ShortCutsCreated:count = ${shortCutsInfoList.size}")
                }



            } catch (e:Exception) {
                Log.e("ShortcutManager", "createShortCuts: ", e)
            }
        }
    }

    /**
     * Also run at the start of createOrUpdateShortCuts, so each update replaces the full set.
     */
    fun removeAllShortcuts(context: Context) {
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
    }
}
