/*
 * Swallows any Throwable passed to it, so the error is dropped.
 */
package us.jalrelin.app.ui

import io.reactivex.rxjava3.functions.Consumer

internal object IgnoreSubscribeError4 : Consumer<Throwable> {

    override fun accept(t: Throwable) {

    }

}
