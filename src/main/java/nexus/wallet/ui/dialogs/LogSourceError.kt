/*
 * An Rx error consumer that logs each throwable under a fixed tag.
 */
package nexus.wallet.ui.dialogs

import io.reactivex.rxjava3.functions.Consumer
import nexus.core.util.Logger

internal object LogSourceError : Consumer<Throwable> {
	override fun accept(error: Throwable) {
		Logger.log("loadProfileSourceMain", error)
	}
}
