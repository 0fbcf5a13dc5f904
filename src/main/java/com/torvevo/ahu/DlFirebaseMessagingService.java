/*
 * Handles push events: new tokens go to PushRegistration; incoming data is shown through
 * PushNotifications only when a login token is stored and MainActivity is not visible; dropped
 * messages set a full-sync flag in the near_chat preferences.
 */
package com.torvevo.ahu;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class DlFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    PushRegistration.registerToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    SharedPreferences preferences = getSharedPreferences("near_chat", MODE_PRIVATE);
    // 未登录或界面可见时不显示通知。
    if (preferences.getString("token", "").isEmpty() || MainActivity.isVisible()) return;
    PushNotifications.show(this, message.getData());
  }

  @Override
  public void onDeletedMessages() {
    // Only the flag is stored here, and it stays set for later code to act on.
    getSharedPreferences("near_chat", MODE_PRIVATE)
        .edit()
        .putBoolean("push_full_sync_needed", true)
        .apply();
  }
}
