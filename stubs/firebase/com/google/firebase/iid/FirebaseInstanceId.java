// Stand-in for Firebase's instance id (the real library can't be had here): one random
// registration token per app process, as the push service would hand out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * New for each process and never null, unlike Firebase's token, which persists across restarts
     * and can be null.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
