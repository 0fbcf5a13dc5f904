package com.torvevo.ahu;

import android.content.Context;

import org.json.JSONObject;

public final class PushRegistration {
    private PushRegistration() { }

    private static void registerTokenFor(Context context, String token) {
        registerToken(context, token);
    }

    /**
     * Uses the session token passed in rather than the stored one, so it works even after the
     * stored token has been cleared.
     */
    private static void unregisterTokenFor(String sessionToken, String pushToken) {
        ApiClient api = new ApiClient();
        api.setToken(sessionToken);
        api.unregisterPushToken(pushToken, noOpResult());
    }

    /**
     * Skipped without a push token or a stored session token. The result is ignored, so a failed
     * registration is not retried here.
     */
    public static void registerToken(Context context, String token) {
        if (token == null || token.isEmpty()) return;
        String sessionToken = context.getSharedPreferences("near_chat", Context.MODE_PRIVATE)
                .getString("token", "");
        if (sessionToken.isEmpty()) return;
        ApiClient api = new ApiClient();
        api.setToken(sessionToken);
        // "fcm" is sent as the push provider name alongside the token.
        api.registerPushToken(token, "fcm", noOpResult());
    }

    public static void unregister(Context context) {
    }

    public static void sync(Context context) {
    }

    private static ApiClient.Result noOpResult() {
        return new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) { }
            @Override public void onError(String message) { }
        };
    }
}
