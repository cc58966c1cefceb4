package us.jalrelin.app.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells listeners when the app as a whole comes to the foreground (its first activity starts) and
 * goes to the background (its last activity stops). A stop for a configuration change is not a
 * move to the background.
 */
class AppForeground private constructor() : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var startedActivities = 0

    private var isForeground = false

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities == 1 && !isForeground) {
            isForeground = true
            listeners.forEach { it.onBecameForeground() }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            isForeground = false
            listeners.forEach { it.onBecameBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: AppForeground? = null
        private var registeredWith: Application? = null

        /**
         * Registers the tracker with the application once; later calls for the same application
         * return the same tracker (a host that makes a new application gets a new one).
         */
        @JvmStatic
        fun init(application: Application): AppForeground {
            return instance?.takeIf { registeredWith === application } ?: AppForeground().also {
                instance = it
                registeredWith = application
                application.registerActivityLifecycleCallbacks(it)
            }
        }
    }
}
