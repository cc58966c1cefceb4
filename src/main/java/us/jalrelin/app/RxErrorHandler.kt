package us.jalrelin.app

import android.util.Log

import io.reactivex.rxjava3.functions.Consumer

/**
 * Global RxJava error handler: errors no subscriber handled are logged instead of crashing the
 * process.
 */
internal object RxErrorHandler : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Log.e("MainController", "RxJavaPlugins: ", throwable)
  }
}
