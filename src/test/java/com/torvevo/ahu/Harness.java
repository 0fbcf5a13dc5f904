package com.torvevo.ahu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import chatstub.ChatServer;
import host.AndroidKeyStoreStandIn;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The host side of the tests: the chat server stand-in on the port the tests' BuildConfig names. */
final class Harness {
    private static ChatServer server;

    static synchronized void start() {
        AndroidKeyStoreStandIn.install();
        if (server == null) server = new ChatServer().start(18787);
    }

    /** Runs one ApiClient call and waits for its answer; an error comes back as {"error": ...}. */
    static JSONObject call(Consumer<ApiClient.Result> request) throws Exception {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        request.accept(new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) { answer.complete(data); }
            @Override public void onError(String message) { answer.complete(errorOf(message, null)); }
            @Override public void onError(String message, JSONObject data) { answer.complete(errorOf(message, data)); }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    private static JSONObject errorOf(String message, JSONObject data) {
        try {
            return new JSONObject(data == null ? "{}" : data.toString()).put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newName(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Registers a new account through the app's own ApiClient; returns the server's answer. */
    static JSONObject register(String username) throws Exception {
        start();
        return call(r -> new ApiClient().register(username, "secret-pass", r));
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Harness() {
    }
}
