/*
 * Links the device's Firebase Cloud Messaging token to the signed-in session on the server, or
 * unlinks it at logout. Both sync and unregister fetch the push token asynchronously and send it
 * through a fresh ApiClient carrying the session token from preferences, ignoring the result. They
 * do nothing when the build lacks Firebase configuration or no session token is stored.
 */
package com.torvevo.ahu;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class PushRegistration {
    private PushRegistration() { }

    private static void registerTokenFor(Context context, String token) {
        registerToken(context, token);
    }

    private static void unregisterTokenFor(String sessionToken, String pushToken) {
        ApiClient api = new ApiClient();
        api.setToken(sessionToken);
        api.unregisterPushToken(pushToken, noOpResult());
    }

    public static void registerToken(Context context, String token) {
        // Public entry for a token obtained elsewhere; it reads the session token at call time and
        // skips registration when the user is not signed in.
        if (token == null || token.isEmpty()) return;
        String sessionToken = context.getSharedPreferences("near_chat", Context.MODE_PRIVATE)
                .getString("token", "");
        if (sessionToken.isEmpty()) return;
        ApiClient api = new ApiClient();
        api.setToken(sessionToken);
        api.registerPushToken(token, "fcm", noOpResult());
    }

    /**
     * The session token is read now, before logout clears it; the push token comes later.
     */
    public static void unregister(Context context) {
        if (!BuildConfig.HAS_FIREBASE_CONFIG) return;
        String sessionToken = context.getSharedPreferences("near_chat", Context.MODE_PRIVATE)
                .getString("token", "");
        if (sessionToken.isEmpty()) return;
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> unregisterTokenFor(sessionToken, token));
    }

    public static void sync(Context context) {
        if (!BuildConfig.HAS_FIREBASE_CONFIG) return;
        // The application context is captured so the asynchronous listener does not hold on to the
        // calling activity.
        Context application = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> registerTokenFor(application, token));
    }

    private static ApiClient.Result noOpResult() {
        return new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) { }
            @Override public void onError(String message) { }
        };
    }
}
