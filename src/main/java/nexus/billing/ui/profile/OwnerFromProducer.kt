/*
 * Wraps an owner-producing function as a no-argument function; each call runs the producer again
 * and returns its result, with nothing cached.
 */
package nexus.billing.ui.profile

import androidx.lifecycle.ViewModelStoreOwner

import kotlin.jvm.internal.Lambda

private class OwnerFromProducer(private val ownerProducer: () -> ViewModelStoreOwner) : Lambda<ViewModelStoreOwner>(0),
                                                                                        () ->
                                                                                        ViewModelStoreOwner
{
    override fun invoke() = ownerProducer()
}
