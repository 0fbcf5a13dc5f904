/*
 * Keeps a chat socket open from a foreground service so that messages and voice calls raise
 * notifications while the app's screen is not showing. onStartCommand reads the token and self id
 * from the "near_chat" preferences and opens the socket through connectSocket. Socket callbacks
 * and the network callback feed a main-looper handler that runs reconnects with a doubling delay
 * and writes a heartbeat into the same preferences. Call state lives in activeCallId and is shared
 * by three paths: server events, notification buttons that re-enter the service through
 * onStartCommand, and cancelCallNotification, which clears it.
 */
package com.torvevo.ahu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public final class ChatBackgroundService extends Service implements ChatSocket.Listener {
  public static final String ACTION_ACCEPT = "com.torvevo.ahu.ACCEPT_CALL";
  public static final String ACTION_REJECT = "com.torvevo.ahu.REJECT_CALL";
  public static final String ACTION_END = "com.torvevo.ahu.END_CALL";
  public static final String EXTRA_CALL_ID = "call_id";

  /**
   * The three notification ids differ, so the service, incoming-call and ongoing-call
   * notifications can each be posted or cancelled on their own.
   */
  private static final int SERVICE_NOTIFICATION = 100;
  private static final int CALL_NOTIFICATION = 101;
  private static final int ACTIVE_CALL_NOTIFICATION = 102;
  private static final String SERVICE_CHANNEL = "nm_chat_service";
  private static final String MESSAGE_CHANNEL = "nm_chat_messages";
  private static final String INCOMING_CALL_CHANNEL = "dl_chat_incoming_calls_v2";
  private static final String ACTIVE_CALL_CHANNEL = "dl_chat_active_calls_v2";
  private static final String LEGACY_CALL_CHANNEL = "nm_chat_calls";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private ChatSocket socket;
  /**
   * Set in onCreate and cleared first in onDestroy; socket callbacks and the heartbeat check it so
   * that late events after destruction do nothing.
   */
  private boolean running;
  private boolean socketConnected;
  private String token = "";
  private String selfId = "";
  private String activeCallId = "";
  private String activeCallerName = "好友";
  /**
   * Reconnect delay in ms: 2500 after a connect or a network change, doubled after each disconnect
   * up to 30000 (2500, 5000, 10000, 20000, 30000).
   */
  private long reconnectDelayMs = 2500L;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;

  private final Runnable reconnectTask = this::connectSocket;
  private final Runnable heartbeatTask = new Runnable() {
    @Override
    public void run() {
      if (!running) return;
      markHeartbeat();
      // Reschedules itself, so the heartbeat is rewritten every 30 seconds until running is false
      // or onDestroy clears the handler.
      handler.postDelayed(this, 30_000L);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Channels must exist before startForeground posts a notification on SERVICE_CHANNEL.
    createChannels();
    running = true;
    startForeground(SERVICE_NOTIFICATION, serviceNotification());
    registerNetworkCallback();
    handler.post(heartbeatTask);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences preferences = getSharedPreferences("near_chat", MODE_PRIVATE);
    String nextToken = preferences.getString("token", "");
    selfId = preferences.getString("self_id", "");
    // A changed token drops the old socket and resets both flags, so connectSocket below opens a
    // new connection with the new token instead of returning early.
    if (!nextToken.equals(token)) {
      if (socket != null) socket.close();
      socket = null;
      socketConnecting = false;
      socketConnected = false;
      token = nextToken;
    }
    // Without a token there is nothing to connect, so the service stops and asks not to be
    // restarted.
    if (token.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    connectSocket();
    // Notification buttons start this service with an action and a call id; they are handled after
    // connectSocket so that a socket object exists if one could be created.
    if (intent != null && intent.getAction() != null) {
      handleAction(intent.getAction(), intent.getStringExtra(EXTRA_CALL_ID));
    }
    return START_STICKY;
  }

  /**
   * True from connectSocket until onConnected or onDisconnected; with socketConnected it stops a
   * second socket being opened while one is pending.
   */
  private boolean socketConnecting;

  private void handleAction(String action, String callId) {
    // Actions without a call id or without a socket are dropped; JSON or send failures are
    // swallowed by the catch below.
    if (callId == null || callId.isEmpty() || socket == null) return;
    try {
      if (ACTION_ACCEPT.equals(action)) {
        socket.send(new JSONObject().put("type", "call_accept").put("callId", callId));
        // Accepting makes this id the active call and switches to the ongoing-call notification,
        // which also removes the incoming-call one.
        activeCallId = callId;
        showOngoingCall();
        openApp();
        return;
      }
      if (ACTION_REJECT.equals(action)) {
        socket.send(new JSONObject().put("type", "call_reject").put("callId", callId));
        cancelCallNotification();
        return;
      }
      if (ACTION_END.equals(action)) {
        socket.send(new JSONObject().put("type", "call_end").put("callId", callId));
        cancelCallNotification();
      }
    } catch (Exception ignored) {
    }
  }

  private void openApp() {
    Intent intent = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }

  @Override
  public void onConnected() {
    if (!running) {
      if (socket != null) socket.close();
      return;
    }
    socketConnecting = false;
    socketConnected = true;
    // A successful connection resets the backoff so the next drop retries after 2500 ms.
    reconnectDelayMs = 2500L;
    markHeartbeat();
  }

  @Override
  public void onJson(JSONObject data) {
    if (!running) return;
    markHeartbeat();
    // Parsing runs on the main-looper handler, the same thread as the reconnect and network tasks
    // that also read and write the call fields.
    handler.post(() -> {
      try {
        String type = data.optString("type");
        if ("ready".equals(type)) {
          JSONObject self = data.optJSONObject("self");
          if (self != null) {
            selfId = self.optString("id", selfId);
          }
          // A ready event without a pendingCall means no call is waiting, so any call notification
          // left from before the reconnect is cleared.
          if (data.optJSONObject("pendingCall") == null) cancelCallNotification();
          return;
        }
        // A message notification is shown only if it was sent by another user and the app's screen
        // is not visible.
        if ("private_message".equals(type)
          && !selfId.equals(data.optString("from"))
          && !MainActivity.isVisible()) {
          showMessage(data);
          return;
        }
        if ("incoming_call".equals(type)) {
          // The call id is stored even while the screen is visible, so later button actions and
          // notifications use it; a missing fromName keeps the previous caller name.
          activeCallId = data.optString("callId");
          activeCallerName = data.optString("fromName", activeCallerName);
          if (!MainActivity.isVisible()) showIncomingCall();
          return;
        }
        if ("call_connected".equals(type)) {
          cancelCallNotification();
          return;
        }
        if ("call_ended".equals(type)) {
          cancelCallNotification();
          return;
        }
      } catch (Throwable ignored) {
      }
    });
  }

  @Override
  public void onDisconnected(String reason) {
    if (!running) return;
    socket = null;
    socketConnecting = false;
    socketConnected = false;
    // Any pending reconnect is replaced so only one is queued; the delay used is the current one,
    // then it doubles for next time.
    handler.removeCallbacks(reconnectTask);
    handler.postDelayed(reconnectTask, reconnectDelayMs);
    reconnectDelayMs = Math.min(30_000L, reconnectDelayMs * 2L);
  }

  private void connectSocket() {
    // Skips when stopped, without a token, or while a connection is pending or open, so the
    // reconnect task, the network callback and onStartCommand can all call this freely.
    if (!running || token.isEmpty() || socketConnecting || socketConnected) return;
    socketConnecting = true;
    socket = new ChatSocket(this);
    socket.connect(token);
  }

  private void markHeartbeat() {
    getSharedPreferences("near_chat", MODE_PRIVATE)
      .edit()
      .putLong("background_service_heartbeat", System.currentTimeMillis())
      .putBoolean("background_service_connected", socketConnected)
      .apply();
  }

  private void registerNetworkCallback() {
    try {
      connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (connectivityManager == null) return;
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          // The system callback is moved onto the handler so it runs on the same thread as
          // reconnectTask; a new network resets the backoff and tries at once instead of waiting.
          handler.post(() -> {
            reconnectDelayMs = 2500L;
            handler.removeCallbacks(reconnectTask);
            connectSocket();
          });
        }
      };
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
    } catch (Throwable ignored) {
    }
  }

  private Notification serviceNotification() {
    PendingIntent open = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, SERVICE_CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("DL chat")
      .setContentText("消息和来电提醒已开启")
      .setContentIntent(open)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build();
  }

  private void showMessage(JSONObject data) {
    try {
      PushNotifications.show(this, data);
    } catch (Throwable ignored) {
    }
  }

  private void showIncomingCall() {
    // Without a call id the accept and reject buttons would carry an empty id that handleAction
    // ignores, so nothing is shown.
    if (activeCallId.isEmpty()) return;
    try {
      // Removes a leftover ongoing-call notification so only one call notification is visible.
      cancelActiveCallNotification();
      PendingIntent accept = serviceAction(ACTION_ACCEPT, 20);
      PendingIntent reject = serviceAction(ACTION_REJECT, 21);
      PendingIntent open = PendingIntent.getActivity(
        this,
        22,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      Notification notification = new NotificationCompat.Builder(this, INCOMING_CALL_CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(activeCallerName)
        .setContentText("邀请你进行语音通话")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(open)
        .addAction(0, "拒绝", reject)
        .addAction(0, "接听", accept)
        .build();
      safeNotify(CALL_NOTIFICATION, notification);
    } catch (Throwable ignored) {
    }
  }

  private void showOngoingCall() {
    if (activeCallId.isEmpty()) return;
    try {
      cancelIncomingCallNotification();
      PendingIntent end = serviceAction(ACTION_END, 23);
      PendingIntent open = PendingIntent.getActivity(
        this, 24, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      Notification notification = new NotificationCompat.Builder(this, ACTIVE_CALL_CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(activeCallerName)
        .setContentText("语音通话中")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(0, "挂断", end)
        .build();
      safeNotify(ACTIVE_CALL_NOTIFICATION, notification);
    } catch (Throwable ignored) {
    }
  }

  private void safeNotify(int id, Notification notification) {
    try {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) manager.notify(id, notification);
    } catch (Throwable ignored) {
    }
  }

  private PendingIntent serviceAction(String action, int requestCode) {
    // The call id is copied into the intent when the notification is built; FLAG_UPDATE_CURRENT
    // replaces the extras of an earlier intent with the same request code, and each action uses
    // its own code (20, 21, 23) so they do not overwrite one another.
    return PendingIntent.getService(
      this,
      requestCode,
      new Intent(this, ChatBackgroundService.class).setAction(action).putExtra(EXTRA_CALL_ID, activeCallId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * Clears both call notifications and the active id together, so a later button press for the old
   * call is ignored by handleAction.
   */
  private void cancelCallNotification() {
    cancelIncomingCallNotification();
    cancelActiveCallNotification();
    activeCallId = "";
  }

  private void cancelIncomingCallNotification() {
    try {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) manager.cancel(CALL_NOTIFICATION);
    } catch (Throwable ignored) {
    }
  }

  private void cancelActiveCallNotification() {
    try {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) manager.cancel(ACTIVE_CALL_NOTIFICATION);
    } catch (Throwable ignored) {
    }
  }

  private void createChannels() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel service = new NotificationChannel(
      SERVICE_CHANNEL, "后台消息服务", NotificationManager.IMPORTANCE_LOW
    );
    service.setDescription("保持 DL chat 在线以接收消息和来电");
    manager.createNotificationChannel(service);

    NotificationChannel messages = new NotificationChannel(
      MESSAGE_CHANNEL, "新消息", NotificationManager.IMPORTANCE_HIGH
    );
    messages.enableVibration(true);
    manager.createNotificationChannel(messages);

    try {
      // The old call channel is deleted each time the channels are created so it no longer appears
      // in the system settings.
      manager.deleteNotificationChannel(LEGACY_CALL_CHANNEL);
    } catch (Throwable ignored) {
    }

    NotificationChannel incoming = new NotificationChannel(
      INCOMING_CALL_CHANNEL, "语音来电", NotificationManager.IMPORTANCE_HIGH
    );
    incoming.enableVibration(true);
    // Android reads this as a start delay, then alternating on and off times in ms: wait 0,
    // vibrate 600, pause 400, vibrate 600.
    incoming.setVibrationPattern(new long[] { 0, 600, 400, 600 });
    incoming.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
    );
    incoming.setLightColor(0xFF0000FF);
    manager.createNotificationChannel(incoming);

    NotificationChannel active = new NotificationChannel(
      ACTIVE_CALL_CHANNEL, "通话状态", NotificationManager.IMPORTANCE_LOW
    );
    active.enableVibration(false);
    // A null sound makes the ongoing-call channel silent, matching setSilent on its notification.
    active.setSound(null, null);
    manager.createNotificationChannel(active);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound; it is used only through start intents.
    return null;
  }

  @Override
  public void onDestroy() {
    running = false;
    // Drops both the heartbeat and any pending reconnect; running is already false, so listener
    // callbacks that still arrive return early.
    handler.removeCallbacksAndMessages(null);
    if (connectivityManager != null && networkCallback != null) {
      try {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } catch (Throwable ignored) {
      }
    }
    if (socket != null) socket.close();
    socket = null;
    socketConnecting = false;
    socketConnected = false;
    // A final heartbeat records the socket as disconnected.
    markHeartbeat();
    super.onDestroy();
  }
}
