/*
 * Starts each activity with Robolectric from the intent Android would use and checks what it shows
 * or whether it finishes at once. Covers the main screen's first state, the video player's choice
 * between a local and a foreign URL, the image viewer and the friend profile. The search sheet
 * test fills MainActivity's adapter, lays out its list and then drives the search and locate
 * handlers. collectText flattens a window's TextViews into one string that the assertions search.
 */
package com.torvevo.ahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Each screen opens from its intent as Android would start it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Writes an 8x8 bitmap filled with one colour as PNG; the quality argument has no effect for
     * PNG, so the image is lossless.
     */
    private static File imageFile() throws Exception {
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff5b4fe0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void mainActivityOpensOnTheAuthScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.binding.authScreen.getVisibility());
        assertEquals(View.GONE, activity.binding.friendsScreen.getVisibility());
        assertEquals(View.GONE, activity.binding.chatScreen.getVisibility());
        // The static visibility flag must be true once setup has taken the activity through
        // resume.
        assertTrue(MainActivity.isVisible());
    }

    @Test
    public void videoPlayerPlaysALocalVideoAndRefusesOthers() {
        Intent local = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.EXTRA_URL, "file:///sdcard/clip.mp4");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, local).setup().get();
        assertFalse(player.isFinishing());
        assertNotNull(((androidx.media3.ui.PlayerView) player.findViewById(R.id.videoView)).getPlayer());

        Intent other = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.EXTRA_URL, "https://elsewhere.example/media/clip.mp4");
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, other).setup().get().isFinishing());
    }

    @Test
    public void imageViewerShowsALocalImage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("image_url", Uri.fromFile(imageFile()).toString());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        android.widget.ImageView image = viewer.findViewById(R.id.fullImage);
        // The drawable is set asynchronously, so the test waits for it before pressing close.
        Harness.waitFor(() -> image.getDrawable() != null);
        viewer.findViewById(R.id.closeImageButton).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void friendProfileShowsItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendProfileActivity.class)
                .putExtra("display_name", "Alice").putExtra("username", "alice").putExtra("avatar_url", "");
        FriendProfileActivity profile = Robolectric.buildActivity(FriendProfileActivity.class, intent).setup().get();
        StringBuilder shown = new StringBuilder();
        collectText(profile.getWindow().getDecorView(), shown);
        // The collected text doubles as the failure message, so a failing run shows what the
        // screen held.
        assertTrue(shown.toString(), shown.toString().contains("Alice") && shown.toString().contains("alice"));
    }

    /**
     * Walks the view tree depth first, appending each TextView's text followed by a newline.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    private static ChatMessage message(String id, String type, String fileName) throws Exception {
        // Every message is from u2 to u1 with the text "hi " plus its id and the mediaUrl
        // "/media/" plus its id; only the type and file name vary.
        return new ChatMessage(new JSONObject().put("id", id).put("from", "u2").put("to", "u1")
                .put("sender", "bob").put("messageType", type).put("text", "hi " + id)
                .put("mediaUrl", "/media/" + id).put("fileName", fileName).put("time", "2026-01-01T00:00:00Z"));
    }

    @Test
    public void searchSheetListsAndLocatesAConversationsMedia() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With self set to u1 all four messages count as incoming.
        activity.adapter.setSelfId("u1");
        activity.adapter.replace(Arrays.asList(message("m1", "image", ""), message("m2", "text", ""),
                message("m3", "file", "report.pdf"), message("m4", "video", "")));
        // measure(0, 0) passes unspecified specs; the explicit 400x800 layout then gives the
        // RecyclerView rows, so findFirstVisibleItemPosition returns a real position.
        activity.binding.messageList.measure(0, 0);
        activity.binding.messageList.layout(0, 0, 400, 800);

        // Action 3 opens a dialog of the conversation's files. Idling the main looper lets the
        // dialog show before it is read; it must list report.pdf and leave out the text message.
        new MainActivity$SearchCategoryHandler(activity).onAction(3);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog files = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        collectText(files.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.toString().contains("report.pdf"));
        assertFalse(shown.toString().contains("hi m2"));

        new MainActivity$SearchCategoryHandler(activity).onAction(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking m1 in the media history must scroll the list so m1's position 0 is the first
        // visible one.
        new MainActivity$MediaHistoryHandler(activity, Arrays.asList(message("m1", "image", ""))).onAction(0);
        assertEquals(0, ((LinearLayoutManager) activity.binding.messageList.getLayoutManager())
                .findFirstVisibleItemPosition());

        // A message whose id the adapter lacks cannot be located, so only the toast is expected.
        activity.locateHistoryMessage(message("gone", "image", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("这条消息不在当前聊天记录中", ShadowToast.getTextOfLatestToast());
    }
}
