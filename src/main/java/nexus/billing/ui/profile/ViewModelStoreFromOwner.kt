/*
 * Returns the ViewModelStore of the lazily resolved owner; the owner is only resolved when this is
 * first called.
 */
package nexus.billing.ui.profile

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy
import kotlin.jvm.internal.Lambda

private class ViewModelStoreFromOwner(private val ownerDelegate: Lazy<ViewModelStoreOwner>)
    : Lambda<ViewModelStore>(0),
      () -> ViewModelStore
{
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
