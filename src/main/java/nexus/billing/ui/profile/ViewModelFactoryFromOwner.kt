/*
 * Picks the ViewModel factory. It uses the owner's default factory when the owner offers one,
 * otherwise the fragment's own default factory.
 */
package nexus.billing.ui.profile

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy
import kotlin.jvm.internal.Lambda

private class ViewModelFactoryFromOwner(
        private val fragment: Fragment,
        private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Lambda<ViewModelProvider.Factory>(0), () -> ViewModelProvider.Factory {
    /**
     * Reading ownerDelegate.value resolves the lazy owner on the first call; later calls reuse it.
     */
    override fun invoke() = ownerDelegate.value
            .let { owner ->
                if (owner is HasDefaultViewModelProviderFactory) {
                    owner.defaultViewModelProviderFactory
                } else {
                    null
                }
            } ?: fragment.defaultViewModelProviderFactory
}
