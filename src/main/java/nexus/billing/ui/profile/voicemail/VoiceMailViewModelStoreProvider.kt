/*
 * Returns the view model store of the lazily resolved owner; the first call creates the owner and
 * later calls reuse it.
 */
package nexus.billing.ui.profile.voicemail

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy

class VoiceMailViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
