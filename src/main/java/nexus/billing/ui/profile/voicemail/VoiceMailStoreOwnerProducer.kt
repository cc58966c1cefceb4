/*
 * Casts whatever ownerProducer returns to a ViewModelStoreOwner; any other type throws
 * ClassCastException.
 */
package nexus.billing.ui.profile.voicemail

import androidx.lifecycle.ViewModelStoreOwner

class VoiceMailStoreOwnerProducer(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
