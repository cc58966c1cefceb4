/*
 * Supplies CreationExtras for a ViewModel lookup: a non-null result from the given producer is
 * used as is, otherwise the extras come from the lazily resolved owner.
 */
package nexus.chatui.messagelist

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

internal class MessageListFragmentExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val extrasProducer = extrasProducer
        val extras = extrasProducer?.invoke()
        // With no producer, or one returning null, an owner lacking a default factory yields
        // CreationExtras.Empty.
        return if (extras != null) extras else {
            val owner = ownerDelegate.value
            if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
        }
    }
}
