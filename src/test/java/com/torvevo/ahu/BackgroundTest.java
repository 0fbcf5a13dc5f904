/*
 * Checks, under Robolectric, the parts that act while no activity is in front: BootReceiver, push
 * notifications, ChatBackgroundService handling socket events, and PendingMessageStore. Tests
 * write the token, self id and other keys straight into the near_chat preferences, drive each
 * component directly, then inspect the notification manager shadow or the services started.
 */
package com.torvevo.ahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** The background service, boot, push and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("near_chat", Context.MODE_PRIVATE);

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a push data map for a private message from the given sender id; the display name is
     * always Bob.
     */
    private static Map<String, String> push(String id, String from, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "private_message");
        data.put("messageId", id);
        data.put("from", from);
        data.put("sender", "Bob");
        data.put("text", text);
        return data;
    }

    private static String body(Notification notification) {
        // String.valueOf turns a missing text extra into the string null, so equality checks fail
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootStartsTheServiceOnlyWhileLoggedIn() {
        BootReceiver receiver = new BootReceiver();
        // With no stored token, boot starts nothing.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        preferences.edit().putString("token", "t").apply();
        // A token is present but the action is not boot completion, so still nothing starts.
        receiver.onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ChatBackgroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aPushedMessageIsShownOnceUnlessMutedAndHidesItsTextWithoutPreview() throws Exception {
        DlFirebaseMessagingService service = Robolectric.buildService(DlFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("x")
                .setData(push("m0", "bob", "logged out")).build());
        assertEquals(0, notifications().size());
        preferences.edit().putString("token", "t").putString("self_id", "me").apply();
        PushNotifications.show(app, push("m1", "bob", "hello"));
        // Showing the same messageId twice yields a single notification.
        PushNotifications.show(app, push("m1", "bob", "hello"));
        assertEquals(1, notifications().size());
        assertEquals("hello", body(notifications().getAllNotifications().get(0)));
        // Tapping the notification opens with the sender's id in EXTRA_OPEN_USER_ID.
        Intent open = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("bob", open.getStringExtra(PushNotifications.EXTRA_OPEN_USER_ID));

        // The mute list key ends with the self id and holds newline-separated friend ids; bob is
        // listed, so m2 is dropped.
        preferences.edit().putString("muted_friend_ids_me", "carol\nbob").apply();
        PushNotifications.show(app, push("m2", "bob", "again"));
        assertEquals(1, notifications().size());

        preferences.edit().remove("muted_friend_ids_me").putBoolean("notification_preview", false).apply();
        // The JSON form carries id instead of messageId; with previews off its text is replaced,
        // so every body except the hello one must be the generic line.
        PushNotifications.show(app, new JSONObject().put("id", "m3").put("from", "dan").put("text", "secret"));
        assertEquals(2, notifications().size());
        for (Notification notification : notifications().getAllNotifications()) {
            if (!"hello".equals(body(notification))) assertEquals("收到一条新消息", body(notification));
        }
    }

    @Test
    public void whileTheAppIsAwayTheServiceNotifiesCallsAndOthersMessages() throws Exception {
        preferences.edit().putString("token", "t").putString("self_id", "me").apply();
        // The activity is set up and then paused, so the service receives its events while the app
        // is away.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        ChatBackgroundService service = Robolectric.buildService(ChatBackgroundService.class).create().startCommand(0, 1).get();
        service.onJson(new JSONObject().put("type", "incoming_call").put("callId", "call-1")
                .put("from", "bob").put("fromName", "Bob"));
        Harness.idleMain();
        // Incoming calls use notification id 101, titled with the caller's name.
        Notification call = notifications().getNotification(101);
        assertEquals("Bob", String.valueOf(call.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(2, call.actions.length);
        // The second of the two actions is accept, carrying the call id back to the service.
        Intent accept = shadowOf(call.actions[1].actionIntent).getSavedIntent();
        assertEquals(ChatBackgroundService.ACTION_ACCEPT, accept.getAction());
        assertEquals("call-1", accept.getStringExtra(ChatBackgroundService.EXTRA_CALL_ID));
        service.onJson(new JSONObject().put("type", "call_ended").put("callId", "call-1"));
        Harness.idleMain();
        // call_ended for the same call id removes that notification.
        assertNull(notifications().getNotification(101));

        service.onJson(new JSONObject().put("type", "private_message").put("id", "m9").put("from", "bob")
                .put("sender", "Bob").put("text", "while away"));
        service.onJson(new JSONObject().put("type", "private_message").put("id", "m10").put("from", "me")
                .put("text", "own echo"));
        Harness.idleMain();
        StringBuilder bodies = new StringBuilder();
        for (Notification notification : notifications().getAllNotifications()) bodies.append(body(notification)).append('|');
        // The joined bodies are the failure message, so a mismatch shows every posted text.
        assertTrue(bodies.toString(), bodies.toString().contains("while away|") && !bodies.toString().contains("own echo"));
    }

    @Test
    public void pendingMessagesAreKeptPerUserUntilRemoved() throws Exception {
        PendingMessageStore store = new PendingMessageStore(preferences);
        store.put(new JSONObject().put("clientId", "c0").put("to", "bob"));
        // Before setUser nothing is kept, so the put of c0 is lost.
        assertTrue(store.all().isEmpty());
        store.setUser("me");
        store.put(new JSONObject().put("clientId", "c1").put("to", "bob").put("text", "one"));
        store.put(new JSONObject().put("clientId", "c2").put("to", "carol"));
        assertEquals("one", store.get("c1").optString("text"));
        // forTarget filters by the to field, so only c1 goes to bob.
        assertEquals(1, store.forTarget("bob").size());
        store.setUser("someone-else");
        // Entries are scoped per user; another user sees none, and switching back restores them.
        assertTrue(store.all().isEmpty());
        store.setUser("me");
        store.remove("c1");
        assertEquals(1, store.all().size());
        // Removing c1 leaves only the carol entry.
        assertEquals("carol", store.all().get(0).optString("to"));
    }
}
