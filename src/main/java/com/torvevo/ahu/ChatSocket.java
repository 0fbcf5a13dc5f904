package com.torvevo.ahu;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Wraps one OkHttp WebSocket and forwards parsed JSON to the listener, reporting only unintended
 * disconnects of the current socket.
 */
public final class ChatSocket extends WebSocketListener {
  public interface Listener {
    void onConnected();
    void onJson(JSONObject json);
    void onDisconnected(String reason);
  }

  /**
   * A ping every 20 seconds keeps idle connections alive and surfaces dead ones as failures.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
      .pingInterval(20, TimeUnit.SECONDS)
      .build();
  private final Listener listener;
  private WebSocket socket;
  private boolean intentionalClose;

  public ChatSocket(Listener listener) {
    this.listener = listener;
  }

  public synchronized void connect(String token) {
    // Reset first so drops on the new connection are reported again.
    intentionalClose = false;
    WebSocket current = socket;
    // Any previous socket is cancelled so only one stays live; its late failure is not reported.
    if (current != null) current.cancel();
    Request request = new Request.Builder()
        .url(BuildConfig.DEFAULT_SERVER)
        .header("Authorization", "Bearer " + token)
        .build();
    socket = client.newWebSocket(request, this);
  }

  public boolean send(JSONObject payload) {
    WebSocket current = socket;
    // False when never connected, after close(), or when OkHttp refuses to queue the frame.
    return current != null && current.send(payload.toString());
  }

  public void close() {
    // Set before closing so the resulting callbacks stay silent.
    intentionalClose = true;
    WebSocket current = socket;
    if (current != null) current.close(1000, "App closed");
    socket = null;
  }

  /** Waits for a connect in progress, so a fast failure of the new socket still counts as current. */
  private synchronized boolean isCurrent(WebSocket webSocket) {
    return webSocket == socket;
  }

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    listener.onConnected();
  }

  @Override
  public void onMessage(WebSocket webSocket, String text) {
    // Frames that are not valid JSON, or that the listener throws on, are dropped.
    try { listener.onJson(new JSONObject(text)); } catch (Exception ignored) {}
  }

  @Override
  public void onClosed(WebSocket webSocket, int code, String reason) {
    if (!intentionalClose && isCurrent(webSocket)) listener.onDisconnected(reason);
  }

  @Override
  public void onFailure(WebSocket webSocket, Throwable error, Response response) {
    if (!intentionalClose && isCurrent(webSocket)) listener.onDisconnected(error.getMessage() == null ? "连接失败" : error.getMessage());
  }
}
