/*
 * Runs the signed-in chat client in one activity. onCreate wires the auth, account, chat and call
 * views, then either shows login or calls startSession from the stored token. startSession sets
 * the shared selfId and sessionToken, opens the ChatSocket whose frames all pass through
 * handleFrame on the main thread, shows cached friends before the server's, and starts E2EE setup
 * on the single io thread. Outgoing messages and attachments appear at once as pending, are kept
 * in PendingMessageStore by clientId, and leave it when the server echoes a message with the same
 * clientId. Calls, recording, media and settings share the handler, the io executor and
 * activeFriendId.
 */
package com.torvevo.ahu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.torvevo.ahu.databinding.ActivityMainBinding;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The app's one main screen: auth, friends, chat, settings and calls are views of
 * activity_main shown one at a time.
 */
public final class MainActivity extends AppCompatActivity {
    /** A choice in an action sheet, by its position. */
    interface ActionSheetHandler {
        void onAction(int which);
    }

    /**
     * Request codes that onActivityResult routes by. The avatar pick goes to uploadAvatar, and the
     * photo, image, video and file codes go to onMediaResult. RECORD_PERMISSION is the code for
     * the microphone permission request.
     */
    private static final int PICK_AVATAR = 7101;
    static final int PICK_IMAGE = 7102;
    static final int PICK_VIDEO = 7103;
    static final int PICK_FILE = 7104;
    static final int TAKE_PHOTO = 7105;
    static final int RECORD_PERMISSION = 7106;
    /**
     * Only onResume and onPause write this. Volatile makes the latest value visible to readers on
     * other threads through isVisible.
     */
    private static volatile boolean visible;

    /** True while the activity is resumed; the service and push skip notifications then. */
    public static boolean isVisible() {
        return visible;
    }

    ActivityMainBinding binding;
    SharedPreferences preferences;
    /**
     * One client per activity. startSession gives it the session token, and endSession sets the
     * token back to empty.
     */
    final ApiClient api = new ApiClient();
    MessageCache cache;
    PendingMessageStore pendingStore;
    E2eeManager e2ee;
    final MessageAdapter adapter = new MessageAdapter();
    /**
     * The main-looper handler for the reconnect back-off, the typing timeout, the call clock,
     * recording levels and message expiry. onDestroy removes all of its callbacks at once.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Key generation, PBKDF2 and file work stay off the main thread. */
    final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dl-main-io");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Empty until startSession reads it, and again after endSession. Several paths treat empty as
     * logged out; for example, onResume then skips the full sync, and openPendingConversation
     * waits.
     */
    String selfId = "";
    String sessionToken = "";
    /** The friend whose conversation is open, or "". */
    String activeFriendId = "";
    /** Friends by id, as the server or the cache last gave them. */
    final Map<String, JSONObject> friendsById = new LinkedHashMap<>();
    /** Incoming friend requests, as the server last gave them. */
    JSONArray requests = new JSONArray();
    /** The contacts tab lists every friend and the requests; the messages tab the conversations. */
    boolean contactsTabShown;
    /** A conversation asked for (notification tap) before the friends were known. */
    String pendingOpenUserId = "";
    /**
     * Replaced by each connectSocket call. socketConnected is true only between the current
     * socket's onConnected and its onDisconnected, and send refuses while it is false.
     */
    ChatSocket socket;
    boolean socketConnected;
    /**
     * The reconnect back-off: 2 s, doubled after each drop up to 30 s (2, 4, 8, 16, 30, 30 …). It
     * goes back to 2 s on a successful connect.
     */
    long reconnectDelayMs = 2000L;
    /**
     * Kept in a field so that removeCallbacks can cancel exactly the Runnable that onDisconnected
     * posted.
     */
    private final Runnable reconnectTask = this::connectSocket;
    /** The open conversation's E2EE devices (null until loaded) and whether a change was accepted. */
    JSONArray peerDevices;
    /**
     * This account's own devices. frame passes them alongside the peer's devices, and the safety
     * number uses them.
     */
    JSONArray selfDevices;
    /**
     * Starts true, so a conversation whose peer devices are unknown or unchanged sends without
     * asking.
     */
    boolean peerDevicesTrusted = true;
    /** The message a reply is being written to, or null. */
    ChatMessage replyTo;
    /**
     * The time of the last typing frame; afterTextChanged uses it to send at most one typing frame
     * every 3 seconds.
     */
    long lastTypingSent;
    /** True while messages are being multi-selected. */
    boolean selecting;
    /**
     * Posted 4 s after each typing frame and re-posted on the next one, so the indicator hides 4 s
     * after the last frame arrives.
     */
    private final Runnable hideTyping = () -> binding.typingIndicator.setVisibility(View.GONE);
    /**
     * A fixed palette. bindChat adds one tappable view per entry to the emoji grid, in this order.
     */
    static final String[] EMOJI = {"😀", "😂", "😊", "😍", "😘", "😎", "😭", "😡", "👍", "👎", "👏", "🙏",
            "❤️", "💔", "🎉", "🔥", "🌹", "☕", "🍺", "😴", "🤔", "😅", "😉", "👌"};
    /** Cleared when the app leaves the screen, so the lock asks again on return. */
    boolean unlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // One preferences file holds the session, profile, privacy, notification, lock and bubble
        // keys read across this class, and PendingMessageStore is given the same file.
        preferences = getSharedPreferences("near_chat", MODE_PRIVATE);
        cache = new MessageCache(this);
        pendingStore = new PendingMessageStore(preferences);
        e2ee = new E2eeManager(this);
        binding.messageList.setLayoutManager(new LinearLayoutManager(this));
        binding.messageList.setAdapter(adapter);
        bindAuth();
        bindAccount();
        bindChat();
        bindCalls();
        // Read before the session starts, so that a notification's open request survives until the
        // friend list arrives and openPendingConversation can act on it.
        takeOpenRequest(getIntent());
        // A stored token means an earlier login. The session resumes without a password, so the
        // history-key step waits for a real login (see setupEncryption).
        if (preferences.getString("token", "").isEmpty()) {
            showScreen(binding.authScreen);
        } else {
            startSession(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. openPendingConversation opens
        // the chat at once when the friend is already known; otherwise showFriends does it later.
        setIntent(intent);
        takeOpenRequest(intent);
        openPendingConversation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        guardWithAppLock();
        // The push side leaves a flag asking for a refetch. The flag is removed before fullSync,
        // so one flag causes one sync.
        if (!selfId.isEmpty() && preferences.getBoolean("push_full_sync_needed", false)) {
            preferences.edit().remove("push_full_sync_needed").apply();
            fullSync();
        }
    }

    /** Back leaves a chat or the settings for the friends screen before it leaves the app. */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // During a call, Back does nothing, so the call screen can be left only through its
        // buttons or through the call ending.
        if (binding.callScreen.getVisibility() == View.VISIBLE) return;
        if (binding.chatScreen.getVisibility() == View.VISIBLE) closeChat();
        else if (binding.settingsScreen.getVisibility() == View.VISIBLE) showScreen(binding.friendsScreen);
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Every stop clears the unlock, so guardWithAppLock in the next onResume asks again,
        // including after returning from a picker or the camera.
        unlocked = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Passing false drops a clip that is still recording instead of sending it. The lines
        // after it release the call, the EGL context, the transcoder, the pending handler posts
        // and the socket.
        stopRecording(false);
        if (call != null) call.stop();
        if (eglBase != null) eglBase.release();
        if (transcoding != null) transcoding.cancel();
        handler.removeCallbacksAndMessages(null);
        if (socket != null) socket.close();
        adapter.release();
        super.onDestroy();
    }

    // ---- auth ----

    private void bindAuth() {
        // Login and register share submitAuth; the flag picks the API call.
        binding.loginButton.setOnClickListener(view -> submitAuth(false));
        binding.registerButton.setOnClickListener(view -> submitAuth(true));
        binding.forgotPasswordButton.setOnClickListener(view -> showResetPassword());
    }

    private void submitAuth(boolean register) {
        // The username is trimmed, but the password is taken as typed, so spaces in a password
        // count.
        String username = binding.usernameInput.getText().toString().trim();
        String password = binding.passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            toast("请输入用户名和密码");
            return;
        }
        setAuthBusy(true);
        if (register) {
            // Registration shows the one-time recovery code first. The session starts only after
            // the dialog's confirm button, and the password is kept for the history key.
            api.register(username, password, new ApiClient.Result() {
                @Override public void onSuccess(JSONObject data) {
                    runOnUiThread(() -> showRecoveryCode("注册成功", data.optString("recoveryCode"),
                            () -> onLoggedIn(data, password)));
                }

                @Override public void onError(String message) {
                    runOnUiThread(() -> authFailed(message));
                }
            });
        } else {
            // An empty replaceSessionId asks for a normal login; chooseSessionToReplace supplies a
            // session id when the login is retried.
            login(username, password, "");
        }
    }

    /** A refusal that lists the account's sessions offers to replace one of them. */
    void login(String username, String password, String replaceSessionId) {
        // The password travels on to onLoggedIn, so setupEncryption can derive the history key
        // during this login.
        api.login(username, password, replaceSessionId, new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                runOnUiThread(() -> onLoggedIn(data, password));
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> authFailed(message));
            }

            // This overload also receives the error's data. When the data lists sessions, the user
            // picks one to replace instead of seeing a toast; otherwise the plain onError path
            // runs.
            @Override public void onError(String message, JSONObject data) {
                JSONArray sessions = data == null ? null : data.optJSONArray("sessions");
                if (sessions == null || sessions.length() == 0) {
                    onError(message);
                    return;
                }
                runOnUiThread(() -> chooseSessionToReplace(username, password, message, sessions));
            }
        });
    }

    /**
     * The auth buttons are enabled again while the chooser is open. Picking a row reruns login
     * with that session's id, and a new refusal can land here again.
     */
    private void chooseSessionToReplace(String username, String password, String message, JSONArray sessions) {
        setAuthBusy(false);
        String[] labels = new String[sessions.length()];
        for (int i = 0; i < labels.length; i++) labels[i] = sessionLabel(sessions.optJSONObject(i));
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setItems(labels, (dialog, which) -> {
                    setAuthBusy(true);
                    login(username, password, sessions.optJSONObject(which).optString("id"));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static String sessionLabel(JSONObject session) {
        String time = session.optString("createdAt");
        // A time longer than 16 characters is cut to the minute with T replaced by a space, so
        // YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM. A missing deviceName uses the fallback
        // label.
        return session.optString("deviceName", "未知设备") + "\n登录于 " + (time.length() > 16 ? time.substring(0, 16).replace('T', ' ') : time)
                + (session.optBoolean("current") ? "（本机）" : "");
    }

    private void authFailed(String message) {
        setAuthBusy(false);
        toast(message);
    }

    private void setAuthBusy(boolean busy) {
        binding.authProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        binding.loginButton.setEnabled(!busy);
        binding.registerButton.setEnabled(!busy);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the confirm button, which runs then
     * when it is given.
     */
    private void showRecoveryCode(String title, String code, Runnable then) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("请保存恢复码，忘记密码时用它重设密码。它只显示这一次：\n\n" + code)
                .setCancelable(false)
                .setPositiveButton("我已保存", (dialog, which) -> {
                    if (then != null) then.run();
                })
                .show();
    }

    /**
     * The username is prefilled from the login form. All three fields must be non-empty before the
     * request is sent.
     */
    private void showResetPassword() {
        EditText username = field("用户名", false);
        username.setText(binding.usernameInput.getText());
        EditText code = field("恢复码", false);
        EditText password = field("新密码", true);
        new AlertDialog.Builder(this)
                .setTitle("忘记密码")
                .setView(form(username, code, password))
                .setPositiveButton("重设密码", (dialog, which) -> {
                    String name = username.getText().toString().trim();
                    String recovery = code.getText().toString().trim();
                    String next = password.getText().toString();
                    if (name.isEmpty() || recovery.isEmpty() || next.isEmpty()) {
                        toast("请填写用户名、恢复码和新密码");
                        return;
                    }
                    // On success the username goes back into the login form and the password field
                    // is cleared. The new recovery code returned by the server is shown once.
                    // Errors appear as toasts through onUi.
                    api.resetPassword(name, recovery, next, onUi(data -> {
                        binding.usernameInput.setText(name);
                        binding.passwordInput.setText("");
                        showRecoveryCode("密码已重设", data.optString("recoveryCode"), null);
                    }));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ---- session ----

    /** Keeps what the server answered to a register or login and starts the session. */
    void onLoggedIn(JSONObject data, String password) {
        // Checked before anything is stored, so a malformed answer leaves the previously stored
        // session untouched.
        setAuthBusy(false);
        JSONObject self = data.optJSONObject("self");
        if (self == null || data.optString("token").isEmpty()) {
            toast("服务器返回异常");
            return;
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // startSession can read the new values right away.
        preferences.edit()
                .putString("token", data.optString("token"))
                .putString("session_id", data.optString("sessionId"))
                .putString("self_id", self.optString("id"))
                .putString("username", self.optString("username"))
                .putString("display_name", self.optString("displayName"))
                .putString("avatar_url", self.optString("avatarUrl"))
                .apply();
        // The password field is cleared, but the password itself is passed on for the history key.
        binding.passwordInput.setText("");
        startSession(password);
    }

    /**
     * Connects everything a logged-in app runs: the background service, the socket, the device and
     * history keys, push. The password is null for a start from a stored token.
     */
    void startSession(String password) {
        // Everything below reads selfId and sessionToken, so they are set first from the stored
        // values.
        selfId = preferences.getString("self_id", "");
        sessionToken = preferences.getString("token", "");
        api.setToken(sessionToken);
        pendingStore.setUser(selfId);
        adapter.setSelfId(selfId);
        // Starts the background service in the foreground; endSession stops it again.
        ContextCompat.startForegroundService(this, new Intent(this, ChatBackgroundService.class));
        connectSocket();
        setupEncryption(password);
        PushRegistration.sync(this);
        showMe();
        showTab(false, false);
        showScreen(binding.friendsScreen);
        adapter.setSelfBubbleColor(preferences.getInt("self_bubble_color", 0xffeef5fc));
        // Captured so that a cache answer arriving after an account change is ignored. The cache
        // result is also ignored once friendsById already holds the server's list.
        String account = selfId;
        cache.loadFriends(account, cached -> runOnUiThread(() -> {
            if (friendsById.isEmpty() && account.equals(selfId)) showFriends(cached);
        }));
        loadFriends();
    }

    private void setupEncryption(String password) {
        // account is captured because selfId can change before the io job runs. Everything goes to
        // io because key generation and PBKDF2 take time.
        String account = selfId;
        io.execute(() -> {
            try {
                // The device must register before the history step. A failure shows a toast and
                // stops before the history key is requested.
                api.registerE2eeDevice(e2ee.initialize(account), quiet());
            } catch (Exception e) {
                toast("安全密钥初始化失败");
                return;
            }
            // Only a successful fetch of the server's history data leads anywhere. Combining it
            // with the password happens back on io, and a fetch error is ignored.
            api.getE2eeHistory(new ApiClient.Result() {
                @Override public void onSuccess(JSONObject remote) {
                    io.execute(() -> {
                        try {
                            JSONObject payload = e2ee.initializeHistory(account, password, remote);
                            // A null payload means there is nothing to register; otherwise the
                            // payload goes to the server without feedback.
                            if (payload != null) api.registerE2eeHistory(payload, quiet());
                        } catch (AccountHistoryKey.PasswordRequiredException e) {
                            // A start from a stored token has no password: the history key waits
                            // for the next login.
                        } catch (Exception e) {
                            toast("多端历史密钥不可用：" + e.getMessage());
                        }
                    });
                }

                @Override public void onError(String message) { }
            });
        });
    }

    void connectSocket() {
        String token = sessionToken;
        // No token means logged out, so there is no socket and no reconnect.
        if (token.isEmpty()) return;
        // A pending retry is cancelled and any previous socket is closed before a new one is made,
        // so only the newest socket is used.
        handler.removeCallbacks(reconnectTask);
        if (socket != null) socket.close();
        binding.connectionStatus.setText("连接中…");
        socket = new ChatSocket(new ChatSocket.Listener() {
            @Override public void onConnected() {
                runOnUiThread(() -> {
                    socketConnected = true;
                    reconnectDelayMs = 2000L;
                    binding.connectionStatus.setText("");
                    onSocketConnected();
                });
            }

            @Override public void onJson(JSONObject json) {
                runOnUiThread(() -> handleFrame(json));
            }

            @Override public void onDisconnected(String reason) {
                runOnUiThread(() -> {
                    socketConnected = false;
                    // After endSession has cleared the token, a drop is expected, so no retry is
                    // scheduled.
                    if (sessionToken.isEmpty()) return;
                    binding.connectionStatus.setText("连接已断开，正在重连…");
                    handler.postDelayed(reconnectTask, reconnectDelayMs);
                    // The next delay doubles, for example 2000, 4000, 8000, 16000, then 30000 ms,
                    // where it stays capped.
                    reconnectDelayMs = Math.min(30_000L, reconnectDelayMs * 2L);
                });
            }
        });
        socket.connect(token);
    }

    /**
     * False when there is no socket, when it is not connected yet, or when ChatSocket.send
     * refuses. Callers use false to mark messages as failed.
     */
    boolean send(JSONObject frame) {
        return socket != null && socketConnected && socket.send(frame);
    }

    void onSocketConnected() {
        // Queued messages go out first. Then the open conversation's history is requested again,
        // so messages missed while offline appear.
        resendPending();
        if (!activeFriendId.isEmpty()) send(new JSONObject(mapOf("type", "history", "with", activeFriendId)));
    }

    /** Frames from the server's socket, on the main thread. */
    void handleFrame(JSONObject frame) {
        // optString gives an empty string for a frame without a type, and an empty string matches
        // no branch, so the frame is ignored.
        String type = frame.optString("type");
        if ("ready".equals(type)) {
            JSONObject self = frame.optJSONObject("self");
            if (self != null) {
                // The server's copy of this account's profile refreshes the stored name and avatar
                // shown on the me panel.
                preferences.edit().putString("display_name", self.optString("displayName"))
                        .putString("avatar_url", self.optString("avatarUrl")).apply();
                showMe();
            }
        } else if ("private_message".equals(type)) {
            receiveMessage(frame);
        } else if ("history".equals(type)) {
            receiveHistory(frame);
        } else if ("read".equals(type)) {
            List<String> ids = new ArrayList<>();
            JSONArray list = frame.optJSONArray("ids");
            // A missing ids array gives an empty list. The adapter and the cache are updated
            // together, so reopening the conversation shows the same read state.
            for (int i = 0; list != null && i < list.length(); i++) ids.add(list.optString(i));
            adapter.markRead(ids);
            cache.markRead(selfId, ids);
        } else if ("recall".equals(type)) {
            adapter.markRecalled(frame.optString("id"));
            cache.markRecalled(selfId, frame.optString("id"));
        } else if ("typing".equals(type)) {
            // Typing frames from anyone other than the open conversation's friend are ignored.
            if (!frame.optString("from").equals(activeFriendId)) return;
            binding.typingIndicator.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideTyping);
            handler.postDelayed(hideTyping, 4000L);
        } else if ("messages_cleared".equals(type)) {
            clearConversation(frame.optString("userId"));
        } else if ("disappearing_changed".equals(type)) {
            changeFriend(frame.optString("userId"), "disappearingSeconds", frame.optInt("seconds"));
        } else if (type.startsWith("call_") || "incoming_call".equals(type)) {
            // Both incoming_call and every frame whose type starts with call_ go to
            // handleCallFrame, which also filters them by callId.
            handleCallFrame(type, frame);
        } else if ("error".equals(type)) {
            toast(frame.optString("error"));
        } else if ("friend_request".equals(type) || "friend_accepted".equals(type)
                || "friend_removed".equals(type) || "profile_changed".equals(type)) {
            // Any change to friends, requests or profiles just reloads the whole list from the
            // server.
            loadFriends();
        }
    }

    /** A dropped push asked for everything to be fetched again. */
    void fullSync() {
        // Only the friend list and requests are fetched again; message history arrives when a
        // conversation opens.
        loadFriends();
    }

    private void takeOpenRequest(Intent intent) {
        String userId = intent == null ? null : intent.getStringExtra(PushNotifications.EXTRA_OPEN_USER_ID);
        // A null or empty extra leaves an earlier pending request in place.
        if (userId != null && !userId.isEmpty()) pendingOpenUserId = userId;
    }

    void openPendingConversation() {
        JSONObject friend = friendsById.get(pendingOpenUserId);
        // Waits while the friend is unknown or no one is logged in. The request stays until the
        // next showFriends or onNewIntent calls again.
        if (friend == null || selfId.isEmpty()) return;
        pendingOpenUserId = "";
        openChat(friend);
    }

    /** Friends from the server, kept in the cache; the cache is shown until the server answers. */
    void loadFriends() {
        api.getFriends(new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray friends = data.optJSONArray("friends");
                // Saved before showing, so the next startSession can show this list from the cache
                // straight away.
                cache.saveFriends(selfId, friends);
                runOnUiThread(() -> {
                    binding.mainRefresh.setRefreshing(false);
                    // A missing requests array becomes an empty one, so renderFriends can read its
                    // length.
                    requests = data.optJSONArray("requests") == null ? new JSONArray() : data.optJSONArray("requests");
                    showFriends(friends);
                });
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    binding.mainRefresh.setRefreshing(false);
                    binding.connectionStatus.setText(message);
                });
            }
        });
    }

    void showFriends(JSONArray friends) {
        // The map is rebuilt from scratch. Non-object entries are skipped, and a duplicate id
        // keeps the later entry's data.
        friendsById.clear();
        StringBuilder muted = new StringBuilder();
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            if (friend == null) continue;
            friendsById.put(friend.optString("id"), friend);
            // Muted ids are joined one per line, so the ids a and c are stored as the two lines a
            // and c.
            if (friend.optBoolean("muted")) muted.append(muted.length() > 0 ? "\n" : "").append(friend.optString("id"));
        }
        // The key carries the account id, so each account keeps its own muted list.
        if (!selfId.isEmpty()) preferences.edit().putString("muted_friend_ids_" + selfId, muted.toString()).apply();
        renderFriends();
        // Called last, so a notification's open request waits for a real friend list.
        openPendingConversation();
    }

    /** Pinned first, then the latest conversation first. */
    List<JSONObject> sortedFriends() {
        List<JSONObject> sorted = new ArrayList<>(friendsById.values());
        // Pinned friends come before unpinned ones. Within each group, lastTime strings compare as
        // text, newest first for ISO-style times. A missing lastTime is empty and sorts last.
        sorted.sort((a, b) -> a.optBoolean("pinned") != b.optBoolean("pinned")
                ? (a.optBoolean("pinned") ? -1 : 1)
                : b.optString("lastTime").compareTo(a.optString("lastTime")));
        return sorted;
    }

    void renderFriends() {
        binding.friendList.removeAllViews();
        int unread = 0;
        for (JSONObject friend : sortedFriends()) {
            // Unread is summed over every friend, including rows that the messages tab hides.
            unread += friend.optInt("unread");
            // The messages tab lists only friends with a conversation or a pin; the contacts tab
            // lists every friend.
            if (contactsTabShown || friend.optBoolean("hasConversation") || friend.optBoolean("pinned")) {
                binding.friendList.addView(friendRow(friend));
            }
        }
        binding.emptyFriendsText.setText(contactsTabShown ? "还没有好友，点右上角＋添加" : "还没有聊天");
        binding.emptyFriendsText.setVisibility(binding.friendList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        // The badge is capped as text, so 140 unread messages show as 99+, while 7 shows as 7.
        binding.messageBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        binding.messageBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        binding.contactsBadge.setVisibility(requests.length() > 0 ? View.VISIBLE : View.GONE);
        binding.requestBadge.setText(String.valueOf(requests.length()));
        binding.requestBadge.setVisibility(requests.length() > 0 ? View.VISIBLE : View.GONE);
        binding.requestTitle.setVisibility(contactsTabShown ? View.VISIBLE : View.GONE);
        binding.requestList.removeAllViews();
        // Request rows appear only on the contacts tab, while the badges above show the count on
        // every tab.
        for (int i = 0; contactsTabShown && i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            binding.requestList.addView(requestRow(request));
        }
    }

    private View friendRow(JSONObject friend) {
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The side padding is a third larger than the vertical padding. At density 2, the 24 px
        // vertical padding gives 24 + 8 = 32 px on each side, using integer division.
        row.setPadding(padding + padding / 3, padding, padding + padding / 3, padding);
        row.setBackgroundColor(friend.optBoolean("pinned") ? 0xffeeeef2 : 0xffffffff);
        String name = nameOf(friend);
        TextView avatar = new TextView(this);
        avatar.setBackgroundResource(R.drawable.bg_avatar);
        avatar.setGravity(android.view.Gravity.CENTER);
        avatar.setTextColor(0xffffffff);
        avatar.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
        int size = Math.round(44 * density);
        row.addView(avatar, new LinearLayout.LayoutParams(size, size));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(padding, 0, padding, 0);
        TextView title = new TextView(this);
        title.setTextColor(0xff1b1b1f);
        title.setTextSize(16);
        // The online dot and the mute mark are appended to the name as text.
        title.setText(name + (friend.optBoolean("online") ? "  ●" : "") + (friend.optBoolean("muted") ? "  🔕" : ""));
        TextView last = new TextView(this);
        last.setTextColor(0xff7a7a85);
        last.setSingleLine(true);
        last.setText(friend.optString("lastMessage"));
        text.addView(title);
        text.addView(last);
        // Zero width with weight 1 lets the text column take whatever width the avatar and badge
        // leave.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        int count = friend.optInt("unread");
        TextView badge = new TextView(this);
        badge.setBackgroundResource(R.drawable.bg_badge);
        badge.setTextColor(0xffffffff);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setMinWidth(Math.round(20 * density));
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        row.addView(badge);
        // The row keeps this friend object. A tap opens the friend as rendered, and renderFriends
        // builds new rows whenever the list changes.
        row.setOnClickListener(view -> openChat(friend));
        row.setOnLongClickListener(view -> {
            showFriendActions(friend);
            return true;
        });
        return row;
    }

    private View requestRow(JSONObject request) {
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(padding + padding / 3, padding, padding + padding / 3, padding);
        TextView name = new TextView(this);
        name.setTextColor(0xff1b1b1f);
        name.setText(request.optString("displayName") + "（" + request.optString("username") + "）请求添加你为好友");
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView accept = new TextView(this);
        accept.setText("接受");
        accept.setTextColor(0xffffffff);
        accept.setBackgroundResource(R.drawable.bg_primary_button);
        accept.setPadding(padding, padding / 2, padding, padding / 2);
        // Accepting reloads friends and requests from the server, so the request row and the
        // friend list are redrawn from the answer.
        accept.setOnClickListener(view -> api.acceptFriend(request.optString("id"), onUi(data -> {
            toast("已添加好友");
            loadFriends();
        })));
        row.addView(accept);
        return row;
    }

    private void showAddFriend() {
        EditText username = field("对方的用户名", false);
        new AlertDialog.Builder(this)
                .setTitle("添加好友")
                .setView(form(username))
                .setPositiveButton("发送申请", (dialog, which) -> {
                    String name = username.getText().toString().trim();
                    if (name.isEmpty()) {
                        toast("请输入用户名");
                        return;
                    }
                    api.requestFriend(name, onUi(data -> {
                        // A status of friends is reported as added; any other status is reported
                        // as a sent request. Both reload the list.
                        toast("friends".equals(data.optString("status")) ? "已添加好友" : "好友申请已发送");
                        loadFriends();
                    }));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showFriendActions(JSONObject friend) {
        String friendId = friend.optString("id");
        new AlertDialog.Builder(this)
                .setTitle(nameOf(friend))
                .setItems(new String[] {"设置备注", "删除好友", "加入黑名单"}, (dialog, which) -> {
                    if (which == 0) {
                        EditText remark = field("备注", false);
                        remark.setText(friend.optString("remark"));
                        new AlertDialog.Builder(this).setTitle("设置备注").setView(form(remark))
                                .setPositiveButton("保存", (d, w) -> api.setFriendRemark(friendId,
                                        remark.getText().toString().trim(), onUi(data -> loadFriends())))
                                .setNegativeButton("取消", null).show();
                    } else {
                        // Positions 1 and 2 share one confirmation path; position 2 turns the
                        // removal into a block through the same deleteFriend call.
                        boolean block = which == 2;
                        new AlertDialog.Builder(this)
                                .setMessage(block ? "加入黑名单后将不再收到对方的消息和申请。" : "删除后聊天记录仍保留在本机。")
                                .setPositiveButton(block ? "加入黑名单" : "删除", (d, w) -> api.deleteFriend(friendId, block,
                                        onUi(data -> {
                                            // An open chat with this friend is closed first, so it
                                            // does not stay on a removed contact.
                                            if (friendId.equals(activeFriendId)) closeChat();
                                            loadFriends();
                                        })))
                                .setNegativeButton("取消", null).show();
                    }
                })
                .show();
    }

    private void showBlacklist() {
        api.getBlocked(onUi(data -> {
            JSONArray blocked = data.optJSONArray("blocked");
            if (blocked == null || blocked.length() == 0) {
                toast("黑名单是空的");
                return;
            }
            String[] labels = new String[blocked.length()];
            for (int i = 0; i < labels.length; i++) {
                // Each label joins the display name and the username. The tapped position picks
                // the same array entry, whose id is unblocked.
                labels[i] = blocked.optJSONObject(i).optString("displayName") + "（" + blocked.optJSONObject(i).optString("username") + "）";
            }
            new AlertDialog.Builder(this)
                    .setTitle("黑名单（点按可移出）")
                    .setItems(labels, (dialog, which) -> api.unblock(blocked.optJSONObject(which).optString("id"),
                            onUi(result -> toast("已移出黑名单"))))
                    .show();
        }));
    }

    static String nameOf(JSONObject friend) {
        String remark = friend.optString("remark");
        // A remark wins. Otherwise displayName is used, with username only when displayName is
        // absent; an empty displayName stays empty.
        return remark.isEmpty() ? friend.optString("displayName", friend.optString("username")) : remark;
    }

    /** Opens the conversation with one friend: the cache first, then the server's history. */
    void openChat(JSONObject friend) {
        String friendId = friend.optString("id");
        // Set before any asynchronous work, so the callbacks below can tell whether this
        // conversation is still the open one.
        activeFriendId = friendId;
        // The device lists and the trust flag are reset, so the previous friend's devices are
        // never used for this conversation.
        peerDevices = null;
        selfDevices = null;
        peerDevicesTrusted = true;
        cancelReply();
        stopSelection();
        String name = nameOf(friend);
        binding.chatName.setText(name);
        showChatStatus(friend);
        binding.chatAvatar.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
        binding.typingIndicator.setVisibility(View.GONE);
        adapter.setOtherUsername(friend.optString("username"));
        adapter.setAvatars(preferences.getString("avatar_url", ""), friend.optString("avatarUrl"));
        // The list is emptied first. The cache result below fills it only while it is still empty,
        // so a history that arrived faster is not overwritten.
        adapter.replace(new ArrayList<>());
        showScreen(binding.chatScreen);
        String account = selfId;
        // Shows up to 200 recent cached messages, followed by this friend's pending messages.
        cache.loadRecent(account, friendId, 200, cached -> {
            List<ChatMessage> shown = new ArrayList<>(cached);
            shown.addAll(pendingFor(friendId));
            runOnUiThread(() -> {
                if (!friendId.equals(activeFriendId) || adapter.getItemCount() > 0) return;
                adapter.replace(shown);
                scrollToEnd();
            });
        });
        // The server's answer comes back as a history frame, and receiveHistory then replaces the
        // list.
        send(new JSONObject(mapOf("type", "history", "with", friendId)));
        // Opening clears the local unread count at once. The server learns of the reads through
        // markRead when history or live messages arrive.
        friend.remove("unread");
        renderFriends();
        loadDevices(friendId);
    }

    void closeChat() {
        // Once activeFriendId is empty, late history, device and cache answers for the old
        // conversation fail their checks and are dropped.
        activeFriendId = "";
        stopSelection();
        showScreen(binding.friendsScreen);
        renderFriends();
    }

    /** The peer's and this account's E2EE devices; a changed peer device set asks before use. */
    void loadDevices(String friendId) {
        api.getE2eeDevices(friendId, new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                JSONArray peer = data.optJSONArray("devices");
                JSONArray own = data.optJSONArray("selfDevices");
                // Runs on the API callback's thread, before the UI hop, and reports whether the
                // friend's device set differs from the one stored for them.
                boolean changed = e2ee.rememberPeerDevices(friendId, peer);
                runOnUiThread(() -> {
                    // Dropped if the user has moved to another conversation in the meantime.
                    if (!friendId.equals(activeFriendId)) return;
                    peerDevices = peer;
                    selfDevices = own;
                    // A change blocks sending until confirmPeerDevices is accepted; readyToEncrypt
                    // checks this flag.
                    peerDevicesTrusted = !changed;
                    if (changed) confirmPeerDevices(friendId, peer);
                });
            }

            @Override public void onError(String message) { }
        });
    }

    private void confirmPeerDevices(String friendId, JSONArray peer) {
        new AlertDialog.Builder(this)
                .setTitle("对方的安全设备发生变化")
                .setMessage("对方可能换了手机或重新登录。确认是对方本人后再继续发送加密消息。")
                .setPositiveButton("确认并继续", (dialog, which) -> {
                    // Only the positive button sets trusted. "Later" leaves sending blocked, and
                    // readyToEncrypt shows this dialog again on the next send.
                    e2ee.acceptPeerDevices(friendId, peer);
                    peerDevicesTrusted = true;
                })
                .setNeutralButton("查看安全码", (dialog, which) -> showSafetyNumber())
                .setNegativeButton("稍后", null)
                .show();
    }

    void showSafetyNumber() {
        // With no peer devices the friend has no E2EE keys, so there is nothing to compare.
        if (peerDevices == null || peerDevices.length() == 0) {
            toast("对方尚未启用端到端加密");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("安全码")
                .setMessage("与对方当面核对这组数字，一致即说明消息只有你们能读：\n\n"
                        + e2ee.safetyNumber(activeFriendId, peerDevices, selfDevices))
                .setPositiveButton("好", null)
                .show();
    }

    /** Messages still waiting for the server's echo, as they were queued. */
    List<ChatMessage> pendingFor(String friendId) {
        List<ChatMessage> pending = new ArrayList<>();
        // Each stored frame for this friend becomes a pending bubble. Encrypted frames get their
        // content back from recoverPendingPlaintext; plain frames are used as they are.
        for (JSONObject frame : pendingStore.forTarget(friendId)) {
            try {
                JSONObject content = frame.optBoolean("encrypted") ? e2ee.recoverPendingPlaintext(frame) : frame;
                content.put("clientId", frame.optString("clientId")).put("to", friendId)
                        .put("encrypted", frame.optBoolean("encrypted"));
                pending.add(ChatMessage.pending(content, selfId, myName()));
            } catch (Exception e) {
                // A frame that can no longer be read is removed from the store instead of being
                // shown or resent.
                pendingStore.remove(frame.optString("clientId"));
            }
        }
        return pending;
    }

    String myName() {
        String name = preferences.getString("display_name", "");
        // The same fallback as showMe: the display name, or the username when the display name is
        // empty.
        return name.isEmpty() ? preferences.getString("username", "") : name;
    }

    void scrollToEnd() {
        // Guarded because an empty list has no last position to scroll to.
        if (adapter.getItemCount() > 0) binding.messageList.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void bindChat() {
        binding.backButton.setOnClickListener(view -> closeChat());
        binding.sendButton.setOnClickListener(view -> sendText());
        binding.chatName.setOnClickListener(view -> showSafetyNumber());
        binding.cancelReplyButton.setOnClickListener(view -> cancelReply());
        binding.emojiButton.setOnClickListener(view -> {
            boolean show = binding.emojiPanel.getVisibility() != View.VISIBLE;
            binding.emojiPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            binding.attachmentPanel.setVisibility(View.GONE);
        });
        for (String emoji : EMOJI) {
            TextView item = new TextView(this);
            item.setText(emoji);
            item.setTextSize(26);
            int padding = Math.round(8 * getResources().getDisplayMetrics().density);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(view -> {
                // getSelectionStart returns -1 when the field has no cursor, so the value is
                // clamped to 0 and the emoji goes at the start.
                int start = Math.max(0, binding.messageInput.getSelectionStart());
                binding.messageInput.getText().insert(start, emoji);
            });
            binding.emojiGrid.addView(item);
        }
        binding.messageInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

            @Override public void afterTextChanged(android.text.Editable text) {
                long now = System.currentTimeMillis();
                // Nothing is sent for empty text (for example, when the box is cleared after
                // sending), when no chat is open, or within 3000 ms of the last typing frame.
                if (text.length() == 0 || activeFriendId.isEmpty() || now - lastTypingSent < 3000) return;
                lastTypingSent = now;
                send(new JSONObject(mapOf("type", "typing", "to", activeFriendId)));
            }
        });
        adapter.setActionListener(this::showMessageActions);
        // Retry: a frame that is already queued is only resent, while an attachment that failed
        // before being queued restarts its upload.
        adapter.setRetryListener(message -> {
            JSONObject frame = pendingStore.get(message.clientId);
            MediaUpload upload = uploads.get(message.clientId);
            adapter.markPendingSending(message.id);
            if (frame != null) {
                // Still offline: the bubble is marked failed again.
                if (!send(frame)) adapter.markUploadFailed(message.id);
            } else if (upload != null) {
                startUpload(message.clientId, upload);
            }
        });
        adapter.setCancelUploadListener(this::cancelUpload);
        adapter.setMediaDownloadListener(this::downloadMedia);
        bindMedia();
        // Receives the selected count. When selection ends, the title goes back to the friend's
        // name if the friend is still known.
        adapter.setSelectionListener(count -> {
            binding.chatMenuButton.setText(selecting ? "完成" : "⋯");
            if (selecting) binding.chatName.setText("已选择 " + count + " 条");
            else if (friendsById.containsKey(activeFriendId)) binding.chatName.setText(nameOf(friendsById.get(activeFriendId)));
        });
        binding.chatMenuButton.setOnClickListener(view -> {
            if (selecting) showSelectionActions();
            else showChatMenu();
        });
    }

    void stopSelection() {
        selecting = false;
        adapter.stopSelection();
    }

    /** Long press: recall (own messages), reply, multi-select. */
    void showMessageActions(ChatMessage message) {
        // Recall is offered only on this account's messages. Choices are matched by label text,
        // because positions shift when recall is absent.
        boolean own = message.from.equals(selfId);
        List<String> labels = new ArrayList<>();
        if (own) labels.add("撤回");
        labels.add("回复");
        labels.add("多选");
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    String label = labels.get(which);
                    if ("撤回".equals(label)) {
                        // Recall is only requested here; the bubble changes when the server's
                        // recall frame comes back through handleFrame.
                        send(new JSONObject(mapOf("type", "recall", "id", message.id)));
                    } else if ("回复".equals(label)) {
                        replyTo = message;
                        // Non-text messages preview as their type in brackets, so an image reply
                        // shows [image].
                        String text = "text".equals(message.messageType) ? message.text : "[" + message.messageType + "]";
                        binding.replyPreview.setText(message.sender + "：" + text);
                        binding.replyBar.setVisibility(View.VISIBLE);
                    } else {
                        selecting = true;
                        adapter.startSelection(message.id);
                    }
                })
                .show();
    }

    /** What the selection offers: copy the texts, delete here. */
    void showSelectionActions() {
        List<ChatMessage> selected = adapter.selectedMessages();
        new AlertDialog.Builder(this)
                .setTitle("已选择 " + selected.size() + " 条")
                .setItems(new String[] {"复制文字", "从本机删除", "取消多选"}, (dialog, which) -> {
                    // Copy joins "sender: text" lines in selection order. Delete removes the
                    // messages from the adapter and from this device's cache only; nothing is sent
                    // to the server.
                    if (which == 0) {
                        StringBuilder text = new StringBuilder();
                        for (ChatMessage message : selected) {
                            if (text.length() > 0) text.append('\n');
                            text.append(message.sender).append("：").append(message.text);
                        }
                        ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(android.content.ClipData.newPlainText("DL chat", text));
                        toast("已复制");
                    } else if (which == 1) {
                        for (ChatMessage message : selected) {
                            adapter.remove(message.id);
                            cache.deleteMessage(selfId, message.id);
                        }
                    }
                    // Every choice, including cancel, ends the selection.
                    stopSelection();
                })
                .show();
    }

    void cancelReply() {
        replyTo = null;
        binding.replyBar.setVisibility(View.GONE);
    }

    void sendText() {
        String text = binding.messageInput.getText().toString().trim();
        // Whitespace-only text counts as empty after trim, and nothing is sent without an open
        // chat.
        if (text.isEmpty() || activeFriendId.isEmpty()) return;
        JSONObject content = new JSONObject(mapOf("messageType", "text", "text", text));
        // The input is cleared only when the message was queued, so a blocked or failed send keeps
        // the text.
        if (sendContent(content)) binding.messageInput.setText("");
    }

    /**
     * Queues one message to the open conversation: encrypted to every device of both users when the
     * peer has devices, shown pending until the server's echo replaces it.
     */
    boolean sendContent(JSONObject content) {
        // An unconfirmed device change stops here, before a clientId or a bubble exists.
        if (!readyToEncrypt()) return false;
        // The random clientId ties together the pending bubble, the stored frame and the server's
        // echo.
        String clientId = java.util.UUID.randomUUID().toString();
        try {
            if (replyTo != null) {
                // The reply preview is copied from the reply bar's text as it stands at send time.
                content.put("replyToId", replyTo.id).put("replyPreview", binding.replyPreview.getText().toString());
            }
            boolean encrypted = e2eeChat();
            // This account's devices are passed even for a plain message; frame ignores them when
            // the peer's devices are null.
            JSONObject frame = frame(activeFriendId, clientId, content, encrypted ? peerDevices : null, selfDevices);
            // A copy of the content, not the frame, becomes the bubble, so the bubble holds
            // plaintext even when the frame is encrypted.
            JSONObject shown = new JSONObject(content.toString()).put("clientId", clientId)
                    .put("to", activeFriendId).put("encrypted", encrypted);
            adapter.add(ChatMessage.pending(shown, selfId, myName()));
            scrollToEnd();
            // The reply state ends once the bubble is shown; queue then stores the frame and tries
            // the socket.
            cancelReply();
            queue(frame);
            return true;
        } catch (Exception e) {
            toast("消息加密失败：" + e.getMessage());
            return false;
        }
    }

    /** The open conversation is end-to-end encrypted when the peer has devices. */
    boolean e2eeChat() {
        // Null means the devices are not loaded yet, and an empty list means the peer has none;
        // either way, frames go out plain.
        return peerDevices != null && peerDevices.length() > 0;
    }

    /** False, after asking, while a changed peer device set waits for confirmation. */
    boolean readyToEncrypt() {
        // Asking again here lets the user accept the change and then resend.
        if (e2eeChat() && !peerDevicesTrusted) {
            confirmPeerDevices(activeFriendId, peerDevices);
            return false;
        }
        return true;
    }

    /** The socket frame of a message; encrypted when the peer's devices are given. */
    JSONObject frame(String friendId, String clientId, JSONObject content, JSONArray peer, JSONArray own)
            throws Exception {
        // Encrypted frames are built entirely by E2eeManager. Plain frames are a copy of the
        // content plus the type, clientId and recipient.
        if (peer != null) return e2ee.encryptMessage(friendId, clientId, content, peer, own);
        return new JSONObject(content.toString()).put("type", "private_message")
                .put("clientId", clientId).put("to", friendId);
    }

    /** Kept until the server's echo; a failed send waits for a tap or the next connection. */
    void queue(JSONObject frame) {
        // Stored before sending, so a failed send can be retried from the store later;
        // showReceived removes the frame when the echo arrives.
        pendingStore.put(frame);
        // A failed send marks the bubble failed under the frame's clientId.
        if (!send(frame)) adapter.markUploadFailed(frame.optString("clientId"));
    }

    // ---- calls ----

    WebRtcCallAudio call;
    /**
     * callId comes from the server through call_outgoing or incoming_call. callPeerId is set as
     * soon as the call screen shows, and a non-empty value means a call is in progress.
     */
    String callId = "";
    String callPeerId = "";
    boolean callIsCaller;
    boolean callVideo;
    /**
     * The elapsedRealtime when media connected. A value of 0 means not connected yet and stops
     * callTick.
     */
    long callConnectedAt;
    /**
     * ICE servers are fetched for each call. A missing array in the answer becomes empty.
     */
    JSONArray iceServers = new JSONArray();
    /**
     * Created for the first video call and reused after that; it is released only in onDestroy.
     */
    org.webrtc.EglBase eglBase;
    private final Runnable callTick = new Runnable() {
        @Override public void run() {
            if (callConnectedAt == 0) return;
            // Elapsed minutes and seconds, so 125 s shows 02:05. Hours are not split out, so 3725
            // s shows 62:05.
            long seconds = (android.os.SystemClock.elapsedRealtime() - callConnectedAt) / 1000;
            binding.callDuration.setText(String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            // Re-posts itself every second until endCall removes it or resets callConnectedAt.
            handler.postDelayed(this, 1000L);
        }
    };

    private void bindCalls() {
        binding.callButton.setOnClickListener(view -> startCall(false));
        binding.videoCallButton.setOnClickListener(view -> startCall(true));
        binding.callAcceptButton.setOnClickListener(view -> {
            // Accepting only tells the server; media starts when call_connected arrives.
            send(new JSONObject(mapOf("type", "call_accept", "callId", callId)));
            binding.incomingCallControls.setVisibility(View.GONE);
            binding.activeCallControls.setVisibility(View.VISIBLE);
            binding.callStatus.setText("正在接通…");
        });
        // Rejecting only sends the frame; the screen closes when the call_ended frame comes back.
        binding.callRejectButton.setOnClickListener(view -> send(new JSONObject(mapOf("type", "call_reject", "callId", callId))));
        binding.callEndButton.setOnClickListener(view -> {
            // Before the server has given a callId there is nothing to end on the server, so the
            // screen just closes.
            if (callId.isEmpty()) endCall("通话已取消");
            else send(new JSONObject(mapOf("type", "call_end", "callId", callId)));
        });
        binding.callMuteButton.setOnClickListener(view -> {
            if (call != null) binding.callMuteButton.setText(call.toggleMute() ? "已静音" : "静音");
        });
        binding.callSpeakerButton.setOnClickListener(view -> {
            if (call != null) binding.callSpeakerButton.setText(call.toggleSpeaker() ? "免提" : "听筒");
        });
        binding.callCameraButton.setOnClickListener(view -> {
            if (call == null) return;
            boolean on = call.toggleCamera();
            binding.callCameraButton.setText(on ? "摄像头" : "摄像头已关");
            binding.localVideoView.setVisibility(on ? View.VISIBLE : View.GONE);
        });
        binding.callSwitchCameraButton.setOnClickListener(view -> {
            if (call != null) call.switchCamera();
        });
    }

    /** Calls the open conversation's friend: ICE servers first, then the invite on the socket. */
    void startCall(boolean video) {
        binding.attachmentPanel.setVisibility(View.GONE);
        // A call starts only from an open conversation and only while no other call is in
        // progress.
        if (activeFriendId.isEmpty() || !callPeerId.isEmpty()) return;
        if (!socketConnected) {
            toast("未连接到服务器");
            return;
        }
        String friendId = activeFriendId;
        // The call screen shows before the ICE fetch. A fetch error ends the call with its
        // message.
        showCallScreen(friendId, video, false);
        binding.callStatus.setText(video ? "正在发起视频通话…" : "正在呼叫…");
        api.getCallIce(new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                runOnUiThread(() -> {
                    iceServers = data.optJSONArray("iceServers") == null ? new JSONArray() : data.optJSONArray("iceServers");
                    try {
                        // The invite is sent only after the ICE servers are stored, so they are
                        // known when call_connected starts media.
                        send(new JSONObject().put("type", "call_invite").put("to", friendId).put("video", video));
                    } catch (Exception ignored) {
                    }
                });
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> endCall(message));
            }
        });
    }

    private void showCallScreen(String peerId, boolean video, boolean incoming) {
        callPeerId = peerId;
        callVideo = video;
        // callIsCaller is passed to WebRtcCallAudio.start when the call connects.
        callIsCaller = !incoming;
        JSONObject friend = friendsById.get(peerId);
        // An unknown peer is shown with a generic name.
        String name = friend == null ? "好友" : nameOf(friend);
        binding.callName.setText(name);
        binding.callAvatar.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
        binding.callDuration.setText("");
        binding.callMuteButton.setText("静音");
        binding.callSpeakerButton.setText("免提");
        binding.incomingCallControls.setVisibility(incoming ? View.VISIBLE : View.GONE);
        binding.activeCallControls.setVisibility(incoming ? View.GONE : View.VISIBLE);
        // The video views stay hidden until call_connected and the track callbacks arrive.
        binding.videoCallControls.setVisibility(View.GONE);
        binding.localVideoView.setVisibility(View.GONE);
        binding.remoteVideoView.setVisibility(View.GONE);
        binding.callScreen.setVisibility(View.VISIBLE);
    }

    void handleCallFrame(String type, JSONObject frame) {
        String id = frame.optString("callId");
        if ("incoming_call".equals(type)) {
            // A second incoming call while busy is rejected with its own id, and the current call
            // is left untouched.
            if (!callPeerId.isEmpty()) {
                send(new JSONObject(mapOf("type", "call_reject", "callId", id)));
                return;
            }
            callId = id;
            showCallScreen(frame.optString("from"), frame.optBoolean("video"), true);
            binding.callStatus.setText(frame.optBoolean("video") ? "邀请你视频通话" : "邀请你语音通话");
            // The callee fetches ICE servers while ringing. An error leaves iceServers as it was
            // before.
            api.getCallIce(new ApiClient.Result() {
                @Override public void onSuccess(JSONObject data) {
                    runOnUiThread(() -> iceServers = data.optJSONArray("iceServers") == null
                            ? new JSONArray() : data.optJSONArray("iceServers"));
                }

                @Override public void onError(String message) { }
            });
            return;
        }
        if ("call_outgoing".equals(type)) {
            // The server's id is taken only for the friend being called.
            if (frame.optString("to").equals(callPeerId)) callId = id;
            binding.callStatus.setText("等待对方接听…");
            return;
        }
        // From here on, frames must carry the current call's id; any other frame is dropped.
        if (!id.equals(callId)) return;
        if ("call_connected".equals(type)) {
            binding.callStatus.setText("正在连接…");
            binding.incomingCallControls.setVisibility(View.GONE);
            binding.activeCallControls.setVisibility(View.VISIBLE);
            binding.videoCallControls.setVisibility(callVideo ? View.VISIBLE : View.GONE);
            // Video rendering needs an EGL context, which is created once, lazily.
            if (callVideo && eglBase == null) eglBase = org.webrtc.EglBase.create();
            call = new WebRtcCallAudio(this, callListener());
            // Both sides start WebRTC here, after the server reports the call as connected.
            call.start(callId, callIsCaller, iceServers, callVideo, callVideo ? eglBase.getEglBaseContext() : null);
        } else if ("call_signal".equals(type)) {
            if (call != null) call.handleSignal(frame);
        } else if ("call_ended".equals(type)) {
            // The reason and who ended the call choose the message: rejected by the peer, rejected
            // by this user, or any other end.
            boolean byOther = !frame.optString("by").equals(selfId);
            endCall("rejected".equals(frame.optString("reason")) ? (byOther ? "对方已拒绝" : "已拒绝") : "通话已结束");
        }
    }

    private WebRtcCallAudio.Listener callListener() {
        return new WebRtcCallAudio.Listener() {
            @Override public void sendSignal(JSONObject message) {
                // WebRTC signals are sent on the main thread, where the socket fields are read.
                runOnUiThread(() -> send(message));
            }

            @Override public void onConnected() {
                runOnUiThread(() -> {
                    binding.callStatus.setText("通话中");
                    callConnectedAt = android.os.SystemClock.elapsedRealtime();
                    handler.post(callTick);
                });
            }

            @Override public void onFailed(String reason) {
                runOnUiThread(() -> {
                    // A local media failure is reported to the server as a call end before the
                    // local teardown.
                    if (!callId.isEmpty()) send(new JSONObject(mapOf("type", "call_end", "callId", callId)));
                    endCall(reason);
                });
            }

            @Override public void onLocalVideoTrack(org.webrtc.VideoTrack track) {
                runOnUiThread(() -> {
                    track.addSink(binding.localVideoView);
                    binding.localVideoView.setVisibility(View.VISIBLE);
                });
            }

            @Override public void onRemoteVideoTrack(org.webrtc.VideoTrack track) {
                runOnUiThread(() -> {
                    track.addSink(binding.remoteVideoView);
                    binding.remoteVideoView.setVisibility(View.VISIBLE);
                });
            }

            @Override public void onDiagnostic(String stage, String detail) { }
        };
    }

    void endCall(String message) {
        // Every call field is reset. An empty callPeerId allows the next call, and the toast shows
        // the reason.
        if (call != null) call.stop();
        call = null;
        callId = "";
        callPeerId = "";
        callConnectedAt = 0;
        handler.removeCallbacks(callTick);
        binding.callScreen.setVisibility(View.GONE);
        toast(message);
    }

    // ---- media ----

    /** One outgoing attachment, kept until its message is queued so a failure can be retried. */
    static final class MediaUpload {
        /**
         * The picked URI is read again on each retry when the copied or encrypted file is gone.
         */
        final Uri source;
        final String type;
        final String mimeType;
        final String name;
        final int duration;
        final String friendId;
        /**
         * The device lists are captured at send time, so the attachment keeps the conversation's
         * encryption choice even if the user switches chats.
         */
        final JSONArray peerDevices;
        final JSONArray selfDevices;
        /**
         * The plain cache copy, or for encrypted uploads the ciphertext, is reused on retry while
         * it still exists on disk.
         */
        java.io.File file;
        E2eeMediaStore.EncryptedFile encrypted;
        /**
         * Set only for resumable uploads; cancelUpload hands it to the API.
         */
        ApiClient.UploadTask task;
        /**
         * Volatile because the io thread and the API callbacks read it while the main thread sets
         * it.
         */
        volatile boolean canceled;

        MediaUpload(Uri source, String type, String mimeType, String name, int duration, String friendId,
                    JSONArray peerDevices, JSONArray selfDevices) {
            this.source = source;
            this.type = type;
            this.mimeType = mimeType;
            this.name = name;
            this.duration = duration;
            this.friendId = friendId;
            this.peerDevices = peerDevices;
            this.selfDevices = selfDevices;
        }
    }

    /** Files above this go up in resumable chunks. */
    static final long RESUMABLE_BYTES = 8L * 1024 * 1024;
    /**
     * Uploads keyed by clientId. It is concurrent because the io thread and the main thread both
     * use it.
     */
    final Map<String, MediaUpload> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * An OkHttp client used only by downloadMedia for raw media fetches.
     */
    private final okhttp3.OkHttpClient downloads = new okhttp3.OkHttpClient();
    /**
     * The running compression, if any. The overlay tap, the listener and onDestroy clear it or
     * cancel it.
     */
    VideoTranscoder.Task transcoding;
    android.media.MediaRecorder recorder;
    /**
     * The current clip's file; stopRecording deletes it when the clip is dropped.
     */
    java.io.File recordingFile;
    long recordingStartedAt;
    java.io.File cameraFile;
    private final Runnable recordingLevel = new Runnable() {
        @Override public void run() {
            if (recorder == null) return;
            try {
                // The peak since the last poll, scaled by the 16-bit maximum to the range 0 to 1;
                // 16384 gives about 0.5.
                binding.recordingWaveform.addLevel(recorder.getMaxAmplitude() / 32767f);
            } catch (Exception ignored) {
            }
            // Polled every 100 ms while recording; stopRecording removes the callback.
            handler.postDelayed(this, 100L);
        }
    };

    private void bindMedia() {
        binding.moreButton.setOnClickListener(view -> {
            boolean show = binding.attachmentPanel.getVisibility() != View.VISIBLE;
            binding.attachmentPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            binding.emojiPanel.setVisibility(View.GONE);
        });
        binding.imageButton.setOnClickListener(view -> pick("image/*", PICK_IMAGE));
        binding.videoButton.setOnClickListener(view -> pick("video/*", PICK_VIDEO));
        binding.cameraButton.setOnClickListener(view -> takePhoto());
        // The file tile is built in code and inserted at position 3 of the attachment panel.
        LinearLayout fileTile = new LinearLayout(this);
        fileTile.setGravity(android.view.Gravity.CENTER);
        fileTile.setBackgroundResource(R.drawable.bg_attachment_tile);
        TextView fileLabel = new TextView(this);
        fileLabel.setText("文件");
        fileLabel.setTextColor(0xff1b1b1f);
        fileTile.addView(fileLabel);
        fileTile.setOnClickListener(view -> pick("*/*", PICK_FILE));
        int height = Math.round(72 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1);
        // The margins are height divided by 18, so at density 3 the 216 px tile gets 12 px
        // margins.
        params.setMargins(height / 18, height / 18, height / 18, height / 18);
        binding.attachmentPanel.addView(fileTile, 3, params);
        binding.voiceModeButton.setOnClickListener(view -> {
            boolean voice = binding.recordButton.getVisibility() != View.VISIBLE;
            binding.recordButton.setVisibility(voice ? View.VISIBLE : View.GONE);
            binding.messageInput.setVisibility(voice ? View.GONE : View.VISIBLE);
            binding.voiceModeButton.setText(voice ? "键盘" : "语音");
            // Permission is requested on entering voice mode. startRecording checks again and
            // refuses without it.
            if (voice && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION);
            }
        });
        binding.recordButton.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            // Press starts recording, release sends, and a cancelled gesture discards the clip.
            if (action == android.view.MotionEvent.ACTION_DOWN) startRecording();
            else if (action == android.view.MotionEvent.ACTION_UP) stopRecording(true);
            else if (action == android.view.MotionEvent.ACTION_CANCEL) stopRecording(false);
            return true;
        });
        binding.uploadOverlay.setOnClickListener(view -> {
            // A tap cancels the compression and clears the field at once.
            if (transcoding != null) transcoding.cancel();
            transcoding = null;
            binding.uploadOverlay.setVisibility(View.GONE);
        });
    }

    private void pick(String type, int requestCode) {
        binding.attachmentPanel.setVisibility(View.GONE);
        // An openable document gives a URI that the content resolver can open as a stream for
        // copying and encryption.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type), requestCode);
    }

    private void takePhoto() {
        binding.attachmentPanel.setVisibility(View.GONE);
        try {
            cameraFile = cacheFile("camera", "photo", ".jpg");
            // The camera writes into the cache file through a FileProvider URI with write
            // permission. The result carries no data URI, so onActivityResult handles TAKE_PHOTO
            // before its data check.
            Uri output = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), TAKE_PHOTO);
        } catch (Exception e) {
            toast("无法打开相机");
        }
    }

    void onMediaResult(int requestCode, Uri data) {
        if (requestCode == TAKE_PHOTO) {
            // An empty file means the camera wrote nothing, so nothing is sent.
            if (cameraFile != null && cameraFile.length() > 0) sendMedia(Uri.fromFile(cameraFile), "image", 0);
        } else if (requestCode == PICK_IMAGE) {
            sendMedia(data, "image", 0);
        } else if (requestCode == PICK_FILE) {
            sendMedia(data, "file", 0);
        } else if (requestCode == PICK_VIDEO) {
            compressVideo(data);
        }
    }

    /** A picked video is compressed by VideoTranscoder first, with its progress over the screen. */
    private void compressVideo(Uri source) {
        try {
            java.io.File output = cacheFile("shared", "video", ".mp4");
            binding.uploadText.setText("正在压缩视频…（点按取消）");
            binding.uploadOverlay.setVisibility(View.VISIBLE);
            // The listener updates views directly, so these callbacks must arrive on the main
            // thread.
            transcoding = VideoTranscoder.start(this, source, output, new VideoTranscoder.Listener() {
                @Override public void onProgress(int percent) {
                    binding.uploadText.setText("正在压缩视频 " + percent + "%（点按取消）");
                }

                @Override public void onCompleted(java.io.File outputFile) {
                    transcoding = null;
                    binding.uploadOverlay.setVisibility(View.GONE);
                    // The compressed file goes on as a video attachment with a duration of 0.
                    sendMedia(Uri.fromFile(outputFile), "video", 0);
                }

                @Override public void onError(String message) {
                    transcoding = null;
                    binding.uploadOverlay.setVisibility(View.GONE);
                    toast(message);
                }
            });
        } catch (Exception e) {
            toast("无法读取这个视频");
        }
    }

    /** Shows the attachment as a pending message at once and uploads it. */
    void sendMedia(Uri source, String type, int duration) {
        // Guarded like sendContent: no source, no open chat, or an unconfirmed device change stops
        // here.
        if (source == null || activeFriendId.isEmpty() || !readyToEncrypt()) return;
        // The MIME type is looked up in three steps: the content resolver, then the URL's
        // extension, then a default for the type (an unknown image falls back to image/jpeg).
        String mime = getContentResolver().getType(source);
        if (mime == null) {
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(source.toString());
            mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mime == null) {
            mime = "image".equals(type) ? "image/jpeg" : "video".equals(type) ? "video/mp4"
                    : "voice".equals(type) ? "audio/mp4" : "application/octet-stream";
        }
        String clientId = java.util.UUID.randomUUID().toString();
        // The bubble appears before any upload work starts, showing the local URI as its media.
        ChatMessage pending = ChatMessage.pendingMedia(clientId, selfId, myName(), type, source.toString(), duration);
        pending.to = activeFriendId;
        pending.fileName = displayName(source);
        pending.mediaMime = mime;
        adapter.add(pending);
        scrollToEnd();
        // Files go without end-to-end encryption: an encrypted message carries text, images,
        // videos and voice only.
        boolean encrypt = e2eeChat() && !"file".equals(type);
        MediaUpload upload = new MediaUpload(source, type, mime, pending.fileName, duration, activeFriendId,
                encrypt ? peerDevices : null, selfDevices);
        // Registered before starting, so retry and cancel can find the upload by clientId.
        uploads.put(clientId, upload);
        startUpload(clientId, upload);
    }

    private String displayName(Uri source) {
        // The provider's display name is preferred. A failed query or a null name falls back to
        // the URI's last path segment, and then to empty.
        try (android.database.Cursor cursor = getContentResolver().query(source,
                new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        String name = source.getLastPathSegment();
        return name == null ? "" : name;
    }

    /** Plain, encrypted (E2eeMediaStore) or resumable upload; a retry reuses what is still there. */
    void startUpload(String clientId, MediaUpload upload) {
        // Reset so that the callbacks of a retried upload count again.
        upload.canceled = false;
        io.execute(() -> {
            try {
                ApiClient.Progress progress = percent -> runOnUiThread(() -> adapter.updateUploadProgress(clientId, percent));
                ApiClient.Result done = new ApiClient.Result() {
                    @Override public void onSuccess(JSONObject data) {
                        runOnUiThread(() -> uploaded(clientId, upload, data));
                    }

                    @Override public void onError(String message) {
                        runOnUiThread(() -> {
                            // Errors after a cancel stay silent.
                            if (upload.canceled) return;
                            adapter.markUploadFailed(clientId);
                            toast(message);
                        });
                    }
                };
                String kind = upload.type;
                if (upload.peerDevices != null) {
                    // On retry, encryption is skipped while the earlier ciphertext still exists,
                    // so that file keeps its key and nonce.
                    if (upload.encrypted == null || !upload.encrypted.file.exists()) {
                        upload.encrypted = E2eeMediaStore.encrypt(getContentResolver().openInputStream(upload.source),
                                upload.mimeType, getCacheDir());
                    }
                    // The size tested is the ciphertext's, which is 16 bytes larger than the
                    // plaintext because of the GCM tag. Above 8 MiB (8,388,608 bytes) the upload
                    // is resumable, and a file of exactly that size goes as one request.
                    if (upload.encrypted.file.length() > RESUMABLE_BYTES) {
                        upload.task = api.uploadEncryptedResumable(upload.encrypted, kind, upload.name,
                                upload.duration, clientId, progress, done);
                    } else {
                        api.uploadEncrypted(upload.encrypted, kind, upload.name, upload.duration, progress, done);
                    }
                } else {
                    // A plain upload copies the picked document into the cache once, and a retry
                    // reuses that copy.
                    if (upload.file == null || !upload.file.exists()) upload.file = copyToCache(upload.source, "upload");
                    if (upload.file.length() > RESUMABLE_BYTES) {
                        upload.task = api.uploadResumable(upload.file, upload.mimeType, kind, upload.name,
                                upload.duration, clientId, progress, done);
                    } else {
                        api.upload(upload.file, upload.mimeType, kind, upload.name, upload.duration, progress, done);
                    }
                }
            } catch (Exception e) {
                // Local failures, such as an unreadable source or an encryption error, mark the
                // bubble failed without a toast.
                runOnUiThread(() -> adapter.markUploadFailed(clientId));
            }
        });
    }

    /** The uploaded file's message, with the key material inside when it is encrypted. */
    private void uploaded(String clientId, MediaUpload upload, JSONObject data) {
        // Nothing is sent for a cancelled upload or one already handled. Removing the entry makes
        // a second success callback do nothing.
        if (upload.canceled || uploads.remove(clientId) == null) return;
        try {
            JSONObject content = new JSONObject().put("messageType", upload.type)
                    .put("mediaUrl", data.optString("url")).put("mediaMime", upload.mimeType)
                    .put("fileName", upload.name).put("size", data.optLong("size"))
                    .put("duration", upload.duration);
            if (upload.encrypted != null) {
                // The key and nonce are added to the message content. The upload has peer devices
                // whenever it was encrypted, so frame encrypts this content along with the rest.
                content.put("mediaKey", upload.encrypted.mediaKey).put("mediaNonce", upload.encrypted.mediaNonce);
            }
            // queue stores and sends the frame, and the server's echo later replaces the pending
            // bubble.
            queue(frame(upload.friendId, clientId, content, upload.peerDevices, upload.selfDevices));
        } catch (Exception e) {
            adapter.markUploadFailed(clientId);
        }
    }

    /** Long press on a pending attachment: the upload stops and the message goes. */
    void cancelUpload(ChatMessage message) {
        // Removed from the map first, so uploaded ignores a success that races the cancel.
        MediaUpload upload = uploads.remove(message.clientId);
        if (upload != null) {
            upload.canceled = true;
            api.cancelUpload(upload.task);
        }
        // A frame already queued is dropped too, so a cancelled message is not resent.
        pendingStore.remove(message.clientId);
        adapter.remove(message.id);
    }

    /** Fetches a received attachment; encrypted media is decrypted with the message's key. */
    void downloadMedia(ChatMessage message) {
        // Encrypted messages are fetched from their encrypted URL; mediaSource maps the stored
        // value to the address that is fetched.
        String source = MessageAdapter.mediaSource(message.encrypted ? message.encryptedMediaUrl : message.mediaUrl);
        io.execute(() -> {
            java.io.File directory = new java.io.File(getCacheDir(), "media");
            directory.mkdirs();
            // Each fetch writes its own files and moves the result into place, so two fetches of
            // one message at once (history and the live frame) don't clash.
            java.io.File downloaded = new java.io.File(directory, message.id + "-" + java.util.UUID.randomUUID() + ".download");
            // The final name is the message id plus the extension for its MIME type, so image/jpeg
            // gives id.jpg, and an unknown type gives no extension.
            java.io.File target = new java.io.File(directory, message.id + extensionOf(message));
            try (okhttp3.Response response = downloads.newCall(new okhttp3.Request.Builder().url(source).build()).execute()) {
                // A non-success status or a missing body counts as a failure and goes to the
                // catch.
                if (!response.isSuccessful() || response.body() == null) throw new java.io.IOException("HTTP " + response.code());
                // contentLength is -1 when unknown. Clamping to 1 avoids dividing by zero or a
                // negative number, and progress then sits at 99.
                long total = Math.max(1, response.body().contentLength());
                try (java.io.InputStream in = response.body().byteStream();
                     java.io.OutputStream out = new java.io.FileOutputStream(downloaded)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Capped at 99, so 100 is never reported before mediaReady; 3 MB of 4 MB
                        // gives 75.
                        int percent = (int) Math.min(99, done * 100 / total);
                        runOnUiThread(() -> adapter.mediaLoadProgress(message.id, percent));
                    }
                }
                java.io.File plain = downloaded;
                if (message.encrypted && !message.mediaKey.isEmpty()) {
                    plain = E2eeMediaStore.decrypt(downloaded, message.mediaKey, message.mediaNonce,
                            new java.io.File(downloaded.getPath() + ".plain"));
                    // The ciphertext is deleted once the plaintext exists. If decryption throws,
                    // the catch deletes it instead.
                    downloaded.delete();
                }
                // The finished file moves under its final name only at the end, so the target
                // never holds a partial download.
                if (!plain.renameTo(target)) throw new java.io.IOException("rename failed");
                runOnUiThread(() -> adapter.mediaReady(message.id, Uri.fromFile(target).toString()));
            } catch (Exception e) {
                // Only the raw download is deleted here. E2eeMediaStore.decrypt removes its own
                // partial plaintext on an IOException.
                downloaded.delete();
                runOnUiThread(() -> adapter.mediaLoadFailed(message.id));
            }
        });
    }

    private static String extensionOf(ChatMessage message) {
        String extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(message.mediaMime);
        return extension == null ? "" : "." + extension;
    }

    /** Received voice clips are fetched at once so they can be played. */
    void prefetch(ChatMessage message) {
        // Only remote voice clips are fetched. Recalled clips, empty URLs and local file: or
        // content: URLs are skipped.
        if ("voice".equals(message.messageType) && !message.recalled && !message.mediaUrl.isEmpty()
                && !message.mediaUrl.startsWith("file:") && !message.mediaUrl.startsWith("content:")) {
            downloadMedia(message);
        }
    }

    /** Hold to record: levels are drawn while the button is held. */
    void startRecording() {
        // One recording at a time, and only with an open chat.
        if (activeFriendId.isEmpty() || recorder != null) return;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            toast("需要麦克风权限才能录音");
            return;
        }
        try {
            recordingFile = cacheFile("shared", "voice", ".m4a");
            recorder = new android.media.MediaRecorder(this);
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Taken after start, so the measured duration leaves out the setup time.
            recordingStartedAt = android.os.SystemClock.elapsedRealtime();
            binding.recordingWaveform.clear();
            binding.recordingWaveform.setVisibility(View.VISIBLE);
            binding.recordButton.setText("松开 发送");
            handler.post(recordingLevel);
        } catch (Exception e) {
            // Setting the recorder back to null lets the next press try again.
            recorder = null;
            toast("无法开始录音");
        }
    }

    /** Release sends the clip with its duration; under a second, or a cancel, drops it. */
    void stopRecording(boolean send) {
        if (recorder == null) return;
        handler.removeCallbacks(recordingLevel);
        // Whole seconds, truncated: holding for 1.9 s gives 1, and 0.8 s gives 0, which is dropped
        // as too short.
        int seconds = (int) ((android.os.SystemClock.elapsedRealtime() - recordingStartedAt) / 1000);
        try {
            recorder.stop();
        } catch (Exception e) {
            // MediaRecorder.stop throws when no valid data was recorded, for example after a very
            // short press, and the clip is then not sent.
            send = false;
        }
        recorder.release();
        recorder = null;
        binding.recordingWaveform.setVisibility(View.GONE);
        binding.recordButton.setText("按住 说话");
        // The too-short toast appears only for a release, not for a cancel.
        if (send && seconds < 1) toast("说话时间太短");
        if (!send || seconds < 1 || recordingFile.length() == 0) {
            recordingFile.delete();
            return;
        }
        sendMedia(Uri.fromFile(recordingFile), "voice", seconds);
    }

    /** Resends what is still pending once the socket is back. */
    void resendPending() {
        // Stored frames from every conversation are resent. A bubble is marked as sending only
        // when the socket accepted its frame.
        for (JSONObject frame : pendingStore.all()) {
            if (send(frame)) adapter.markPendingSending(frame.optString("clientId"));
        }
    }

    /** A message from the server: decrypted off the main thread, then shown or counted. */
    void receiveMessage(JSONObject raw) {
        // The expiry timer is set on the main thread before decryption, from expiresAt in epoch
        // milliseconds.
        scheduleExpiry(raw.optString("id"), raw.optLong("expiresAt"));
        io.execute(() -> {
            // Decoding runs on io because decryption takes time. With a single io thread, messages
            // reach the screen in arrival order.
            ChatMessage message = decode(raw);
            runOnUiThread(() -> showReceived(message));
        });
    }

    ChatMessage decode(JSONObject raw) {
        // Unencrypted frames are used as they are.
        if (!raw.optBoolean("encrypted")) return new ChatMessage(raw);
        try {
            // This account's own message, for example from another device or an echo:
            // recoverPendingPlaintext rebuilds the content, and its keys overwrite the raw frame's
            // keys.
            if (raw.optString("from").equals(selfId)) {
                JSONObject content = e2ee.recoverPendingPlaintext(raw);
                JSONObject merged = new JSONObject(raw.toString());
                for (java.util.Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, content.get(key));
                }
                return new ChatMessage(merged);
            }
            return new ChatMessage(e2ee.decryptMessage(raw));
        } catch (Exception e) {
            // An undecryptable message still shows, as text with an error note and
            // encryptionFailed set, so it keeps its place in the list.
            try {
                return new ChatMessage(new JSONObject(raw.toString()).put("encryptionFailed", true)
                        .put("messageType", "text").put("text", "[无法解密的消息] " + e.getMessage()));
            } catch (Exception ignored) {
                return new ChatMessage(raw);
            }
        }
    }

    private void showReceived(ChatMessage message) {
        boolean own = message.from.equals(selfId);
        String friendId = own ? message.to : message.from;
        // The server's echo replaces the pending bubble. The stored frame and the bubble under the
        // clientId are removed before the real message is added.
        if (own && !message.clientId.isEmpty()) {
            pendingStore.remove(message.clientId);
            adapter.remove(message.clientId);
        }
        cache.save(selfId, message);
        JSONObject friend = friendsById.get(friendId);
        // A message no later than the list's last one is already counted there.
        if (friend != null && message.time.compareTo(friend.optString("lastTime")) > 0) {
            // The preview, time and conversation flag are updated in place on the friend object
            // that renderFriends reads.
            try {
                friend.put("lastMessage", message.encryptionFailed ? "[加密消息]" : preview(message))
                        .put("lastTime", message.time).put("hasConversation", true);
                // Unread grows only for the friend's messages that are not being looked at:
                // another chat is open, or this chat is open while the activity is paused.
                if (!own && !(friendId.equals(activeFriendId) && visible)) friend.put("unread", friend.optInt("unread") + 1);
            } catch (Exception ignored) {
            }
        }
        if (friendId.equals(activeFriendId)) {
            // contains guards against a message that arrives both live and in history.
            if (!adapter.contains(message.id)) {
                adapter.add(message);
                prefetch(message);
            }
            scrollToEnd();
            if (!own) {
                binding.typingIndicator.setVisibility(View.GONE);
                // Incoming messages in the open chat are reported as read straight away.
                markRead(java.util.Collections.singletonList(message.id));
            }
        }
        renderFriends();
    }

    /**
     * The preview for the friend list: media types as bracketed labels, anything else as its text.
     */
    static String preview(ChatMessage message) {
        switch (message.messageType) {
            case "image": return "[图片]";
            case "video": return "[视频]";
            case "voice": return "[语音]";
            case "file": return "[文件]";
            default: return message.text;
        }
    }

    private void markRead(List<String> ids) {
        // Nothing is sent for an empty list. The ids are sent for the open conversation, so
        // callers must call this while that conversation is active.
        if (ids.isEmpty()) return;
        JSONArray list = new JSONArray();
        for (String id : ids) list.put(id);
        try {
            send(new JSONObject().put("type", "read").put("with", activeFriendId).put("ids", list));
        } catch (Exception ignored) {
        }
    }

    /** The server's history of a conversation replaces what the cache showed. */
    private void receiveHistory(JSONObject frame) {
        String friendId = frame.optString("with");
        JSONArray items = frame.optJSONArray("messages");
        for (int i = 0; items != null && i < items.length(); i++) {
            // Expiry timers are set on the main thread before decoding, as in receiveMessage.
            scheduleExpiry(items.optJSONObject(i).optString("id"), items.optJSONObject(i).optLong("expiresAt"));
        }
        io.execute(() -> {
            List<ChatMessage> messages = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) messages.add(decode(items.optJSONObject(i)));
            // The decoded messages are saved to the cache on io, even if the conversation has
            // closed by the time they are shown.
            cache.saveAll(selfId, messages);
            List<ChatMessage> shown = new ArrayList<>(messages);
            java.util.Set<String> delivered = new java.util.HashSet<>();
            // The clientIds of this account's messages that the server already holds. Matching
            // pending entries leave the store; the rest stay shown after the history.
            for (ChatMessage message : messages) if (message.from.equals(selfId)) delivered.add(message.clientId);
            for (ChatMessage pending : pendingFor(friendId)) {
                if (delivered.contains(pending.clientId)) pendingStore.remove(pending.clientId);
                else shown.add(pending);
            }
            runOnUiThread(() -> {
                // Dropped if the user has left this conversation in the meantime.
                if (!friendId.equals(activeFriendId)) return;
                adapter.replace(shown);
                scrollToEnd();
                for (ChatMessage message : messages) prefetch(message);
                List<String> unread = new ArrayList<>();
                for (ChatMessage message : messages) {
                    // Only the friend's unread messages are reported as read.
                    if (message.from.equals(friendId) && !message.read) unread.add(message.id);
                }
                markRead(unread);
            });
        });
    }

    private static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys and values come in pairs. An odd trailing key is ignored, so mapOf("type",
        // "typing", "to") keeps only type, and a key that is not a String fails the cast.
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    // ---- me panel and account security ----

    private void bindAccount() {
        binding.messagesTab.setOnClickListener(view -> showTab(false, false));
        binding.contactsTab.setOnClickListener(view -> showTab(false, true));
        binding.meTab.setOnClickListener(view -> showTab(true, false));
        // Pull-to-refresh reloads friends and requests; loadFriends stops the spinner on both
        // outcomes.
        binding.mainRefresh.setOnRefreshListener(this::loadFriends);
        binding.addFriendButton.setOnClickListener(view -> showAddFriend());
        binding.mainSearchButton.setOnClickListener(view -> askQuery(this::searchEverywhere));
        binding.blacklistButton.setOnClickListener(view -> showBlacklist());
        binding.editNameButton.setOnClickListener(view -> showEditName());
        // The avatar is picked with GET_CONTENT, and onActivityResult sends the result to
        // uploadAvatar.
        binding.editAvatarButton.setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR));
        binding.settingsButton.setOnClickListener(view -> showSettings());
        binding.settingsBackButton.setOnClickListener(view -> showScreen(binding.friendsScreen));
        binding.accountSecurityButton.setOnClickListener(view -> showAccountSecurity());
        binding.changePasswordButton.setOnClickListener(view -> showChangePassword());
        binding.logoutButton.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage("退出登录？")
                .setPositiveButton("退出", (dialog, which) -> logout())
                .setNegativeButton("取消", null)
                .show());
    }

    void showTab(boolean me, boolean contacts) {
        // The me panel hides the list. Otherwise contacts chooses between all friends with
        // requests and conversations only.
        contactsTabShown = contacts;
        binding.mainRefresh.setVisibility(me ? View.GONE : View.VISIBLE);
        binding.mePanel.setVisibility(me ? View.VISIBLE : View.GONE);
        binding.mainTitle.setText(me ? "我" : contacts ? "通讯录" : getString(R.string.app_name));
        binding.sectionTitle.setText(contacts ? "好友" : "消息");
        // The selected tab gets the highlight colour, and the others get the grey.
        int selected = 0xff07c160, normal = 0xff7a7a85;
        binding.messagesTab.setTextColor(!me && !contacts ? selected : normal);
        binding.contactsTab.setTextColor(contacts ? selected : normal);
        binding.meTab.setTextColor(me ? selected : normal);
        renderFriends();
    }

    void showMe() {
        String name = preferences.getString("display_name", "");
        if (name.isEmpty()) name = preferences.getString("username", "");
        binding.myNameText.setText(name);
        binding.myUsernameText.setText("用户名：" + preferences.getString("username", ""));
        binding.meAvatar.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
        String avatar = preferences.getString("avatar_url", "");
        // The image view shows only when there is a URL; the letter avatar is set either way.
        binding.meAvatarImage.setVisibility(avatar.isEmpty() ? View.GONE : View.VISIBLE);
        if (!avatar.isEmpty()) {
            Glide.with(this).load(MessageAdapter.mediaSource(avatar))
                    .transform(new com.bumptech.glide.load.resource.bitmap.CircleCrop()).into(binding.meAvatarImage);
        }
    }

    private void showEditName() {
        EditText name = field("名字", false);
        name.setText(binding.myNameText.getText());
        new AlertDialog.Builder(this)
                .setTitle("修改名字")
                .setView(form(name))
                .setPositiveButton("保存", (dialog, which) -> {
                    String value = name.getText().toString().trim();
                    if (value.isEmpty()) {
                        toast("名字不能为空");
                        return;
                    }
                    // A null avatar leaves the avatar unchanged, and profileSaved stores what the
                    // server returns.
                    api.updateProfile(value, null, onUi(this::profileSaved));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void profileSaved(JSONObject data) {
        JSONObject self = data.optJSONObject("self");
        if (self == null) return;
        preferences.edit().putString("display_name", self.optString("displayName"))
                .putString("avatar_url", self.optString("avatarUrl")).apply();
        showMe();
        toast("资料已更新");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results do nothing.
        if (resultCode != RESULT_OK) return;
        if (requestCode == TAKE_PHOTO) {
            onMediaResult(requestCode, null);
            return;
        }
        if (data == null || data.getData() == null) return;
        if (requestCode == PICK_AVATAR) uploadAvatar(data.getData());
        else onMediaResult(requestCode, data.getData());
    }

    /** The picked image goes up as a plain upload, then becomes the profile's avatar. */
    private void uploadAvatar(Uri image) {
        io.execute(() -> {
            try {
                java.io.File file = copyToCache(image, "avatar");
                String mime = getContentResolver().getType(image);
                // Avatar uploads go through the plain upload path, and a missing MIME type is
                // taken as JPEG. The returned url then becomes the profile avatar in a second
                // call.
                api.upload(file, mime == null ? "image/jpeg" : mime, "avatar", "avatar", 0,
                        onUi(data -> api.updateProfile(null, data.optString("url"), onUi(this::profileSaved))));
            } catch (Exception e) {
                // toast moves itself to the main thread, so it can be called from io.
                toast("无法读取这张图片");
            }
        });
    }

    /** Copies a picked document into the app's cache, where uploads read it. */
    java.io.File copyToCache(Uri source, String prefix) throws java.io.IOException {
        // The copy always gets a .bin temp name; the MIME type is passed to the upload separately.
        java.io.File file = cacheFile("shared", prefix, ".bin");
        try (java.io.InputStream in = getContentResolver().openInputStream(source);
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            E2eeMediaStore.copy(in, out);
        }
        return file;
    }

    /** A new file in a folder of the app's cache (the FileProvider shares camera/ and shared/). */
    java.io.File cacheFile(String folder, String prefix, String suffix) throws java.io.IOException {
        java.io.File directory = new java.io.File(getCacheDir(), folder);
        directory.mkdirs();
        // createTempFile creates a new, uniquely named file, so parallel copies do not collide.
        return java.io.File.createTempFile(prefix, suffix, directory);
    }

    // ---- settings ----

    void showSettings() {
        // The whole page is rebuilt each time; each change calls showSettings again to redraw its
        // label.
        showScreen(binding.settingsScreen);
        binding.settingsPageTitle.setText("设置");
        binding.settingsScroll.scrollTo(0, 0);
        LinearLayout content = binding.settingsContent;
        content.removeAllViews();
        settingsSection(content, "隐私");
        String visibility = preferences.getString("online_visibility", "friends");
        settingsRow(content, "在线状态：" + visibilityLabel(visibility), () -> {
            String[] values = {"everyone", "friends", "nobody"};
            new AlertDialog.Builder(this).setTitle("谁能看到我在线")
                    .setItems(new String[] {visibilityLabel("everyone"), visibilityLabel("friends"), visibilityLabel("nobody")},
                            (dialog, which) -> api.updatePrivacy(values[which], null, onUi(data -> {
                                preferences.edit().putString("online_visibility", values[which]).apply();
                                showSettings();
                            })))
                    .show();
        });
        boolean receipts = preferences.getBoolean("read_receipts", true);
        // The inverted read-receipt setting goes to the server first and is stored locally after
        // it agrees.
        settingsRow(content, "已读回执：" + onOff(receipts), () -> api.updatePrivacy(null, !receipts, onUi(data -> {
            preferences.edit().putBoolean("read_receipts", !receipts).apply();
            showSettings();
        })));
        settingsSection(content, "通知");
        settingsToggle(content, "新消息通知", "message_notifications", true);
        settingsToggle(content, "通知显示消息内容", "notification_preview", true);
        settingsSection(content, "安全");
        boolean locked = preferences.getBoolean("app_lock_enabled", false);
        settingsRow(content, "应用锁：" + onOff(locked), () -> {
            // Turning the lock on needs a device credential or biometric; turning it off does not.
            if (!locked && !AppLock.available(this)) {
                toast("请先在系统设置中启用指纹、面容或锁屏密码");
                return;
            }
            preferences.edit().putBoolean("app_lock_enabled", !locked).apply();
            // Marked unlocked so that enabling the lock does not prompt straight away.
            unlocked = true;
            showSettings();
        });
        settingsSection(content, "后台运行");
        settingsRow(content, "忽略电池优化："
                + (BackgroundReliability.isBatteryOptimizationDisabled(this) ? "已允许" : "去允许"),
                () -> BackgroundReliability.requestBackgroundPermission(this));
        settingsRow(content, "自启动设置", () -> BackgroundReliability.openAutoStartSettings(this));
        settingsRow(content, "应用详情", () -> BackgroundReliability.openAppDetails(this));
        settingsSection(content, "聊天");
        settingsRow(content, "我的气泡颜色", () -> {
            // Colours are stored as ARGB ints and applied to the adapter at once. The first
            // matches startSession's default.
            int[] colors = {0xffeef5fc, 0xff95ec69, 0xff5b4fe0, 0xff1b1b1f};
            new AlertDialog.Builder(this).setTitle("我的气泡颜色")
                    .setItems(new String[] {"浅蓝", "绿色", "紫色", "深色"}, (dialog, which) -> {
                        preferences.edit().putInt("self_bubble_color", colors[which]).apply();
                        adapter.setSelfBubbleColor(colors[which]);
                    })
                    .show();
        });
    }

    private static String visibilityLabel(String value) {
        // Any unknown value shows the friends-only label, matching the default.
        return "everyone".equals(value) ? "所有人" : "nobody".equals(value) ? "不公开" : "仅好友";
    }

    private static String onOff(boolean value) {
        return value ? "开" : "关";
    }

    private void settingsSection(LinearLayout content, String title) {
        TextView section = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        section.setPadding(padding, padding, padding, padding / 3);
        section.setTextColor(0xff7a7a85);
        section.setText(title);
        content.addView(section);
    }

    private void settingsToggle(LinearLayout content, String title, String key, boolean fallback) {
        // Local-only toggles: the preference is flipped and the page redrawn, so
        // message_notifications goes from true to false.
        boolean value = preferences.getBoolean(key, fallback);
        settingsRow(content, title + "：" + onOff(value), () -> {
            preferences.edit().putBoolean(key, !value).apply();
            showSettings();
        });
    }

    private void settingsRow(LinearLayout content, String title, Runnable action) {
        TextView row = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundColor(0xffffffff);
        row.setTextColor(0xff1b1b1f);
        row.setTextSize(16);
        row.setText(title);
        row.setOnClickListener(view -> action.run());
        content.addView(row);
    }

    private void showAccountSecurity() {
        new AlertDialog.Builder(this)
                .setTitle("账号安全")
                .setItems(new String[] {"验证密码", "更换恢复码", "登录设备管理", "注销账号"}, (dialog, which) -> {
                    // The positions in order: verify the password, renew the recovery code, list
                    // sessions, delete the account. Each password action asks for the password
                    // first.
                    if (which == 0) askPassword("验证密码", password -> api.verifyPassword(password,
                            onUi(data -> toast("密码正确"))));
                    else if (which == 1) askPassword("更换恢复码", password -> api.renewRecoveryCode(password,
                            onUi(data -> showRecoveryCode("新的恢复码", data.optString("recoveryCode"), null))));
                    else if (which == 2) api.getSessions(onUi(data -> showSessions(data.optJSONArray("sessions"))));
                    else askPassword("注销账号（不可恢复）", password -> api.deleteAccount(password, onUi(data -> {
                        // After deletion this account's cache is cleared, then the session ends.
                        cache.clearAccount(selfId);
                        endSession();
                        toast("账号已注销");
                    })));
                })
                .show();
    }

    private void showSessions(JSONArray sessions) {
        if (sessions == null) return;
        String[] labels = new String[sessions.length()];
        for (int i = 0; i < labels.length; i++) labels[i] = sessionLabel(sessions.optJSONObject(i));
        new AlertDialog.Builder(this)
                .setTitle("登录设备（点按可下线）")
                .setItems(labels, (dialog, which) -> {
                    JSONObject session = sessions.optJSONObject(which);
                    // The current session cannot be revoked here; logout ends it.
                    if (session.optBoolean("current")) {
                        toast("这是本机，请用退出登录");
                        return;
                    }
                    api.revokeSession(session.optString("id"), onUi(data -> toast("已让该设备下线")));
                })
                .show();
    }

    private void showChangePassword() {
        EditText current = field("当前密码", true);
        EditText next = field("新密码", true);
        new AlertDialog.Builder(this)
                .setTitle("修改密码")
                .setView(form(current, next))
                .setPositiveButton("修改", (dialog, which) -> {
                    String newPassword = next.getText().toString();
                    if (current.getText().toString().isEmpty() || newPassword.isEmpty()) {
                        toast("请输入当前密码和新密码");
                        return;
                    }
                    // After the server accepts, the history key is rewrapped under the new
                    // password on io and registered without feedback.
                    api.changePassword(current.getText().toString(), newPassword, onUi(data -> {
                        toast("密码已修改");
                        io.execute(() -> {
                            try {
                                api.registerE2eeHistory(e2ee.rewrapHistory(newPassword), quiet());
                            } catch (Exception e) {
                                toast("多端历史密钥未能更新");
                            }
                        });
                    }));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void askPassword(String title, Consumer<String> then) {
        EditText password = field("密码", true);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(form(password))
                .setPositiveButton("确定", (dialog, which) -> {
                    // An empty password is refused before the action runs.
                    if (password.getText().toString().isEmpty()) toast("请输入密码");
                    else then.accept(password.getText().toString());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Log out: the push token leaves the server first, while the session token still works. */
    void logout() {
        PushRegistration.unregister(this);
        endSession();
    }

    private void endSession() {
        // Teardown order: the call, the reconnect timer, the socket, the service, then the stored
        // and in-memory session. Clearing sessionToken also stops a late onDisconnected from
        // reconnecting.
        if (!callPeerId.isEmpty()) endCall("通话已结束");
        handler.removeCallbacks(reconnectTask);
        if (socket != null) socket.close();
        socket = null;
        socketConnected = false;
        stopService(new Intent(this, ChatBackgroundService.class));
        // Only the token and session id are removed; the profile keys stay until the next login
        // overwrites them.
        preferences.edit().remove("token").remove("session_id").apply();
        api.setToken("");
        sessionToken = "";
        selfId = "";
        activeFriendId = "";
        friendsById.clear();
        adapter.replace(new ArrayList<>());
        binding.connectionStatus.setText("");
        requests = new JSONArray();
        showTab(false, false);
        showScreen(binding.authScreen);
    }

    // ---- app lock ----

    private void guardWithAppLock() {
        // No prompt when already unlocked, when the lock is off, or when the device offers no lock
        // method.
        if (unlocked || !preferences.getBoolean("app_lock_enabled", false) || !AppLock.available(this)) return;
        // The content stays hidden until the unlock succeeds.
        binding.getRoot().setVisibility(View.INVISIBLE);
        AppLock.authenticate(this, new AppLock.Callback() {
            @Override public void onUnlocked() {
                unlocked = true;
                binding.getRoot().setVisibility(View.VISIBLE);
            }

            @Override public void onCancelled(String reason) {
                toast(reason);
                // A cancelled unlock closes the activity.
                finish();
            }
        });
    }

    // ---- helpers ----

    EditText field(String hint, boolean password) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // Password fields need both the text class and the password variation.
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        return input;
    }

    View form(View... fields) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        // Padding of 20 dp on the sides and 10 dp on top.
        layout.setPadding(padding, padding / 2, padding, 0);
        for (View field : fields) layout.addView(field);
        return layout;
    }

    /** A result whose success runs on the main thread; an error is shown as a toast. */
    ApiClient.Result onUi(Consumer<JSONObject> success) {
        return new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                runOnUiThread(() -> success.accept(data));
            }

            @Override public void onError(String message) {
                // Errors only show a toast, which moves to the main thread by itself.
                toast(message);
            }
        };
    }

    /**
     * Ignores both outcomes, for registration calls whose result nothing waits on.
     */
    static ApiClient.Result quiet() {
        return new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) { }
            @Override public void onError(String message) { }
        };
    }

    /** Shows one of the full-screen views and hides the others. */
    void showScreen(View screen) {
        // The call screen is not in this set; it is an overlay shown and hidden separately.
        View[] screens = {binding.authScreen, binding.friendsScreen, binding.chatScreen,
                binding.settingsScreen};
        for (View view : screens) view.setVisibility(view == screen ? View.VISIBLE : View.GONE);
    }

    void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** The chat menu of the open conversation. */
    void showChatMenu() {
        JSONObject friend = friendsById.get(activeFriendId);
        if (friend == null) return;
        String friendId = activeFriendId;
        // The seven positions are fixed, and the first two labels flip with the current state.
        boolean muted = friend.optBoolean("muted"), pinned = friend.optBoolean("pinned");
        new AlertDialog.Builder(this)
                .setItems(new String[] {muted ? "取消免打扰" : "消息免打扰", pinned ? "取消置顶" : "置顶聊天",
                        "阅后即焚：" + disappearingLabel(friend.optInt("disappearingSeconds")), "清空聊天记录（仅本机）",
                        "双方清空聊天记录", "查找聊天记录", "安全码"}, (dialog, which) -> {
                    // Each change is applied locally only after the server agrees.
                    if (which == 0) api.muteChat(friendId, !muted, onUi(data -> changeFriend(friendId, "muted", !muted)));
                    else if (which == 1) api.pinChat(friendId, !pinned, onUi(data -> changeFriend(friendId, "pinned", !pinned)));
                    else if (which == 2) chooseDisappearing(friendId);
                    else if (which == 3) api.clearMessages(friendId, onUi(data -> clearConversation(friendId)));
                    else if (which == 4) confirmClearEverywhere(friendId);
                    else if (which == 5) showSearchSheet();
                    else showSafetyNumber();
                })
                .show();
    }

    /**
     * Changes one field of the friend in place, then saves and shows the full list again, so order
     * and badges update.
     */
    private void changeFriend(String friendId, String field, Object value) {
        JSONObject friend = friendsById.get(friendId);
        if (friend == null) return;
        try {
            friend.put(field, value);
        } catch (Exception ignored) {
        }
        JSONArray all = new JSONArray();
        for (JSONObject item : friendsById.values()) all.put(item);
        cache.saveFriends(selfId, all);
        // showFriends rebuilds friendsById from these same objects, keeping the map's current
        // order.
        showFriends(all);
        if (friendId.equals(activeFriendId)) showChatStatus(friend);
    }

    /**
     * The offered durations in seconds: off, 30 s, 5 minutes, 1 hour, 1 day.
     */
    private static final int[] DISAPPEARING = {0, 30, 300, 3600, 86400};

    static String disappearingLabel(int seconds) {
        // Whole units, rounded down: 90 gives 1 minute, 7200 gives 2 hours, and 0 or a negative
        // value is off.
        return seconds <= 0 ? "关" : seconds < 60 ? seconds + " 秒" : seconds < 3600 ? seconds / 60 + " 分钟"
                : seconds < 86400 ? seconds / 3600 + " 小时" : seconds / 86400 + " 天";
    }

    private void chooseDisappearing(String friendId) {
        String[] labels = new String[DISAPPEARING.length];
        for (int i = 0; i < labels.length; i++) labels[i] = disappearingLabel(DISAPPEARING[i]);
        new AlertDialog.Builder(this)
                .setTitle("阅后即焚：新消息在这段时间后从双方消失")
                .setItems(labels, (dialog, which) -> api.setDisappearing(friendId, DISAPPEARING[which],
                        onUi(data -> changeFriend(friendId, "disappearingSeconds", DISAPPEARING[which]))))
                .show();
    }

    private void confirmClearEverywhere(String friendId) {
        new AlertDialog.Builder(this)
                .setMessage("双方的聊天记录都会被清空，无法恢复。")
                .setPositiveButton("清空", (dialog, which) ->
                        api.clearMessagesEverywhere(friendId, onUi(data -> clearConversation(friendId))))
                .setNegativeButton("取消", null)
                .show();
    }

    void clearConversation(String friendId) {
        // Only this device's cache is cleared here; any server-side clearing was done by the
        // request that led here.
        cache.clearConversation(selfId, friendId);
        if (friendId.equals(activeFriendId)) adapter.replace(new ArrayList<>());
        JSONObject friend = friendsById.get(friendId);
        if (friend != null) {
            friend.remove("lastMessage");
            friend.remove("unread");
            renderFriends();
        }
    }

    void showChatStatus(JSONObject friend) {
        // The status line joins online, the disappearing time and the mute mark, leaving out any
        // part that does not apply.
        int seconds = friend.optInt("disappearingSeconds");
        binding.chatStatus.setText((friend.optBoolean("online") ? "在线" : "")
                + (seconds > 0 ? "  阅后即焚 " + disappearingLabel(seconds) : "")
                + (friend.optBoolean("muted") ? "  🔕" : ""));
    }

    /** A disappearing message leaves the conversation and the cache when its time runs out. */
    void scheduleExpiry(String id, long expiresAt) {
        // 0 or a negative value means the message does not expire.
        if (expiresAt <= 0) return;
        Runnable expire = () -> {
            adapter.remove(id);
            cache.deleteMessage(selfId, id);
        };
        // Times already past run at once: an expiresAt 5 s ago gives a delay of 0.
        handler.postDelayed(expire, Math.max(0, expiresAt - System.currentTimeMillis()));
    }

    /** The search sheet of the open conversation: text, images, videos, files. */
    void showSearchSheet() {
        // This local named handler hides the main-looper handler field inside the method.
        MainActivity$SearchCategoryHandler handler = new MainActivity$SearchCategoryHandler(this);
        new AlertDialog.Builder(this)
                .setTitle("查找聊天记录")
                .setItems(new String[] {"文字", "图片", "视频", "文件"},
                        (dialog, which) -> handler.onAction(which))
                .show();
    }

    void showTextSearchDialog() {
        askQuery(this::searchMessages);
    }

    private void askQuery(Consumer<String> search) {
        EditText input = field("搜索聊天记录", false);
        new AlertDialog.Builder(this)
                .setTitle("搜索")
                .setView(form(input))
                .setPositiveButton("搜索", (dialog, which) -> search.accept(input.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }

    /** The friends screen's search: every cached conversation; a result opens its conversation. */
    void searchEverywhere(String query) {
        if (query.isEmpty()) return;
        // Cache callbacks may arrive on other threads, so results collect in a thread-safe list.
        // An atomic counter shows the results when the last friend's search returns.
        List<ChatMessage> found = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.concurrent.atomic.AtomicInteger remaining = new java.util.concurrent.atomic.AtomicInteger(friendsById.size());
        for (String friendId : new ArrayList<>(friendsById.keySet())) {
            cache.search(selfId, friendId, query, messages -> {
                found.addAll(messages);
                if (remaining.decrementAndGet() == 0) showEverywhereResults(query, found);
            });
        }
        // With no friends no callback would come, so the empty result shows directly.
        if (friendsById.isEmpty()) showEverywhereResults(query, found);
    }

    private void showEverywhereResults(String query, List<ChatMessage> found) {
        runOnUiThread(() -> {
            if (found.isEmpty()) {
                toast("没有找到“" + query + "”");
                return;
            }
            String[] labels = new String[found.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = found.get(i).sender + "：" + found.get(i).text;
            new AlertDialog.Builder(this)
                    .setTitle("搜索结果")
                    .setItems(labels, (dialog, which) -> {
                        ChatMessage message = found.get(which);
                        // The conversation belongs to the other party: to for this account's
                        // messages, from otherwise.
                        JSONObject friend = friendsById.get(message.from.equals(selfId) ? message.to : message.from);
                        if (friend != null) openChat(friend);
                    })
                    .show();
        });
    }

    /** Searches the local cache and the server; the results are merged by id. */
    void searchMessages(String query) {
        if (query.isEmpty() || activeFriendId.isEmpty()) return;
        String friendId = activeFriendId;
        // Local results first, then the server's. Encrypted server hits are skipped, and a server
        // error shows the local results alone.
        cache.search(selfId, friendId, query, local -> api.searchMessages(friendId, query, new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                List<ChatMessage> found = new ArrayList<>(local);
                JSONArray items = data.optJSONArray("messages");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && !item.optBoolean("encrypted")) found.add(new ChatMessage(item));
                }
                runOnUiThread(() -> showSearchResults(query, found));
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> showSearchResults(query, local));
            }
        }));
    }

    private void showSearchResults(String query, List<ChatMessage> found) {
        Map<String, ChatMessage> unique = new LinkedHashMap<>();
        // putIfAbsent keeps the first copy, so a locally cached message wins over the server's
        // copy with the same id.
        for (ChatMessage message : found) unique.putIfAbsent(message.id, message);
        List<ChatMessage> results = new ArrayList<>(unique.values());
        if (results.isEmpty()) {
            toast("没有找到“" + query + "”");
            return;
        }
        String[] labels = new String[results.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = results.get(i).sender + "：" + results.get(i).text;
        }
        MainActivity$TextHistoryHandler handler = new MainActivity$TextHistoryHandler(this, results);
        new AlertDialog.Builder(this)
                .setTitle("搜索结果")
                .setItems(labels, (dialog, which) -> handler.onAction(which))
                .show();
    }

    /** Lists the open conversation's messages of one type (image, video or file). */
    void showMediaHistory(String type, String title) {
        // Taken from the messages loaded in the adapter, not from the cache; recalled ones are
        // left out.
        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ChatMessage message = adapter.getMessage(i);
            if (type.equals(message.messageType) && !message.recalled) messages.add(message);
        }
        if (messages.isEmpty()) {
            toast("没有" + title);
            return;
        }
        MainActivity$MediaHistoryHandler handler = new MainActivity$MediaHistoryHandler(this, messages);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Created before the rows, so that each row's click can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll)
                .setNegativeButton("关闭", null).create();
        for (int i = 0; i < messages.size(); i++) {
            // A final copy of i for the row's click lambda.
            final int position = i;
            ChatMessage message = messages.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            if (handler.isVisual(i)) {
                ImageView thumbnail = new ImageView(this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int size = Math.round(56 * density);
                row.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
                handler.bindThumbnail(thumbnail, i);
            }
            TextView label = new TextView(this);
            label.setPadding(padding, 0, padding, 0);
            // Each row shows the file name, or the title for unnamed items, above the time.
            label.setText((message.fileName.isEmpty() ? title : message.fileName) + "\n" + message.time);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView save = new TextView(this);
            save.setText("保存");
            save.setTextColor(0xff5b4fe0);
            save.setPadding(padding, padding, 0, padding);
            save.setOnClickListener(new MainActivity$MediaHistorySaveClickListener(handler, i));
            row.addView(save);
            row.setOnClickListener(view -> {
                dialog.dismiss();
                handler.onAction(position);
            });
            list.addView(row);
        }
        dialog.show();
    }

    void bindHistoryThumbnail(ImageView imageView, ChatMessage message) {
        Glide.with(this).load(MessageAdapter.mediaSource(message.mediaUrl)).centerCrop().into(imageView);
    }

    /** Scrolls the conversation to the message, when it is loaded there. */
    void locateHistoryMessage(ChatMessage message) {
        // A negative position means the message is not among those loaded in the adapter.
        int position = adapter.positionOfMessage(message.id);
        if (position < 0) {
            toast("这条消息不在当前聊天记录中");
            return;
        }
        binding.messageList.scrollToPosition(position);
    }

    void saveHistoryMessage(ChatMessage message) {
        MessageAdapter.saveAttachment(this, message);
    }
}
