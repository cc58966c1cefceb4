package nexus.chatui.contact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.chat.chatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.utils.PhoneNumUtils
import nexus.core.NCPCore

internal suspend fun SelectContactActivity.createChannelByNumber(number: String){
    // A refused number ends in an error: no chat, which the handler tells.
    var channel :ChannelObject? = runCatching { NCPCore.getInstance().chatKit.channel.createDMAsync(number,PhoneNumUtils.getCountryByCode(number)) }.getOrNull()
    // The result handler touches dialogs and views, so it runs on the main thread.
    withContext(Dispatchers.Main){
        openChannelAfterCreate(channel)
    }
}
