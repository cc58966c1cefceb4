/*
 * Buffers navigation records in memory and passes them in batches to the system setAppNavigation
 * call on an IO coroutine. A batch is sent once at least five records are held while the network
 * is connected, or when the app closes with any records pending.
 */
package nexus.core.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nexus.core.NCPCore
import nexus.core.controllers.system
import nexus.core.methods.system.SetAppNavigation

object AppNavigation {
    const val ActionOpen = "open"
    private val navigations = ArrayList<SetAppNavigation.Navigation>()

    fun add(navigation: SetAppNavigation.Navigation) {
        navigations.add(navigation)

        // Below five nothing is sent; if offline, records keep piling up and each later add
        // retries.
        if (navigations.size < 5) {
            return
        }

        if (NCPCore.getInstance().network.isConnected()) {
            sendStats()
        }
    }

    fun appClosed() {
        if (navigations.isNotEmpty() && NCPCore.getInstance().network.isConnected()) {
            sendStats()
        }
    }

    // -- private
    private fun sendStats() {
        // Copy and clear before launching, so records added while the coroutine runs start a new
        // batch.
        val navigationArray = navigations.toTypedArray()
        navigations.clear()
        CoroutineScope(Dispatchers.IO).launch {
            NCPCore.getInstance().system.setAppNavigation(navigationArray)
        }
    }
}
