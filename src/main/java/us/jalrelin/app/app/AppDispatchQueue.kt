package us.jalrelin.app.app

import android.os.Handler
import android.os.HandlerThread

/**
 * A named background thread that runs posted work one piece at a time, in order.
 */
class AppDispatchQueue(threadName: String) {

    private val thread = HandlerThread(threadName).apply { start() }
    private val handler = Handler(thread.looper)

    fun postRunnable(runnable: Runnable) {
        handler.post(runnable)
    }
}
