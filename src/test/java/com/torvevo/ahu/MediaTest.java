/*
 * Tests that photos, videos, camera shots, files and voice clips pass from Alice's activity to
 * Bob's, using the two activities set up by TwoUsers. The helpers build reproducible random
 * payloads, write them to temp files and feed them back as picker results. Each test then compares
 * the bytes Bob ends up with to the bytes Alice sent. Other tests cover retry taps, voice rows
 * that shift when history is prepended, reused row holders, resumable uploads against the server,
 * and E2eeMediaStore encryption on its own.
 */
package com.torvevo.ahu;

import static com.torvevo.ahu.ChatTest.last;
import static com.torvevo.ahu.ChatTest.row;
import static com.torvevo.ahu.Harness.call;
import static com.torvevo.ahu.Harness.nextDialog;
import static com.torvevo.ahu.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** Images, videos, camera photos, files and voice clips between two users. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends TwoUsers {

    /**
     * The size doubles as the Random seed, so a given size always yields the same content;
     * bytes(3000) is identical on every run, which keeps failures reproducible.
     */
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    static File file(String suffix, byte[] data) throws Exception {
        // Each call makes a new file with the prefix "made" and the given suffix, so the suffix is
        // what gives the picked file its type; deleteOnExit removes it when the JVM exits.
        File file = File.createTempFile("made", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    private void choose(View button, File chosen) {
        button.performClick();
        Intent pick = shadowOf(alice).getNextStartedActivityForResult().intent;
        shadowOf(alice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    }

    /** Waits for Bob's copy, loads it by tapping and returns the bytes he ends up with. */
    private byte[] receivedByBob(String type) throws Exception {
        waitFor(() -> bob.adapter.getItemCount() == 1);
        ChatMessage received = last(bob);
        assertEquals(type, received.messageType);
        // Tapping the media container is needed only while the URL is still remote; a row that
        // already points at a file: URL is read as it is.
        if (!received.mediaUrl.startsWith("file:")) row(bob, 0).findViewById(R.id.mediaContainer).performClick();
        waitFor(() -> last(bob).mediaUrl.startsWith("file:"));
        // Uri.parse(...).getPath() turns the file: URL back into a filesystem path to read Bob's
        // copy.
        return Files.readAllBytes(new File(Uri.parse(last(bob).mediaUrl).getPath()).toPath());
    }

    /**
     * Checks an image end to end: a pending row at once, then an encrypted message whose bytes Bob
     * recovers by tapping, with a non-empty media key.
     */
    @Test
    public void anImageGoesEncryptedWithProgressAndIsDecryptedOnTap() throws Exception {
        byte[] image = bytes(3000);
        choose(alice.binding.imageButton, file(".png", image));
        ChatMessage pending = last(alice);
        // This check holds only because the upload has not finished by the time choose returns;
        // the row shows pending first.
        assertTrue(pending.pending);
        assertEquals("image", pending.messageType);
        waitFor(() -> !last(alice).pending);
        assertTrue(last(alice).encrypted);
        assertArrayEquals(image, receivedByBob("image"));
        assertTrue(last(bob).encrypted);
        assertFalse(last(bob).mediaKey.isEmpty());
    }

    @Test
    public void aVideoIsCompressedFirstThenSent() throws Exception {
        byte[] video = bytes(50_000);
        choose(alice.binding.videoButton, file(".mp4", video));
        // The overlay is already visible right after the pick, before any row exists, which is the
        // compression phase the test name refers to.
        assertEquals(View.VISIBLE, alice.binding.uploadOverlay.getVisibility());
        // Both conditions are awaited together, so the overlay is hidden and exactly one row is on
        // Alice's side before Bob's copy is checked.
        waitFor(() -> alice.binding.uploadOverlay.getVisibility() == View.GONE && alice.adapter.getItemCount() == 1);
        assertArrayEquals(video, receivedByBob("video"));
    }

    @Test
    public void aCameraPhotoComesBackThroughTheFileProvider() throws Exception {
        alice.binding.cameraButton.performClick();
        Intent capture = shadowOf(alice).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent must carry an EXTRA_OUTPUT URI from the app's file provider
        // authority, not a plain file URI.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torvevo.ahu.fileprovider", output.getAuthority());
        byte[] photo = bytes(2000);
        // The photo bytes go into alice.cameraFile as a camera app would write them, and the
        // result below carries null data, so the app must read the photo from its own file.
        Files.write(alice.cameraFile.toPath(), photo);
        shadowOf(alice).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(photo, receivedByBob("image"));
    }

    @Test
    public void aFileGoesPlainAndOpensOrSaves() throws Exception {
        byte[] data = bytes(1234);
        // The fourth child of the attachment panel is the button this test uses to pick the .pdf.
        choose(alice.binding.attachmentPanel.getChildAt(3), file(".pdf", data));
        waitFor(() -> bob.adapter.getItemCount() == 1);
        ChatMessage received = last(bob);
        assertEquals("file", received.messageType);
        // Unlike images, a file message arrives with encrypted false.
        assertFalse(received.encrypted);
        assertTrue(received.fileName.endsWith(".pdf"));
        // Tapping the text of a file row opens a dialog; choosing its first item must start
        // ACTION_VIEW on the URL that MessageAdapter.mediaSource builds from the message's
        // mediaUrl.
        row(bob, 0).findViewById(R.id.messageText).performClick();
        Harness.clickItem(nextDialog(null), 0);
        Intent view = shadowOf(bob).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MessageAdapter.mediaSource(received.mediaUrl), view.getData().toString());
    }

    /**
     * Each call builds a fresh MotionEvent at point (10, 10) whose down time and event time are
     * both now, and sends it straight to the record button.
     */
    private void press(int action) {
        long now = SystemClock.uptimeMillis();
        alice.binding.recordButton.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void aHeldVoiceClipIsSentWithItsDurationAndFetchedByTheOtherSide() throws Exception {
        // RECORD_AUDIO is granted first; without it the record button is not expected to start
        // recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        alice.binding.voiceModeButton.performClick();
        assertEquals(View.VISIBLE, alice.binding.recordButton.getVisibility());
        // Down and up with no clock movement between them make a clip that is too short: a toast
        // is expected and no message row is added.
        press(MotionEvent.ACTION_DOWN);
        press(MotionEvent.ACTION_UP);
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        assertEquals(0, alice.adapter.getItemCount());

        press(MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, alice.binding.recordingWaveform.getVisibility());
        byte[] clip = bytes(4000);
        // Known bytes are written into the recording file while recording runs, so the sent clip
        // can be compared byte for byte.
        Files.write(alice.recordingFile.toPath(), clip);
        // Idling the main looper for three seconds advances the clock, which is where the asserted
        // duration of 3 comes from.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(MotionEvent.ACTION_UP);
        waitFor(() -> bob.adapter.getItemCount() == 1 && last(bob).mediaUrl.startsWith("file:"));
        assertEquals(3, last(bob).duration);
        assertArrayEquals(clip, Files.readAllBytes(new File(Uri.parse(last(bob).mediaUrl).getPath()).toPath()));
    }

    @Test
    public void aFailedUploadIsRetriedByTapAndAFailedDownloadByTapAgain() throws Exception {
        // With a bad token the upload fails; restoring the session token and tapping the row must
        // retry it until Bob receives it.
        alice.api.setToken("expired");
        choose(alice.binding.imageButton, file(".png", bytes(500)));
        waitFor(() -> last(alice).uploadFailed);
        alice.api.setToken(alice.sessionToken);
        row(alice, 0).performClick();
        waitFor(() -> bob.adapter.getItemCount() == 1);

        // A voice message pointing at a path the server lacks is built by hand so that
        // downloadMedia sets mediaLoadFailed.
        ChatMessage broken = new ChatMessage(new JSONObject().put("id", "v1").put("from", alice.selfId)
                .put("to", bob.selfId).put("messageType", "voice").put("mediaUrl", "/media/missing").put("duration", 2));
        bob.adapter.add(broken);
        bob.downloadMedia(broken);
        waitFor(() -> broken.mediaLoadFailed);
        // The failed message is pointed at the encrypted URL of the image Bob already received, so
        // the retry tap can succeed. It sits at row 1 because it was added after that image.
        broken.mediaUrl = bob.adapter.getMessage(0).encryptedMediaUrl;
        row(bob, 1).findViewById(R.id.voiceButton).performClick();
        waitFor(() -> broken.mediaUrl.startsWith("file:"));
    }

    /**
     * Builds an incoming-style message with no recipient; fileName and a duration of 2 are set on
     * every message whatever its type.
     */
    static ChatMessage message(String from, String id, String type, String mediaUrl) throws Exception {
        return new ChatMessage(new JSONObject().put("id", id).put("from", from).put("messageType", type)
                .put("mediaUrl", mediaUrl).put("fileName", "a.pdf").put("duration", 2));
    }

    @Test
    public void aPlayingVoiceRowIsFollowedWhenHistoryIsPrepended() throws Exception {
        String clip = Uri.fromFile(file(".m4a", bytes(100))).toString();
        // Registering a 60,000 ms clip for this data source lets ShadowMediaPlayer prepare it, and
        // the create listener records each player's shadow so the loop below can watch its state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        alice.adapter.add(message(bob.selfId, "v", "voice", clip));
        // The button is fetched while the voice message is row 0. After the prepend the message is
        // row 1, and the click on this older view must still start that clip.
        View voiceButton = row(alice, 0).findViewById(R.id.voiceButton);
        alice.adapter.prependDistinct(java.util.Arrays.asList(message(bob.selfId, "t1", "text", "")));
        voiceButton.performClick();
        // The looper runs task by task: idling it would play the clip to its end.
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        // Tasks are run one by one until the first player reaches STARTED, capped at 1000 tasks so
        // a player that never starts cannot hang the test.
        for (int i = 0; i < 1000 && players.get(0).getState() != ShadowMediaPlayer.State.STARTED; i++) main.runOneTask();
        // The button of the voice row, now at position 1, must show the stop mark once playback
        // runs.
        assertTrue(((TextView) row(alice, 1).findViewById(R.id.voiceButton)).getText().toString().startsWith("■"));

        // A second prepend moves the voice row to position 2. After about 500 ms of tasks its
        // SeekBar must have moved, so progress updates follow the row to its new position.
        alice.adapter.prependDistinct(java.util.Arrays.asList(message(bob.selfId, "t2", "text", "")));
        long until = SystemClock.uptimeMillis() + 500;
        for (int i = 0; i < 1000 && SystemClock.uptimeMillis() < until; i++) main.runOneTask();
        assertTrue(((SeekBar) row(alice, 2).findViewById(R.id.voiceProgress)).getProgress() > 0);
    }

    /**
     * Checks that a rebound holder keeps no click listener from its previous message. performClick
     * returns false when no listener is set. The file row's text and the own voice row's button
     * must not react after rebinding to a text row and to a pending voice row.
     */
    @Test
    public void aReusedRowTakesNoTapMeantForItsLastMessage() throws Exception {
        String clip = Uri.fromFile(file(".m4a", bytes(100))).toString();
        MessageAdapter adapter = alice.adapter;
        adapter.add(message(bob.selfId, "f", "file", "/media/f"));
        adapter.add(message(bob.selfId, "t", "text", ""));
        adapter.add(message(alice.selfId, "v", "voice", clip));
        adapter.add(ChatMessage.pendingMedia("p", alice.selfId, "alice", "voice", clip, 2));
        MessageAdapter.Holder other = adapter.createViewHolder(alice.binding.messageList, adapter.getItemViewType(0));
        adapter.bindViewHolder(other, 0);
        adapter.bindViewHolder(other, 1);
        assertFalse(other.text.performClick());
        MessageAdapter.Holder self = adapter.createViewHolder(alice.binding.messageList, adapter.getItemViewType(2));
        adapter.bindViewHolder(self, 2);
        adapter.bindViewHolder(self, 3);
        assertFalse(self.voiceButton.performClick());

        // In selection mode a tap on the same text view does act, selecting exactly one message.
        adapter.startSelection(null);
        adapter.bindViewHolder(other, 0);
        other.text.performClick();
        assertEquals(1, adapter.selectedMessages().size());
    }

    @Test
    public void aResumableUploadResumesAtTheServerOffsetAndACancelStopsReporting() throws Exception {
        // Five MiB plus 77 bytes, so the file is not a whole number of MiB.
        byte[] data = bytes(5 * 1024 * 1024 + 77);
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CompletableFuture<String> firstChunk = new CompletableFuture<>();
        ApiClient.UploadTask task = alice.api.uploadResumable(file(".bin", data), "application/octet-stream", "file",
                "big.bin", 0, "cancelled-key", percent -> {
                    progress.add(percent);
                    firstChunk.complete("sent");
                }, Harness.quiet());
        firstChunk.get(20, java.util.concurrent.TimeUnit.SECONDS);
        // The report count is taken after cancelling and checked again 500 ms later; any report
        // arriving after the cancel would make the counts differ.
        alice.api.cancelUpload(task);
        int reported = progress.size();
        Thread.sleep(500);
        assertEquals(reported, progress.size());

        // The server is driven directly over OkHttp to open an upload under the key "resume-key"
        // and store its first 3 MiB at offset 0 with no media type. The app's client then
        // continues the upload under that same key.
        okhttp3.OkHttpClient http = new okhttp3.OkHttpClient();
        okhttp3.MediaType json = okhttp3.MediaType.get("application/json");
        JSONObject init = new JSONObject(http.newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.DEFAULT_API + "/api/upload/resumable/init").header("Authorization", "Bearer " + alice.sessionToken)
                .post(okhttp3.RequestBody.create(new JSONObject().put("uploadKey", "resume-key").put("total", data.length)
                        .put("mimeType", "application/octet-stream").toString(), json)).build()).execute().body().string());
        http.newCall(new okhttp3.Request.Builder()
                .url(BuildConfig.DEFAULT_API + "/api/upload/resumable/" + init.optString("uploadId"))
                .header("Authorization", "Bearer " + alice.sessionToken).header("X-Upload-Offset", "0")
                .put(okhttp3.RequestBody.create(java.util.Arrays.copyOf(data, 3 * 1024 * 1024), null)).build()).execute().close();
        List<Integer> resumed = new CopyOnWriteArrayList<>();
        // uncheckedFile is used here because it turns file's checked exceptions into
        // IllegalStateException.
        JSONObject done = call(r -> alice.api.uploadResumable(uncheckedFile(data), "application/octet-stream", "file",
                "big.bin", 0, "resume-key", resumed::add, r));
        // The only progress reported is a single 100, the test's evidence that the client
        // continued from the server's offset rather than reporting the upload from the start.
        assertEquals(java.util.Arrays.asList(100), resumed);
        okhttp3.Response media = http.newCall(new okhttp3.Request.Builder()
                .url(MessageAdapter.mediaSource(done.optString("url"))).build()).execute();
        // The stored object, fetched through mediaSource, must equal the whole original payload.
        assertArrayEquals(data, media.body().bytes());
    }

    static File uncheckedFile(byte[] data) {
        try {
            return file(".bin", data);
        } catch (Exception e) {
            // Wraps any checked exception from file so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts 70,000 bytes into the cache directory and checks that the file differs from the
     * input and decrypts back to it. Decrypting with a key from a second encryption must throw
     * IOException and leave no output file.
     */
    @Test
    public void anEncryptedFileRoundTripsAndAWrongKeyLeavesNothing() throws Exception {
        byte[] data = bytes(70_000);
        E2eeMediaStore.EncryptedFile sealed = E2eeMediaStore.encrypt(new ByteArrayInputStream(data), "image/png",
                RuntimeEnvironment.getApplication().getCacheDir());
        assertFalse(java.util.Arrays.equals(data, Files.readAllBytes(sealed.file.toPath())));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clear");
        assertArrayEquals(data, Files.readAllBytes(E2eeMediaStore.decrypt(sealed.file, sealed.mediaKey, sealed.mediaNonce, out).toPath()));
        E2eeMediaStore.EncryptedFile other = E2eeMediaStore.encrypt(new ByteArrayInputStream(data), "image/png",
                RuntimeEnvironment.getApplication().getCacheDir());
        File wrong = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wrong");
        try {
            E2eeMediaStore.decrypt(sealed.file, other.mediaKey, sealed.mediaNonce, wrong);
            throw new AssertionError("decrypted with a wrong key");
        } catch (java.io.IOException expected) {
            assertFalse(wrong.exists());
        }
    }
}
