/*
 * Drives voice and video calls and the chat menu between the two logged-in activities `alice` and
 * `bob`, checking the call screens on both sides and what the server then returns. The helpers
 * `ring`, `connect` and `hangUp` build on each other and must run in that order: `ring` has alice
 * dial and waits for bob's incoming screen, `connect` has bob accept, and `hangUp` has alice end
 * the call. `menu` opens the chat menu and picks an item by index. `friendOnServer` reads the
 * friend list back from the server through `Harness.call`.
 */
package com.torvevo.ahu;

import static com.torvevo.ahu.ChatTest.last;
import static com.torvevo.ahu.ChatTest.type;
import static com.torvevo.ahu.Harness.call;
import static com.torvevo.ahu.Harness.nextDialog;
import static com.torvevo.ahu.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The chat menu and voice and video calls between two users. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends TwoUsers {

    /**
     * Alice dials the voice or video button depending on the flag, and bob must then see the
     * incoming controls for the same call id.
     */
    private void ring(boolean video) throws Exception {
        (video ? alice.binding.videoCallButton : alice.binding.callButton).performClick();
        // Checked right after the click without waiting, so alice's call screen must appear
        // synchronously on the button press.
        assertEquals(View.VISIBLE, alice.binding.callScreen.getVisibility());
        // Alice's `callId` starts out empty and is filled in asynchronously, so the wait covers
        // both that and bob's screen before the two ids are compared.
        waitFor(() -> bob.binding.callScreen.getVisibility() == View.VISIBLE && !alice.callId.isEmpty());
        assertEquals(View.VISIBLE, bob.binding.incomingCallControls.getVisibility());
        assertEquals(alice.callId, bob.callId);
    }

    private void connect() throws Exception {
        bob.binding.callAcceptButton.performClick();
        // Both sides must show the same connected status text before the call counts as connected,
        // not just the side that accepted.
        waitFor(() -> "通话中".contentEquals(alice.binding.callStatus.getText())
                && "通话中".contentEquals(bob.binding.callStatus.getText()));
    }

    private void hangUp() throws Exception {
        alice.binding.callEndButton.performClick();
        waitFor(() -> alice.binding.callScreen.getVisibility() == View.GONE
                && bob.binding.callScreen.getVisibility() == View.GONE);
    }

    @Test
    public void aVoiceCallConnectsCountsAndEndsOnBothSides() throws Exception {
        ring(false);
        connect();
        assertEquals(View.GONE, alice.binding.videoCallControls.getVisibility());
        // `idleFor` advances the main looper's simulated clock by 3 seconds. The pattern accepts
        // both 00:02 and 00:03 because the counter may have started up to a second before or after
        // `connect` returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(alice.binding.callDuration.getText().toString().matches("00:0[23]"));
        alice.binding.callMuteButton.performClick();
        // The mute and speaker buttons show their new state through their own label text, so the
        // labels are what is checked after each click.
        assertEquals("已静音", alice.binding.callMuteButton.getText().toString());
        alice.binding.callSpeakerButton.performClick();
        assertEquals("听筒", alice.binding.callSpeakerButton.getText().toString());
        hangUp();
        // After hanging up, alice's `callPeerId` goes back to the empty string.
        assertEquals("", alice.callPeerId);
    }

    @Test
    public void aVideoCallShowsBothTracksInTheRenderers() throws Exception {
        ring(true);
        connect();
        waitFor(() -> alice.binding.localVideoView.getVisibility() == View.VISIBLE
                && alice.binding.remoteVideoView.getVisibility() == View.VISIBLE
                && bob.binding.remoteVideoView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bob.binding.videoCallControls.getVisibility());
        bob.binding.callCameraButton.performClick();
        assertEquals(View.GONE, bob.binding.localVideoView.getVisibility());
        bob.binding.callSwitchCameraButton.performClick();
        hangUp();
    }

    @Test
    public void aRejectedCallEndsOnBothSides() throws Exception {
        ring(false);
        bob.binding.callRejectButton.performClick();
        waitFor(() -> alice.binding.callScreen.getVisibility() == View.GONE
                && bob.binding.callScreen.getVisibility() == View.GONE);
        // Either the rejection toast or an empty `callPeerId` is enough to show that alice saw the
        // rejection.
        waitFor(() -> "对方已拒绝".equals(ShadowToast.getTextOfLatestToast()) || alice.callPeerId.isEmpty());
        assertTrue(alice.callPeerId.isEmpty() && bob.callPeerId.isEmpty());
    }

    /**
     * The latest dialog is captured before the click so that `nextDialog` waits for a newer one
     * rather than returning a stale menu; the menu is returned so callers can wait for any
     * follow-up dialog after it.
     */
    private AlertDialog menu(MainActivity activity, int item) throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.binding.chatMenuButton.performClick();
        AlertDialog menu = nextDialog(before);
        Harness.clickItem(menu, item);
        return menu;
    }

    /**
     * Asks the server for the caller's friend list and returns the entry whose `id` matches,
     * failing the test with an `AssertionError` if it is absent.
     */
    private JSONObject friendOnServer(MainActivity activity, String friendId) throws Exception {
        org.json.JSONArray friends = call(activity.api::getFriends).optJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            if (friends.optJSONObject(i).optString("id").equals(friendId)) return friends.optJSONObject(i);
        }
        throw new AssertionError("not a friend");
    }

    @Test
    public void muteAndPinChangeWhatTheServerReturns() throws Exception {
        menu(alice, 0);
        // The muted list is stored under a key suffixed with the user's own id, and matching
        // exactly bob's id means bob is the only muted friend.
        waitFor(() -> alice.preferences.getString("muted_friend_ids_" + alice.selfId, "").equals(bob.selfId));
        assertTrue(friendOnServer(alice, bob.selfId).optBoolean("muted"));
        menu(alice, 1);
        waitFor(() -> alice.friendsById.get(bob.selfId).optBoolean("pinned"));
        assertTrue(friendOnServer(alice, bob.selfId).optBoolean("pinned"));
    }

    @Test
    public void disappearingMessagesLeaveBothSidesWhenTheTimerRunsOut() throws Exception {
        // Item 2 opens a second chooser; item 1 of that chooser is the 30-second option, as the
        // wait on bob's side confirms.
        AlertDialog first = menu(alice, 2);
        Harness.clickItem(nextDialog(first), 1);
        // The setting is awaited on bob's copy of the friend, so it must reach the peer and not
        // only the sender.
        waitFor(() -> bob.friendsById.get(alice.selfId).optInt("disappearingSeconds") == 30);
        assertEquals(30, friendOnServer(bob, alice.selfId).optInt("disappearingSeconds"));
        type(alice, "gone soon");
        waitFor(() -> bob.adapter.getItemCount() == 1 && !last(alice).pending);
        // 31 simulated seconds is one second past the 30-second timer, and the message must then
        // be gone from both lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, bob.adapter.getItemCount());
        assertEquals(0, alice.adapter.getItemCount());
    }

    @Test
    public void clearHereKeepsTheOtherSideAndClearEverywhereEmptiesBoth() throws Exception {
        type(alice, "one");
        waitFor(() -> bob.adapter.getItemCount() == 1 && !last(alice).pending);
        menu(alice, 3);
        waitFor(() -> alice.adapter.getItemCount() == 0);
        // `loadRecent` answers through a callback, so the `AtomicReference` carries the list out
        // of it and the wait polls until it is set.
        AtomicReference<List<ChatMessage>> cached = new AtomicReference<>();
        alice.cache.loadRecent(alice.selfId, bob.selfId, 10, cached::set);
        waitFor(() -> cached.get() != null);
        assertEquals(0, cached.get().size());
        // Clearing here removes the message from alice's screen and her local store, while bob's
        // copy stays.
        assertEquals(1, bob.adapter.getItemCount());

        AlertDialog menu = menu(bob, 4);
        // Item 4 asks for confirmation first, and only the positive button clears the
        // conversation.
        nextDialog(menu).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> bob.adapter.getItemCount() == 0);
        // After clearing everywhere, the server's `lastMessage` for the pair is empty as well.
        assertEquals("", friendOnServer(alice, bob.selfId).optString("lastMessage"));
    }
}
