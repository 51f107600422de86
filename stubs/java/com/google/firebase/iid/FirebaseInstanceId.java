// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Cloud Messaging), written from
// its callers: FCM's servers can't be reached here, so the device token is a random one made once
// per run of the app.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
