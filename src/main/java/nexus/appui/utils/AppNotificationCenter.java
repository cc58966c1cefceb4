package nexus.appui.utils;

import nexus.core.util.AppNotifyCenter;

/**
 * The UI's notification ids and observer type. Posting and observing go through the one shared
 * core AppNotifyCenter, whose ids (such as WSStateChanged = 2) these must not reuse.
 */
public final class AppNotificationCenter {
    public static final int PhotoAlbumsLoaded = 10;
    public static final int AudioRecordingError = 11;
    public static final int AudioRecordingProgressChanged = 12;
    public static final int AudioRecordingStarted = 13;
    public static final int AudioRecordingStopped = 14;
    public static final int AudioRecordingSend = 15;

    private AppNotificationCenter() {
    }

    public static AppNotifyCenter getInstance() {
        return AppNotifyCenter.Companion.getInstance();
    }

    /**
     * Observers get the id as an int; the core center's Object-id call is forwarded here.
     */
    public interface AppNotificationCenterDelegate extends AppNotifyCenter.AppNotificationCenterDelegate {
        void receivedNotification(int id, Object... args);

        @Override
        default void receivedNotification(Object id, Object... args) {
            receivedNotification(((Integer) id).intValue(), args);
        }
    }
}
