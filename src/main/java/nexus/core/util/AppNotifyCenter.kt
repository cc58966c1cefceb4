/*
 * Keeps a singleton registry of observers keyed by integer notification ids and delivers posts to
 * them through AppNotificationCenterDelegate. While an animation is flagged, posts whose id is not
 * in the allowed list are queued and replayed in order once the flag is cleared. Observer adds and
 * removes made during a delivery are parked in side tables and applied only after the outermost
 * delivery returns. The broadcasting counter tracks nesting, so a delegate may post again from
 * inside receivedNotification.
 */
package nexus.core.util

import android.annotation.SuppressLint
import android.util.SparseArray

@SuppressLint("UseSparseArrays")
class AppNotifyCenter {
    private val observers: SparseArray<ArrayList<Any>> = SparseArray()
    private val removeAfterBroadcast: SparseArray<ArrayList<Any>> = SparseArray()
    private val addAfterBroadcast: SparseArray<ArrayList<Any>> = SparseArray()
    /**
     * Nesting depth of deliveries; while above zero, addObserver and removeObserver only record
     * their request.
     */
    private var broadcasting: Int = 0
    private var animationInProgress = false
    private val delayedPosts: MutableList<DelayedPost> = ArrayList(10)
    /**
     * Ids delivered even during animation; empty by default, so every postNotificationName is
     * delayed while animating.
     */
    private var allowedNotifications: IntArray = IntArray(0)

    fun setAllowedNotificationsDutingAnimation(notifications: IntArray) {
        allowedNotifications = notifications
    }

    fun setAnimationInProgress(value: Boolean) {
        animationInProgress = value
        // Replayed posts pass true so they are delivered now instead of being queued again.
        if (!animationInProgress && delayedPosts.isNotEmpty()) {
            for (a in delayedPosts.indices) {
                val id = delayedPosts[a].id
                val args = delayedPosts[a].args
                postNotificationNameInternal(id, true, *args)
            }
            delayedPosts.clear()
        }
    }

    fun isAnimationInProgress(): Boolean {
        return animationInProgress
    }

    fun postNotificationName(id: Int, vararg args: Any?) {
        var allowDuringAnimation = false
        // Any matching id in the allowed list lets the post through during animation.
        allowedNotifications.forEach {
            if (it == id) {
                allowDuringAnimation = true
            }
        }
        postNotificationNameInternal(id, allowDuringAnimation, *args)
    }

    /**
     * Callers that pass true here bypass the allowed list entirely.
     */
    fun postNotificationNameInternal(id: Int, allowDuringAnimation: Boolean, vararg args: Any?) {
        if (!allowDuringAnimation && animationInProgress) {
            val delayedPost = DelayedPost(id, args)
            delayedPosts.add(delayedPost)
            return
        }
        broadcasting++
        val objects = observers.get(id)
        if (objects != null && objects.isNotEmpty()) {
            // Capturing the size is sound because changes to this list are deferred while
            // broadcasting is above zero.
            val size = objects.size
            for (a in 0 until size) {
                (objects[a] as AppNotificationCenterDelegate).receivedNotification(id, *args)
            }
        }
        broadcasting--
        if (broadcasting == 0) {
            if (removeAfterBroadcast.size() != 0) {
                var a = 0
                val size = removeAfterBroadcast.size()
                while (a < size) {
                    val key = removeAfterBroadcast.keyAt(a)
                    val arrayList = removeAfterBroadcast.get(key)
                    var b = 0
                    val size1 = arrayList.size
                    while (b < size1) {
                        val observer = arrayList[b]
                        // Broadcasting is zero here, so this removes directly rather than
                        // deferring again.
                        removeObserver(observer, key)
                        b++
                    }
                    a++
                }
                removeAfterBroadcast.clear()
            }

            if (addAfterBroadcast.size() != 0) {
                var a = 0
                val size = addAfterBroadcast.size()
                while (a < size) {
                    val key = addAfterBroadcast.keyAt(a)
                    val arrayList = addAfterBroadcast.get(key)
                    var b = 0
                    val size1 = arrayList.size
                    while (b < size1) {
                        val observer = arrayList[b]
                        addObserver(observer, key)
                        b++
                    }
                    a++
                }
                addAfterBroadcast.clear()
            }
        }
    }

    /**
     * Direct adds ignore an observer already registered for the id; deferred adds may hold
     * duplicates, which this check drops when they are replayed.
     */
    fun addObserver(observer: Any, id: Int) {
        if (broadcasting != 0) {
            var arrayList = addAfterBroadcast.get(id)
            if (arrayList == null) {
                arrayList = ArrayList()
                addAfterBroadcast.put(id, arrayList)
            }
            arrayList.add(observer)
            return
        }
        var objects = observers.get(id)
        if (objects == null) {
            observers.put(id, ArrayList<Any>().also { objects = it })
        }
        if (objects!!.contains(observer)) {
            return
        }
        objects!!.add(observer)
    }

    fun removeObserver(observer: Any, id: Int) {
        if (broadcasting != 0) {
            var arrayList = removeAfterBroadcast.get(id)
            if (arrayList == null) {
                arrayList = ArrayList()
                removeAfterBroadcast.put(id, arrayList)
            }
            arrayList.add(observer)
            // Cancels a pending add for the same id so the last call made during a delivery wins.
            addAfterBroadcast.get(id)?.remove(observer)
            return
        }
        val objects = observers.get(id)
        objects?.remove(observer)
    }

    /**
     * The id arrives as Any, though posts always pass an Int.
     */
    interface AppNotificationCenterDelegate {
        fun receivedNotification(id: Any, vararg args: Any?)
    }

    companion object {
        // Some Global Keys

        const val WSStateChanged = 2


        private var instance: AppNotifyCenter? = null

        /**
         * Re-checks under the class lock, so only the first thread to enter creates the instance.
         */
        fun getInstance(): AppNotifyCenter {
            var localInstance = instance
            if (localInstance == null) {
                synchronized(AppNotifyCenter::class.java) {
                    localInstance = instance
                    if (instance == null) {
                        localInstance = AppNotifyCenter()
                        instance = localInstance
                    }
                }
            }
            return localInstance!!
        }
    }

    /**
     * Holds the id and the argument array exactly as passed to the delayed post.
     */
    private class DelayedPost(val id: Int, val args: Array<out Any?>)
}
