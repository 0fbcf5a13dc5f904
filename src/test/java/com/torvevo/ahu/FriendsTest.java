/*
 * Tests friends, friend requests, the profile, the me panel and settings, each against one freshly
 * logged-in `MainActivity`. Other users exist only on the server and are driven through
 * `ServerTest.client`. `friend` builds a finished friendship through the API with no UI. `text`
 * flattens a view tree's texts so a test can check rows by substring, and `rowStartingWith` finds
 * a settings row by its label prefix. The controller is kept so that a test can drive the
 * activity's lifecycle.
 */
package com.torvevo.ahu;

import static com.torvevo.ahu.Harness.call;
import static com.torvevo.ahu.Harness.nextDialog;
import static com.torvevo.ahu.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.io.FileOutputStream;

/** Friends, requests, profile, me panel and settings from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Kept alongside the activity so that a test can call `pause().stop().start().resume()` on it.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a user with a random name, so accounts never clash on the shared server.
        controller = Harness.loggedInController(Harness.newName("me"));
        activity = controller.get();
    }

    /**
     * The activity user's name, read back from the stored preferences.
     */
    private String myName() {
        return activity.preferences.getString("username", "");
    }

    /** A second user, already the activity user's friend. */
    private JSONObject friend(String prefix) throws Exception {
        // The new user sends the request from its own client, and the activity user accepts it by
        // id, so both sides become friends.
        JSONObject other = Harness.register(Harness.newName(prefix));
        call(r -> ServerTest.client(other).requestFriend(myName(), r));
        call(r -> activity.api.acceptFriend(idOf(other), r));
        return other;
    }

    /**
     * Reads `self.id` from a login or register answer.
     */
    static String idOf(JSONObject login) {
        return login.optJSONObject("self").optString("id");
    }

    /**
     * Each text is followed by a newline, so checking for `"\n" + name` matches text that begins a
     * TextView rather than any substring.
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Walks the tree depth first, appending TextViews and then descending into any ViewGroup.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void anIncomingRequestIsListedAndAcceptedOnBothSides() throws Exception {
        JSONObject bob = Harness.register(Harness.newName("bob"));
        call(r -> ServerTest.client(bob).requestFriend(myName(), r));
        // `loadFriends` is called directly so the request list fills without waiting for a push.
        activity.binding.contactsTab.performClick();
        activity.loadFriends();
        waitFor(() -> activity.binding.requestList.getChildCount() == 1);
        assertEquals(View.VISIBLE, activity.binding.contactsBadge.getVisibility());
        // The pending request shows both on the contacts tab badge and as the count "1" on the
        // request badge.
        assertEquals("1", activity.binding.requestBadge.getText().toString());

        ViewGroup row = (ViewGroup) activity.binding.requestList.getChildAt(0);
        // The last child of a request row is the accept control, as the request moving to the
        // friend list confirms.
        row.getChildAt(row.getChildCount() - 1).performClick();
        waitFor(() -> activity.binding.friendList.getChildCount() == 1);
        assertEquals(0, activity.binding.requestList.getChildCount());
        // Acceptance reaches the server: the requester's own friend list now holds the activity
        // user.
        JSONArray bobsFriends = call(ServerTest.client(bob)::getFriends).optJSONArray("friends");
        assertEquals(activity.selfId, bobsFriends.optJSONObject(0).optString("id"));
    }

    @Test
    public void addingByUsernameChecksTheNameAndSendsTheRequest() throws Exception {
        JSONObject carol = Harness.register(Harness.newName("carol"));
        activity.binding.addFriendButton.performClick();
        AlertDialog first = nextDialog(null);
        // An empty name is rejected locally with a toast, checked at once without waiting; the
        // unknown name below needs `waitFor` because the server answers asynchronously.
        Harness.submit(first, "");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        activity.binding.addFriendButton.performClick();
        AlertDialog second = nextDialog(first);
        // The random suffix makes sure no such account exists.
        Harness.submit(second, "nobody-" + Harness.newName("x"));
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        activity.binding.addFriendButton.performClick();
        Harness.submit(nextDialog(second), carol.optJSONObject("self").optString("username"));
        waitFor(() -> "好友申请已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The request is listed under the target's `requests`, with the activity user as sender.
        JSONArray requests = call(ServerTest.client(carol)::getFriends).optJSONArray("requests");
        assertEquals(activity.selfId, requests.optJSONObject(0).optString("id"));
    }

    @Test
    public void friendsShowUnreadAndLastMessagePinnedFirstAndFromTheCacheOffline() throws Exception {
        JSONObject bob = friend("bob"), dan = friend("dan");
        // Opens a socket as bob so a real private message reaches the activity user, giving bob an
        // unread count and a last message.
        ServerTest.Frames frames = ServerTest.Frames.connect(bob);
        ChatSocket socket = frames.socket;
        JSONObject hello = new JSONObject().put("type", "private_message").put("to", activity.selfId)
                .put("clientId", "c1").put("messageType", "text").put("text", "hi there");
        assertTrue(socket.send(hello));
        frames.next("private_message");
        // Dan is pinned, so he must come first even though bob has the newer message.
        call(r -> activity.api.pinChat(idOf(dan), true, r));
        activity.loadFriends();
        waitFor(() -> activity.binding.friendList.getChildCount() == 2);
        String first = text(activity.binding.friendList.getChildAt(0));
        String second = text(activity.binding.friendList.getChildAt(1));
        // Dan's row has his username at the start of a line; bob's row shows the message text and
        // the unread count 1.
        assertTrue(first, first.contains("\n" + dan.optJSONObject("self").optString("username")));
        assertTrue(second, second.contains("hi there") && second.contains("1"));
        assertEquals("1", activity.binding.messageBadge.getText().toString());
        socket.close();

        // `stopServer` keeps the accounts, and a new activity started while the server is down
        // must show a connection error and still list both friends.
        Harness.stopServer();
        try {
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> offline.binding.connectionStatus.getText().toString().matches("网络连接失败|连接已断开.*"));
            waitFor(() -> offline.binding.friendList.getChildCount() == 2);
        } finally {
            Harness.start();
        }
    }

    @Test
    public void aFriendIsRemarkedBlockedAndUnblocked() throws Exception {
        JSONObject bob = friend("bob");
        activity.binding.contactsTab.performClick();
        activity.loadFriends();
        waitFor(() -> activity.binding.friendList.getChildCount() == 1);
        // Long-press item 0 sets a remark, which then replaces the name in the row.
        activity.binding.friendList.getChildAt(0).performLongClick();
        AlertDialog actions = nextDialog(null);
        Harness.clickItem(actions, 0);
        AlertDialog remark = nextDialog(actions);
        Harness.submit(remark, "Bobby");
        waitFor(() -> text(activity.binding.friendList).contains("\nBobby"));

        activity.binding.friendList.getChildAt(0).performLongClick();
        AlertDialog again = nextDialog(remark);
        // Item 2 is block and needs confirming. After it, the friend is gone and a new request
        // from bob comes back with the refusal error.
        Harness.clickItem(again, 2);
        AlertDialog confirm = nextDialog(again);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.binding.friendList.getChildCount() == 0);
        assertEquals("对方拒绝了你的好友申请", call(r -> ServerTest.client(bob).requestFriend(myName(), r)).optString("error"));

        activity.binding.blacklistButton.performClick();
        AlertDialog blacklist = nextDialog(confirm);
        // Item 0 of the blacklist removes the block, after which bob's request is accepted as
        // `requested`.
        Harness.clickItem(blacklist, 0);
        waitFor(() -> "已移出黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("requested", call(r -> ServerTest.client(bob).requestFriend(myName(), r)).optString("status"));
    }

    @Test
    public void aChatAvatarOpensTheFriendsProfile() throws Exception {
        JSONObject bob = friend("bob");
        activity.loadFriends();
        waitFor(() -> activity.friendsById.containsKey(idOf(bob)));
        activity.openChat(activity.friendsById.get(idOf(bob)));
        // An incoming message is added straight to the adapter with sender "Bob", so the avatar
        // click has a row to act on.
        activity.adapter.add(new ChatMessage(new JSONObject().put("id", "m1").put("from", idOf(bob))
                .put("to", activity.selfId).put("sender", "Bob").put("text", "hello")));
        RecyclerView list = activity.binding.messageList;
        // The same exact measure and layout as `ChatTest.row`, so the row's view holder is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.messageAvatar).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), started.getComponent().getClassName());
        // The profile is started with the message's sender name as `display_name` and the friend's
        // username.
        assertEquals("Bob", started.getStringExtra("display_name"));
        assertEquals(bob.optJSONObject("self").optString("username"), started.getStringExtra("username"));
    }

    @Test
    public void theMePanelEditsTheNameAndChangesTheAvatar() throws Exception {
        activity.binding.meTab.performClick();
        assertEquals(View.VISIBLE, activity.binding.mePanel.getVisibility());
        activity.binding.editNameButton.performClick();
        Harness.submit(nextDialog(null), "New Name");
        waitFor(() -> "New Name".contentEquals(activity.binding.myNameText.getText()));

        // Writes a 4×4 PNG to a temporary file to serve as the picked image.
        File image = File.createTempFile("avatar", ".png");
        image.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.binding.editAvatarButton.performClick();
        // The avatar button starts an `ACTION_GET_CONTENT` picker for a result, and
        // `receiveResult` feeds the file's URI back as if the user chose it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // `avatar_url` is set only once the upload finishes, and the server's `self` must then
        // carry the new name and the same avatar URL.
        waitFor(() -> !activity.preferences.getString("avatar_url", "").isEmpty());
        JSONObject self = call(activity.api::getFriends).optJSONObject("self");
        assertEquals("New Name", self.optString("displayName"));
        assertEquals(activity.preferences.getString("avatar_url", ""), self.optString("avatarUrl"));
        assertEquals(View.VISIBLE, activity.binding.meAvatarImage.getVisibility());
    }

    @Test
    public void settingsChangePrivacyNotificationsLockAndBubbleColour() throws Exception {
        activity.binding.settingsButton.performClick();
        assertEquals(View.VISIBLE, activity.binding.settingsScreen.getVisibility());
        ViewGroup content = activity.binding.settingsContent;
        assertTrue(text(content).contains("已读回执：开"));
        // Clicking the read-receipt row flips its label from on to off, and the server's
        // `self.readReceipts` becomes false.
        rowStartingWith(content, "已读回执").performClick();
        waitFor(() -> text(activity.binding.settingsContent).contains("已读回执：关"));
        assertFalse(call(activity.api::getFriends).optJSONObject("self").optBoolean("readReceipts"));

        rowStartingWith(activity.binding.settingsContent, "通知显示消息内容").performClick();
        assertFalse(activity.preferences.getBoolean("notification_preview", true));
        assertTrue(AppLock.available(activity));
        // The app lock is toggled only after checking that `AppLock.available` is true.
        rowStartingWith(activity.binding.settingsContent, "应用锁").performClick();
        assertTrue(activity.preferences.getBoolean("app_lock_enabled", false));
        // Cycling the lifecycle with the lock on hides the root view as `INVISIBLE`. The test then
        // sets `unlocked` and shows the root by hand to reach the remaining rows.
        controller.pause().stop().start().resume();
        assertEquals(View.INVISIBLE, activity.binding.getRoot().getVisibility());
        activity.unlocked = true;
        activity.binding.getRoot().setVisibility(View.VISIBLE);

        rowStartingWith(activity.binding.settingsContent, "应用详情").performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        rowStartingWith(activity.binding.settingsContent, "我的气泡颜色").performClick();
        // The third colour choice is stored as an int under `self_bubble_color`.
        Harness.clickItem(nextDialog(null), 2);
        assertEquals(0xff5b4fe0, activity.preferences.getInt("self_bubble_color", 0));
        activity.binding.settingsBackButton.performClick();
        assertEquals(View.VISIBLE, activity.binding.friendsScreen.getVisibility());
    }

    @Test
    public void aMutedFriendReachesPushNotifications() throws Exception {
        JSONObject bob = friend("bob");
        call(r -> activity.api.muteChat(idOf(bob), true, r));
        activity.loadFriends();
        // `loadFriends` copies the server's mute into the per-user muted id preference, and the
        // wait confirms bob is the only one.
        waitFor(() -> activity.preferences.getString("muted_friend_ids_" + activity.selfId, "").equals(idOf(bob)));
        // A push from the muted friend must post no notification at all.
        PushNotifications.show(RuntimeEnvironment.getApplication(), new JSONObject().put("id", "p1")
                .put("from", idOf(bob)).put("text", "ping"));
        assertEquals(0, shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * Looks only at direct TextView children of `content` and fails the test with an
     * `AssertionError` if no label starts with the prefix.
     */
    private static View rowStartingWith(ViewGroup content, String prefix) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(prefix)) return child;
        }
        throw new AssertionError("no row " + prefix);
    }
}
