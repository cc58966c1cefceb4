/*
 * Loads up to 1000 locally stored channels into observable state and filters that cached list by
 * text. search only sees what loadChannels last stored.
 */
package nexus.chatui.contact

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.core.NCPCore

class ShareChatsViewModel : ViewModel() {

    val channels = MutableLiveData<List<ChannelObject>>()

    fun loadChannels() {
        viewModelScope.launch {
            // The value is assigned inside viewModelScope, which runs on the main dispatcher, so
            // setting value directly on the LiveData is allowed here.
            channels.value =
                getChatKit(NCPCore.instance).channel.getLocalChannelsList(1000, 0)
        }
    }

    // Direct and saved chats also match on the owner's display name; every chat matches on its title.
    fun search(text: String): List<ChannelObject> =
        channels.value?.filter {
            // Matching ignores case, and a null title or owner name never matches. Before the
            // first load finishes, channels.value is null and every search returns an empty list.
            if (it.isDmOrSaved && it.owner?.displayName?.contains(
                    text,
                    true
                ) == true
            ) {
                true
            } else {
                it.title?.contains(
                    text,
                    true
                ) == true
            }
        } ?: emptyList()
}
