/*
 * Receives a broadcast and only writes a debug log entry; it reads nothing from the intent and
 * starts no other work.
 */
package us.jalrelin.app.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppBootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "AppBootCompleted";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
    }
}
