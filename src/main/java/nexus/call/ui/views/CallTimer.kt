package nexus.call.ui.views

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs the callback on the main thread at a fixed interval, from start until cancel.
 */
class CallTimer(private val callback: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var interval = 0L
    private var lastReportedTime = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // The next tick keeps to the grid of the start time, however long this one took.
            lastReportedTime += interval
            callback()
            val now = SystemClock.uptimeMillis()
            while (lastReportedTime + interval <= now) lastReportedTime += interval
            handler.postAtTime(this, lastReportedTime + interval)
        }
    }

    fun start(interval: Long): Boolean {
        if (interval <= 0) return false
        cancel()
        this.interval = interval
        lastReportedTime = SystemClock.uptimeMillis() - interval
        running = true
        handler.post(tick)
        return true
    }

    fun cancel() {
        running = false
        handler.removeCallbacks(tick)
    }
}
