// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push service that can't be had here:
// it hands out this install's push token, made on this device, and forgets it when asked. Pushes come to the
// app's FirebaseMessagingService as RemoteMessages from whoever delivers them (the tests).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
