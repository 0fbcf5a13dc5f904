/*
 * Runs the app's own ApiClient and ChatSocket against the chat server that Harness.start brings up
 * before each test. Frames wraps a real ChatSocket, queues every JSON frame it receives, and lets
 * a test wait for the next frame of a given type. client and friends build logged-in ApiClients
 * and make two users friends, which the messaging and call tests need before either side connects.
 * The tests cover login and message delivery, reconnecting, refused credentials, E2EE history key
 * setup, and a WebRTC call whose signals go through the server.
 */
package com.torvevo.ahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's own ApiClient and ChatSocket against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Before
    public void setUp() {
        Harness.start();
    }

    /**
     * The socket's listener is this object, so every JSON frame lands in the blocking queue that
     * next reads, and every disconnect reason is kept for later checks.
     */
    static final class Frames implements ChatSocket.Listener {
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        final ChatSocket socket = new ChatSocket(this);
        final java.util.List<String> disconnects = new java.util.concurrent.CopyOnWriteArrayList<>();
        JSONObject ready;

        /** The app's ChatSocket connected as a logged-in user, past its ready frame. */
        static Frames connect(JSONObject login) throws InterruptedException {
            Frames frames = new Frames();
            frames.socket.connect(login.optString("token"));
            frames.ready = frames.next("ready");
            return frames;
        }

        @Override public void onConnected() { }
        @Override public void onJson(JSONObject json) { received.add(json); }
        @Override public void onDisconnected(String reason) { disconnects.add(reason); }

        JSONObject next(String type) throws InterruptedException {
            // Each poll waits up to 20 seconds. Frames of other types are discarded, so a later
            // call cannot see them, and the error is thrown only when a whole 20 seconds pass with
            // no frame.
            for (JSONObject frame; (frame = received.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (type.equals(frame.optString("type"))) return frame;
            }
            throw new AssertionError("no " + type + " frame");
        }
    }

    static ApiClient client(JSONObject login) {
        ApiClient api = new ApiClient();
        api.setToken(login.optString("token"));
        return api;
    }

    /** Makes two registered users friends; returns their ApiClients. */
    static ApiClient[] friends(JSONObject alice, JSONObject bob) throws Exception {
        ApiClient aliceApi = client(alice), bobApi = client(bob);
        Harness.call(r -> aliceApi.requestFriend(bob.optJSONObject("self").optString("username"), r));
        // Only the accept result is checked for ok; the request's reply is not inspected.
        assertTrue(Harness.call(r -> bobApi.acceptFriend(alice.optJSONObject("self").optString("id"), r)).optBoolean("ok"));
        return new ApiClient[] {aliceApi, bobApi};
    }

    @Test
    public void twoNewUsersLogInAndAMessageReachesTheOther() throws Exception {
        String aliceName = Harness.newName("alice");
        JSONObject registered = Harness.register(aliceName);
        // Registration must return a non-empty recovery code.
        assertFalse(registered.optString("recoveryCode").isEmpty());
        JSONObject alice = Harness.call(r -> new ApiClient().login(aliceName, "secret-pass", r));
        JSONObject bob = Harness.register(Harness.newName("bob"));
        friends(alice, bob);

        Frames aliceFrames = Frames.connect(alice), bobFrames = Frames.connect(bob);
        ChatSocket aliceSocket = aliceFrames.socket, bobSocket = bobFrames.socket;
        assertEquals(aliceName, aliceFrames.ready.optJSONObject("self").optString("username"));

        String bobId = bob.optJSONObject("self").optString("id");
        assertTrue(aliceSocket.send(new JSONObject().put("type", "private_message").put("to", bobId)
                .put("clientId", "c-1").put("messageType", "text").put("text", "hello bob")));
        JSONObject received = bobFrames.next("private_message");
        ChatMessage message = new ChatMessage(received);
        assertEquals("hello bob", message.text);
        assertEquals(alice.optJSONObject("self").optString("id"), message.from);
        assertFalse(message.id.isEmpty());
        // The sender also gets its own private_message frame back, carrying the same clientId c-1
        // it sent.
        assertEquals("c-1", aliceFrames.next("private_message").optString("clientId"));
        aliceSocket.close();
        bobSocket.close();
    }

    /**
     * Connects the same ChatSocket a second time while it is open. After the second ready frame
     * and a 500 ms wait, no onDisconnected may have been reported for the connection it replaced.
     */
    @Test
    public void connectingAgainReportsNoDisconnectForTheReplacedSocket() throws Exception {
        JSONObject login = Harness.register(Harness.newName("dave"));
        Frames frames = Frames.connect(login);
        frames.socket.connect(login.optString("token"));
        frames.next("ready");
        Thread.sleep(500);
        assertTrue(frames.disconnects.toString(), frames.disconnects.isEmpty());
        frames.socket.close();
    }

    @Test
    public void aWrongPasswordOrTokenIsRefused() throws Exception {
        String name = Harness.newName("carol");
        Harness.register(name);
        JSONObject refused = Harness.call(r -> new ApiClient().login(name, "not-the-password", r));
        // A wrong password must produce exactly this error text and no token.
        assertEquals("用户名或密码错误", refused.optString("error"));
        assertTrue(refused.optString("token").isEmpty());
        ApiClient stranger = new ApiClient();
        stranger.setToken("forged");
        // A forged token must make getFriends return a non-empty error.
        assertFalse(Harness.call(stranger::getFriends).optString("error").isEmpty());
    }

    @Test
    public void historyKeyAndDeviceKeysInitializeUnderRobolectric() throws Exception {
        String accountId = "account-" + Harness.newName("u");
        E2eeManager e2ee = new E2eeManager(RuntimeEnvironment.getApplication());
        // initialize returns a device record whose id starts with "android-".
        E2eeManager.DeviceRecord device = e2ee.initialize(accountId);
        assertTrue(device.deviceId.startsWith("android-"));
        // With no existing vault passed in, initializeHistory returns JSON holding a vault and
        // leaves the history ready.
        JSONObject vault = e2ee.initializeHistory(accountId, "secret-pass", null);
        assertNotNull(vault.optString("vault"));
        assertTrue(e2ee.historyReady());

        AccountHistoryKey other = new AccountHistoryKey(RuntimeEnvironment.getApplication());
        // A fresh AccountHistoryKey given the same password and a copy of the vault marked ready
        // returns null. The manager itself also returns null when the password is empty.
        assertNull(other.initialize(accountId, "secret-pass", new JSONObject(vault.toString()).put("ready", true)));
        assertNull(e2ee.initializeHistory(accountId, "", new JSONObject(vault.toString()).put("ready", true)));
    }

    /** A call's WebRtcCallAudio, its signals sent on the user's socket. */
    static final class CallSide implements WebRtcCallAudio.Listener {
        /**
         * Signals from the call go out on this socket. The latch drops to zero on the first
         * onConnected, and failure reasons are collected for the final check.
         */
        final ChatSocket socket;
        final java.util.concurrent.CountDownLatch connected = new java.util.concurrent.CountDownLatch(1);
        final java.util.List<String> failures = new java.util.concurrent.CopyOnWriteArrayList<>();

        CallSide(ChatSocket socket) { this.socket = socket; }

        @Override public void sendSignal(JSONObject message) { socket.send(message); }
        @Override public void onConnected() { connected.countDown(); }
        @Override public void onFailed(String reason) { failures.add(reason); }
        @Override public void onLocalVideoTrack(org.webrtc.VideoTrack track) { }
        @Override public void onRemoteVideoTrack(org.webrtc.VideoTrack track) { }
        @Override public void onDiagnostic(String stage, String detail) { }
    }

    /**
     * Sets the call up over the server first: invite, Bob's incoming_call, Alice's call_outgoing
     * with the same callId, accept, then call_connected. Only after that do the two
     * WebRtcCallAudio instances start.
     */
    @Test
    public void twoWebRtcEndsConnectThroughTheServer() throws Exception {
        JSONObject alice = Harness.register(Harness.newName("alice")), bob = Harness.register(Harness.newName("bob"));
        friends(alice, bob);
        Frames aliceFrames = Frames.connect(alice), bobFrames = Frames.connect(bob);
        ChatSocket aliceSocket = aliceFrames.socket, bobSocket = bobFrames.socket;
        aliceSocket.send(new JSONObject().put("type", "call_invite").put("to", bob.optJSONObject("self").optString("id")));
        String callId = bobFrames.next("incoming_call").optString("callId");
        assertEquals(callId, aliceFrames.next("call_outgoing").optString("callId"));
        bobSocket.send(new JSONObject().put("type", "call_accept").put("callId", callId));
        aliceFrames.next("call_connected");

        CallSide aliceSide = new CallSide(aliceSocket), bobSide = new CallSide(bobSocket);
        WebRtcCallAudio aliceCall = new WebRtcCallAudio(RuntimeEnvironment.getApplication(), aliceSide);
        WebRtcCallAudio bobCall = new WebRtcCallAudio(RuntimeEnvironment.getApplication(), bobSide);
        // Both sides start with an empty JSONArray. Bob passes false and Alice passes true for the
        // second argument.
        bobCall.start(callId, false, new org.json.JSONArray());
        aliceCall.start(callId, true, new org.json.JSONArray());
        long deadline = System.currentTimeMillis() + 20000;
        // The test pumps signals by hand. Each pass polls each side's queue for up to 50 ms, hands
        // any call_signal frame to the other side's call and drops other frames. It then idles the
        // main looper, and it stops once both latches reach zero or 20 seconds pass.
        while ((aliceSide.connected.getCount() > 0 || bobSide.connected.getCount() > 0)
                && System.currentTimeMillis() < deadline) {
            JSONObject toBob = bobFrames.received.poll(50, TimeUnit.MILLISECONDS);
            if (toBob != null && "call_signal".equals(toBob.optString("type"))) bobCall.handleSignal(toBob);
            JSONObject toAlice = aliceFrames.received.poll(50, TimeUnit.MILLISECONDS);
            if (toAlice != null && "call_signal".equals(toAlice.optString("type"))) aliceCall.handleSignal(toAlice);
            Harness.idleMain();
        }
        // Both latches must be zero and neither side may have reported a failure; a timeout leaves
        // a count of 1 here.
        assertEquals(0, aliceSide.connected.getCount());
        assertEquals(0, bobSide.connected.getCount());
        assertTrue(aliceSide.failures.isEmpty() && bobSide.failures.isEmpty());
        aliceCall.stop();
        bobCall.stop();
    }
}
