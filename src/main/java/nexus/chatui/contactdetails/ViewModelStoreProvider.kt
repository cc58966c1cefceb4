/*
 * Returns the ViewModelStore of the lazily resolved owner. The owner is resolved on the first
 * call, and the same owner is reused after that.
 */
package nexus.chatui.contactdetails

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProvider(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
