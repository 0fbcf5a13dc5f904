package com.torvevo.ahu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import chatstub.ChatServer;
import host.AndroidKeyStoreStandIn;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The host side of the tests: the chat server stand-in on the port the tests' BuildConfig names. */
final class Harness {
    private static ChatServer server;

    private static boolean running;

    static synchronized void start() {
        AndroidKeyStoreStandIn.install();
        if (server == null) server = new ChatServer();
        if (!running) server.start(18787);
        running = true;
    }

    /** The server goes away, keeping its accounts for the next start. */
    static synchronized void stopServer() {
        server.stop();
        running = false;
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

    static ApiClient.Result quiet() {
        return MainActivity.quiet();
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

    /** Idles the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            if (condition.getAsBoolean()) return;
            idleMain();
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** Waits for a new dialog after the one given (null: any) and returns it. */
    static AlertDialog nextDialog(Dialog previous) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickItem(AlertDialog dialog, int which) {
        dialog.getListView().performItemClick(null, which, which);
        idleMain();
    }

    /** Fills a dialog's text fields in order and presses its positive button. */
    static void submit(AlertDialog dialog, String... values) {
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
    }

    private static void collect(View view, java.util.List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Starts MainActivity and logs a new user in through its auth screen; returns the activity. */
    static MainActivity loggedIn(String username) throws Exception {
        return loggedInController(username).get();
    }

    static ActivityController<MainActivity> loggedInController(String username) throws Exception {
        String id = register(username).optJSONObject("self").optString("id");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("near_chat", 0).edit().remove("token").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.binding.usernameInput.setText(username);
        activity.binding.passwordInput.setText("secret-pass");
        activity.binding.loginButton.performClick();
        waitFor(() -> activity.socketConnected && activity.selfId.equals(id));
        return controller;
    }

    private Harness() {
    }
}
