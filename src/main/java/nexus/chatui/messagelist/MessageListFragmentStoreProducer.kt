/*
 * Gives the ViewModelStore of the lazily resolved owner, so ViewModels are held in that owner's
 * store.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

internal class MessageListFragmentStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return ownerDelegate.value.viewModelStore
    }
}
