/*
 * RxJava error consumer that drops any Throwable passed to it.
 */
package nexus.chatui.messagelist

import io.reactivex.rxjava3.functions.Consumer

private object IgnoreError15 : Consumer<Throwable> {
    override fun accept(it: Throwable) {}
}
