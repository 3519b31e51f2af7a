/*
 * Logs each refreshed Firebase instance token under the tag "FireBase Token"; here the token is
 * only logged, not stored or sent.
 */
package com.misalin.staahmax.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenGenerate extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String recentToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FireBase Token", "Refreshed token: " + recentToken);
    }
}
