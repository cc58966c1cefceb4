package us.jalrelin.app.utils;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Reports a Custom Tabs service connecting and disconnecting to its owner.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
