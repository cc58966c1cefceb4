package nexus.core.methods

/**
 * Names of the system methods and notifications.
 * */
public object SystemMethods {
    /**
     * These are const values inlined into callers, so changing one requires recompiling those
     * callers.
     */
    public const val systemUpdatesNotify: String = "system.updates"

    public const val webSocketReadyNotify: String = "system.websocketReady"

    public const val wakeupNotify: String = "wakeup"
}
