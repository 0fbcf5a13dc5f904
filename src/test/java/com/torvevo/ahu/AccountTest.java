/*
 * Drives MainActivity through account flows under Robolectric: registration, the session limit,
 * password reset and change, session revocation, account deletion, logout and push resync. Each
 * test fills fields and clicks buttons on the activity's binding, answers the dialogs it raises
 * through Harness, and polls with waitFor until background work lands. Results are checked on
 * screen, in the near_chat preferences, in the services started or stopped, and by calling the
 * server through a separate ApiClient.
 */
package com.torvevo.ahu;

import static com.torvevo.ahu.Harness.call;
import static com.torvevo.ahu.Harness.nextDialog;
import static com.torvevo.ahu.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs run from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        Harness.start();
    }

    /**
     * Opens the same preferences file the activity writes its token, ids and flags to.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("near_chat", Context.MODE_PRIVATE);
    }

    private static JSONObject history() throws Exception {
        // Builds a client from the currently stored token and returns the server's end-to-end
        // history reply; an empty string is sent if no token is stored.
        return call(ServerTest.client(new JSONObject().put("token", preferences().getString("token", "")))::getE2eeHistory);
    }

    @Test
    public void registerShowsTheRecoveryCodeThenLogsIn() throws Exception {
        String name = Harness.newName("reg");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.binding.usernameInput.setText(name);
        activity.binding.passwordInput.setText("secret-pass");
        activity.binding.registerButton.performClick();
        AlertDialog code = nextDialog(null);
        // The recovery-code dialog must show at least two groups of four upper-case letters or
        // digits, each followed by a dash; (?s) lets the pattern span line breaks.
        assertTrue(((android.widget.TextView) code.findViewById(android.R.id.message)).getText().toString().matches("(?s).*[A-Z0-9]{4}-[A-Z0-9]{4}-.*"));
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the code dialog continues into login, so the checks below wait for the socket
        // first.
        waitFor(() -> activity.socketConnected);

        assertEquals(View.VISIBLE, activity.binding.friendsScreen.getVisibility());
        assertFalse(preferences().getString("token", "").isEmpty());
        assertEquals(activity.selfId, preferences().getString("self_id", ""));
        assertEquals(ChatBackgroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ApiClient api = new ApiClient();
        api.setToken(preferences().getString("token", ""));
        waitFor(() -> {
            try {
                // Polls until the server lists two devices for this account; any exception, such
                // as a missing selfDevices array, counts as not yet.
                return call(r -> api.getE2eeDevices("", r)).optJSONArray("selfDevices").length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void emptyFieldsGiveAMessageAndSendNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.binding.usernameInput.setText("someone");
        // Only the user name is filled, so login must stop before any request is made.
        activity.binding.loginButton.performClick();
        Harness.idleMain();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        // The progress indicator staying GONE shows no request was started.
        assertEquals(View.GONE, activity.binding.authProgress.getVisibility());
    }

    @Test
    public void aLoginPastTheSessionLimitReplacesTheChosenSession() throws Exception {
        String name = Harness.newName("many");
        Harness.register(name);
        // Two extra logins fill up sessions so the activity's own login hits the limit.
        for (int i = 0; i < 2; i++) call(r -> new ApiClient().login(name, "secret-pass", r));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.binding.usernameInput.setText(name);
        activity.binding.passwordInput.setText("secret-pass");
        activity.binding.loginButton.performClick();
        AlertDialog choice = nextDialog(null);
        // The choice dialog offers three sessions; picking the first and connecting still leaves
        // three on the server, so one was replaced rather than a fourth added.
        assertEquals(3, choice.getListView().getAdapter().getCount());
        Harness.clickItem(choice, 0);
        waitFor(() -> activity.socketConnected);
        assertEquals(3, call(ServerTest.client(new JSONObject().put("token",
                preferences().getString("token", "")))::getSessions).optJSONArray("sessions").length());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheRecoveryCode() throws Exception {
        String name = Harness.newName("lost");
        String recovery = Harness.register(name).optString("recoveryCode");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.binding.forgotPasswordButton.performClick();
        AlertDialog reset = nextDialog(null);
        // A wrong recovery code must fail with the error toast before the real code is tried.
        Harness.submit(reset, name, "WRONG-CODE", "new-secret");
        waitFor(() -> "用户名或恢复码不正确".equals(ShadowToast.getTextOfLatestToast()));
        activity.binding.forgotPasswordButton.performClick();
        AlertDialog again = nextDialog(reset);
        Harness.submit(again, name, recovery, "new-secret");
        // Consumes the dialog shown after a successful reset; the real check is that the new
        // password now logs in.
        nextDialog(again);
        assertFalse(call(r -> new ApiClient().login(name, "new-secret", r)).optString("token").isEmpty());
    }

    @Test
    public void changingThePasswordRewrapsTheHistoryKey() throws Exception {
        String name = Harness.newName("sec");
        MainActivity activity = Harness.loggedIn(name);
        // The vault is read only after the history key is ready, so the comparison starts from the
        // key wrapped under the old password.
        waitFor(() -> activity.e2ee.historyReady());
        String vault = history().optString("vault");
        activity.binding.changePasswordButton.performClick();
        Harness.submit(nextDialog(null), "secret-pass", "changed-pass");
        // Polls until the server's vault differs from the one read before the change, with errors
        // treated as not yet.
        waitFor(() -> {
            try {
                return !vault.equals(history().optString("vault"));
            } catch (Exception e) {
                return false;
            }
        });
        AccountHistoryKey unlocked = new AccountHistoryKey(RuntimeEnvironment.getApplication());
        // A fresh AccountHistoryKey must unlock the new vault with the new password; the test
        // takes a null result from initialize as success.
        assertNull(unlocked.initialize(activity.selfId, "changed-pass", history()));
    }

    @Test
    public void accountSecurityVerifiesRevokesAndDeletes() throws Exception {
        String name = Harness.newName("acct");
        MainActivity activity = Harness.loggedIn(name);
        // A second login on the same account; its session is revoked from the activity further
        // down.
        JSONObject other = call(r -> new ApiClient().login(name, "secret-pass", r));

        activity.binding.accountSecurityButton.performClick();
        AlertDialog menu = nextDialog(null);
        Harness.clickItem(menu, 0);
        // The first security item asks for the password, and a wrong one must end in the
        // incorrect-password toast.
        Harness.submit(nextDialog(menu), "wrong-pass");
        waitFor(() -> "密码不正确".equals(ShadowToast.getTextOfLatestToast()));

        // Snapshot of the latest dialog so the next wait returns the menu opened after it.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.binding.accountSecurityButton.performClick();
        AlertDialog second = nextDialog(before);
        Harness.clickItem(second, 2);
        AlertDialog sessions = nextDialog(second);
        assertEquals(3, sessions.getListView().getAdapter().getCount());
        // Index 2 is revoked unless it is the entry carrying the current-device marker 本机, in
        // which case index 1 is; index 0 is never chosen.
        int otherIndex = sessions.getListView().getAdapter().getItem(2).toString().contains("本机") ? 1 : 2;
        Harness.clickItem(sessions, otherIndex);
        waitFor(() -> "已让该设备下线".equals(ShadowToast.getTextOfLatestToast()));
        // The revoked session's token now gets an error back on an ordinary friends request.
        assertFalse(call(ServerTest.client(other)::getFriends).optString("error").isEmpty());

        before = ShadowDialog.getLatestDialog();
        activity.binding.accountSecurityButton.performClick();
        AlertDialog third = nextDialog(before);
        Harness.clickItem(third, 3);
        // Item 3 deletes the account after the password; the activity falls back to the auth
        // screen and the old credentials no longer log in.
        Harness.submit(nextDialog(third), "secret-pass");
        waitFor(() -> activity.binding.authScreen.getVisibility() == View.VISIBLE);
        assertEquals("用户名或密码错误", call(r -> new ApiClient().login(name, "secret-pass", r)).optString("error"));
    }

    @Test
    public void logoutUndoesTheSessionAndAStoredTokenLogsIn() throws Exception {
        String name = Harness.newName("out");
        MainActivity first = Harness.loggedIn(name);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity finds the stored token and opens straight on the friends screen
        // without logging in.
        assertEquals(View.VISIBLE, second.binding.friendsScreen.getVisibility());
        waitFor(() -> second.socketConnected);

        second.binding.logoutButton.performClick();
        nextDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idleMain();
        assertEquals(View.VISIBLE, second.binding.authScreen.getVisibility());
        // Logout clears the stored token, drops the socket and stops the background service.
        assertEquals("", preferences().getString("token", ""));
        assertNull(second.socket);
        assertEquals(ChatBackgroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNotEquals("", first.selfId);
    }

    @Test
    public void aDroppedPushMakesMainActivityResyncAndANotificationTapOpensThatChat() throws Exception {
        JSONObject bob = Harness.register(Harness.newName("bob"));
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Harness.loggedInController(Harness.newName("ann"));
        MainActivity activity = controller.get();
        ApiClient bobApi = ServerTest.client(bob);
        call(r -> bobApi.requestFriend(preferences().getString("username", ""), r));
        // Bob requests and the activity's user accepts, so the two are friends before the push is
        // dropped.
        call(r -> activity.api.acceptFriend(bob.optJSONObject("self").optString("id"), r));

        Robolectric.buildService(DlFirebaseMessagingService.class).create().get().onDeletedMessages();
        // onDeletedMessages marks in preferences that a full sync is needed.
        assertTrue(preferences().getBoolean("push_full_sync_needed", false));
        controller.pause().resume();
        // Resuming consumes the flag, and the resync later brings Bob into friendsById.
        assertFalse(preferences().getBoolean("push_full_sync_needed", false));
        String bobId = bob.optJSONObject("self").optString("id");
        waitFor(() -> activity.friendsById.containsKey(bobId));

        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra(PushNotifications.EXTRA_OPEN_USER_ID, bobId));
        // A new intent carrying EXTRA_OPEN_USER_ID opens the chat screen with that friend active.
        assertEquals(View.VISIBLE, activity.binding.chatScreen.getVisibility());
        assertEquals(bobId, activity.activeFriendId);
    }
}
