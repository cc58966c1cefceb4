/*
 * Calls the given producer again on every invocation and returns its owner without caching it.
 */
package nexus.chatui.contactdetails

import androidx.lifecycle.ViewModelStoreOwner

internal class StoreOwnerProvider(
    private val ownerProducer: Function0<ViewModelStoreOwner>
) : Function0<ViewModelStoreOwner> {

    override fun invoke() = ownerProducer()
}
