/*
 * Adapts an owner lambda to Function0, calling it again on every invoke without caching.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.ViewModelStoreOwner

internal class MessageListFragmentOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
