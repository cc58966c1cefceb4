package nexus.chatui.contact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.chat.chatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.utils.PhoneNumUtils
import nexus.core.NCPCore

internal suspend fun SelectContactActivity.createChannelByNumber(number: String){
    var channel :ChannelObject? = NCPCore.getInstance().chatKit.channel.createDMAsync(number,PhoneNumUtils.getCountryByCode(number))
    // The result handler touches dialogs and views, so it runs on the main thread.
    withContext(Dispatchers.Main){
        openChannelAfterCreate(channel)
    }
}
