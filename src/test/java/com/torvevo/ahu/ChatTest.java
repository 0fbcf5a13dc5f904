/*
 * Exercises messaging between two MainActivity instances: encrypted sending and delivery, queueing
 * while offline, failed decryption, a changed device set, long-press actions, emoji and typing,
 * and search. The static helpers are shared with other tests; `CallTest` imports `last` and
 * `type`. `pair` registers and logs in both users, makes them friends through the API and opens
 * each side's chat. `open` returns only once the peer's device list has loaded, the same
 * `peerDevices` that `encryptMessage` takes. `type` only clicks send without waiting, so tests
 * follow it with `waitFor` on the receiving side.
 */
package com.torvevo.ahu;

import static com.torvevo.ahu.Harness.call;
import static com.torvevo.ahu.Harness.nextDialog;
import static com.torvevo.ahu.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Chat, end-to-end encryption and message actions between two users' MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends TwoUsers {

    /**
     * Each login waits for `e2ee.historyReady()` before going on. The friend request goes by bob's
     * stored username and is accepted by alice's id, and then each side opens the other's chat.
     */
    static MainActivity[] pair() throws Exception {
        MainActivity alice = Harness.loggedIn(Harness.newName("alice"));
        waitFor(() -> alice.e2ee.historyReady());
        MainActivity bob = Harness.loggedIn(Harness.newName("bob"));
        waitFor(() -> bob.e2ee.historyReady());
        call(r -> alice.api.requestFriend(bob.preferences.getString("username", ""), r));
        call(r -> bob.api.acceptFriend(alice.selfId, r));
        open(alice, bob.selfId);
        open(bob, alice.selfId);
        return new MainActivity[] {alice, bob};
    }

    static void open(MainActivity activity, String friendId) throws Exception {
        activity.loadFriends();
        waitFor(() -> activity.friendsById.containsKey(friendId));
        activity.openChat(activity.friendsById.get(friendId));
        // `peerDevices` is null until loaded, so the wait checks that first and then requires at
        // least one device.
        waitFor(() -> activity.peerDevices != null && activity.peerDevices.length() > 0);
    }

    /**
     * Returns the newest message at index `getItemCount() - 1`, so callers make sure at least one
     * message exists first.
     */
    static ChatMessage last(MainActivity activity) {
        return activity.adapter.getMessage(activity.adapter.getItemCount() - 1);
    }

    /**
     * The RecyclerView gets no layout pass by itself here. Measuring and laying it out at an exact
     * 480×4000 binds the view holders, so `findViewHolderForAdapterPosition` can find the row; the
     * tall height keeps several rows bound at once.
     */
    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.binding.messageList;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void type(MainActivity activity, String text) {
        activity.binding.messageInput.setText(text);
        activity.binding.sendButton.performClick();
    }

    @Test
    public void typedTextIsEncryptedDeliveredReadAndCachedOnlyAfterTheEcho() throws Exception {
        type(alice, "hello bob");
        // Right after sending, the local copy is shown as pending and encrypted, the input is
        // cleared, and one entry for bob sits in `pendingStore`.
        ChatMessage pending = last(alice);
        assertTrue(pending.pending);
        assertTrue(pending.encrypted);
        assertEquals("", alice.binding.messageInput.getText().toString());
        assertEquals(1, alice.pendingStore.forTarget(bob.selfId).size());

        waitFor(() -> bob.adapter.getItemCount() == 1);
        ChatMessage received = last(bob);
        assertEquals("hello bob", received.text);
        assertTrue(received.encrypted);
        assertFalse(received.encryptionFailed);

        // Alice's row stops being pending and becomes read only after the server echo and bob's
        // read receipt, while the list still holds exactly one message.
        waitFor(() -> !last(alice).pending && last(alice).read);
        assertEquals(1, alice.adapter.getItemCount());
        assertEquals("hello bob", last(alice).text);
        assertTrue(alice.pendingStore.all().isEmpty());
        AtomicReference<List<ChatMessage>> cached = new AtomicReference<>();
        alice.cache.loadRecent(alice.selfId, bob.selfId, 10, cached::set);
        waitFor(() -> cached.get() != null);
        assertEquals(1, cached.get().size());
        // The cached message carries the same id as bob's received copy, meaning the cache holds
        // the delivered message rather than the local pending one.
        assertEquals(received.id, cached.get().get(0).id);

        // With the socket closed and `socketConnected` cleared, reopening the chat must still
        // bring back the earlier message without the live connection.
        alice.socket.close();
        alice.socketConnected = false;
        alice.openChat(alice.friendsById.get(bob.selfId));
        waitFor(() -> alice.adapter.getItemCount() == 1);
        assertEquals("hello bob", last(alice).text);
    }

    @Test
    public void aMessageQueuedWhileOfflineIsResentAfterReconnect() throws Exception {
        alice.socket.close();
        alice.socketConnected = false;
        type(alice, "sent while offline");
        // A send without the socket is marked `uploadFailed`; `connectSocket` must then resend it
        // on its own.
        waitFor(() -> last(alice).uploadFailed);
        alice.connectSocket();
        waitFor(() -> bob.adapter.getItemCount() == 1);
        assertEquals("sent while offline", last(bob).text);
        waitFor(() -> !last(alice).pending);
    }

    @Test
    public void aMessageThatFailsToDecryptIsShownAsSuch() throws Exception {
        // A real encrypted frame is built and then every envelope's ciphertext is overwritten, so
        // the frame keeps its shape but cannot decrypt.
        JSONObject frame = alice.e2ee.encryptMessage(bob.selfId, "c-bad",
                new JSONObject().put("messageType", "text").put("text", "secret"), alice.peerDevices, alice.selfDevices);
        JSONArray envelopes = frame.getJSONArray("envelopes");
        for (int i = 0; i < envelopes.length(); i++) envelopes.getJSONObject(i).put("ciphertext", "AAAA");
        // The frame is handed straight to bob's `receiveMessage` with the routing fields filled
        // in, without going through the server.
        bob.receiveMessage(frame.put("id", "m-bad").put("from", alice.selfId).put("to", bob.selfId).put("time", "2026-01-01T00:00:00Z"));
        waitFor(() -> bob.adapter.getItemCount() == 1);
        assertTrue(last(bob).encryptionFailed);
        TextView meta = row(bob, 0).findViewById(R.id.messageMeta);
        // The row's meta line must carry the decryption-failure label, checked on a bound row from
        // `row`.
        assertTrue(meta.getText().toString().contains("解密失败"));
    }

    @Test
    public void aChangedPeerDeviceSetAsksBeforeSendingAndShowsTheSafetyNumber() throws Exception {
        // A second device for bob is registered with his own keys and fingerprint but a new device
        // id, so alice sees a changed device set.
        E2eeManager.DeviceRecord own = bob.e2ee.ownDevice();
        E2eeManager.DeviceRecord tablet = new E2eeManager.DeviceRecord(bob.selfId, "android-tablet-device-0001",
                own.encryptionKey, own.signingKey, own.fingerprint, "tablet");
        call(r -> bob.api.registerE2eeDevice(tablet, r));
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        alice.openChat(alice.friendsById.get(bob.selfId));
        AlertDialog warning = nextDialog(before);
        // While the warning is open, typing adds nothing to alice's list, so sending stays blocked
        // until the warning is confirmed.
        type(alice, "blocked until confirmed");
        assertEquals(0, alice.adapter.getItemCount());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // `idleMain` runs the positive button's handlers before the next send is tried.
        Harness.idleMain();
        type(alice, "after confirming");
        waitFor(() -> bob.adapter.getItemCount() > 0 && "after confirming".equals(last(bob).text));

        alice.showSafetyNumber();
        AlertDialog safety = nextDialog(warning);
        String number = ((TextView) safety.findViewById(android.R.id.message)).getText().toString();
        // The safety number must include four groups of four uppercase hex digits separated by
        // spaces; `(?s)` lets the surrounding `.*` span line breaks in the dialog message.
        assertTrue(number, number.matches("(?s).*([0-9A-F]{4} ){3}[0-9A-F]{4}.*"));
    }

    @Test
    public void recallReplyAndMultiSelectFromALongPress() throws Exception {
        type(alice, "first");
        waitFor(() -> bob.adapter.getItemCount() == 1 && !last(alice).pending);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Bob long-presses alice's message, and a peer's message offers two actions, the first
        // being reply.
        row(bob, 0).performLongClick();
        AlertDialog actions = nextDialog(before);
        assertEquals(2, actions.getListView().getAdapter().getCount());
        Harness.clickItem(actions, 0);
        assertEquals(View.VISIBLE, bob.binding.replyBar.getVisibility());
        assertTrue(bob.binding.replyPreview.getText().toString().endsWith("first"));
        type(bob, "answer");
        waitFor(() -> alice.adapter.getItemCount() == 2);
        // Bob's answer reaches alice with `replyToId` set to the id of her first message, and the
        // reply bar on bob's side closes after sending.
        assertEquals(alice.adapter.getMessage(0).id, last(alice).replyToId);
        assertEquals(View.GONE, bob.binding.replyBar.getVisibility());

        row(alice, 0).performLongClick();
        AlertDialog own = nextDialog(actions);
        // A user's own message offers three actions, and the first one recalls it on both sides.
        assertEquals(3, own.getListView().getAdapter().getCount());
        Harness.clickItem(own, 0);
        waitFor(() -> bob.adapter.getMessage(0).recalled && alice.adapter.getMessage(0).recalled);
        TextView recalled = row(bob, 0).findViewById(R.id.messageText);
        assertEquals("对方撤回了一条消息", recalled.getText().toString());

        // Row 1 on alice's side is bob's answer; its second action starts multi-select, and the
        // chat title shows the selected count.
        row(alice, 1).performLongClick();
        AlertDialog select = nextDialog(own);
        Harness.clickItem(select, 1);
        assertEquals("已选择 1 条", alice.binding.chatName.getText().toString());
        // In selection mode the chat menu shows the selection actions; item 1 removes the selected
        // message, leaving one, and ends selection mode.
        alice.binding.chatMenuButton.performClick();
        AlertDialog selection = nextDialog(select);
        Harness.clickItem(selection, 1);
        assertEquals(1, alice.adapter.getItemCount());
        assertFalse(alice.selecting);
    }

    @Test
    public void emojiPanelTypingIndicatorAndBack() throws Exception {
        alice.binding.emojiButton.performClick();
        assertEquals(View.VISIBLE, alice.binding.emojiPanel.getVisibility());
        // Back on bob's side leaves the chat for the friends screen, and the chat is then reopened
        // so bob's typing indicator can be checked there.
        bob.onBackPressed();
        assertEquals(View.VISIBLE, bob.binding.friendsScreen.getVisibility());
        bob.openChat(bob.friendsById.get(alice.selfId));
        // The first emoji cell inserts `EMOJI[0]` into the input, and that change reaches bob as
        // the typing indicator.
        alice.binding.emojiGrid.getChildAt(0).performClick();
        assertEquals(MainActivity.EMOJI[0], alice.binding.messageInput.getText().toString());
        waitFor(() -> bob.binding.typingIndicator.getVisibility() == View.VISIBLE);
    }

    @Test
    public void textSearchFindsTheConversationsMessagesAndTheMainSearchOpensThem() throws Exception {
        type(alice, "some plain words");
        waitFor(() -> !last(alice).pending);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        alice.showSearchSheet();
        AlertDialog sheet = nextDialog(before);
        // Item 0 of the search sheet is text search; "words" finds exactly the one sent message,
        // and clicking it opens the result.
        Harness.clickItem(sheet, 0);
        AlertDialog query = nextDialog(sheet);
        Harness.submit(query, "words");
        AlertDialog results = nextDialog(query);
        assertEquals(1, results.getListView().getAdapter().getCount());
        Harness.clickItem(results, 0);

        // The main search works with the chat closed; picking its first hit for "plain" opens
        // bob's chat.
        alice.closeChat();
        alice.binding.mainSearchButton.performClick();
        AlertDialog global = nextDialog(results);
        Harness.submit(global, "plain");
        Harness.clickItem(nextDialog(global), 0);
        assertEquals(bob.selfId, alice.activeFriendId);
        assertEquals(View.VISIBLE, alice.binding.chatScreen.getVisibility());
    }
}
