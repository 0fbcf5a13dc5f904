/*
 * Plays one video, named by the EXTRA_URL intent extra, with an ExoPlayer and offers to save it.
 * The source is filtered through isAllowed before anything is built, and a missing or rejected
 * source closes the screen at once. saveVideo splits on the source: server media goes to the
 * system DownloadManager, while local sources are remembered in pendingSaveSource, a document
 * picker is opened, and onActivityResult copies the bytes into the chosen document. The player is
 * created in onCreate and released in onDestroy.
 */
package com.torvevo.ahu;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.torvevo.ahu.databinding.ActivityVideoPlayerBinding;

import java.io.InputStream;
import java.io.OutputStream;

public final class VideoPlayerActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "video_url";
    private ActivityVideoPlayerBinding binding;
    private ExoPlayer player;
    private String pendingSaveSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is set before the source check, so onDestroy still finds it after an early
        // finish, while player is still null then.
        binding = ActivityVideoPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String videoUrl = getIntent().getStringExtra(EXTRA_URL);
        // Finishing here, before the player is built, leaves player null, which onDestroy's null
        // check covers.
        if (!isAllowed(videoUrl)) {
            finish();
            return;
        }
        binding.closeVideoButton.setOnClickListener(view -> finish());
        // Returning false lets the click listener above still fire. A press shrinks the button to
        // 94% at 80% alpha in 75 ms, and a release or cancel restores it in 150 ms with a slight
        // overshoot.
        binding.closeVideoButton.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.94F).scaleY(0.94F).alpha(0.8F)
                        .setDuration(75).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1F).scaleY(1F).alpha(1F)
                        .setDuration(150).setInterpolator(new OvershootInterpolator(1.1F)).start();
            }
            return false;
        });
        player = new ExoPlayer.Builder(this).build();
        binding.videoView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The spinner stays up through idle and buffering, and is hidden only once the
                // video is ready or has ended.
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    binding.videoProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // On an error the spinner is hidden and a toast is shown, but the screen stays
                // open.
                binding.videoProgress.setVisibility(View.GONE);
                Toast.makeText(VideoPlayerActivity.this, "视频加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
        player.setMediaItem(MediaItem.fromUri(videoUrl));
        player.prepare();
        // Playback starts by itself as soon as preparation reaches the ready state.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // The view is detached from the player before the player is released.
        if (binding != null) binding.videoView.setPlayer(null);
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

    /**
     * Null is rejected. Only the chat server's media prefix and local file: or content: URIs pass.
     * saveVideo relies on this split to choose a download or a copy.
     */
    private static boolean isAllowed(String value) {
        return value != null && (value.startsWith(BuildConfig.DEFAULT_API + "/media/")
                || value.startsWith("file:") || value.startsWith("content:"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9129 matches the code used in saveVideo, and a null pendingSaveSource makes any other
        // result a no-op.
        if (requestCode == 9129 && resultCode == RESULT_OK && data != null && pendingSaveSource != null) {
            ContentResolver resolver = getContentResolver();
            try (InputStream input = resolver.openInputStream(Uri.parse(pendingSaveSource));
                 OutputStream output = resolver.openOutputStream(data.getData())) {
                // Copies in 64 KiB chunks, writing only the count returned by each read, until
                // read returns -1.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.close();
                input.close();
                pendingSaveSource = null;
                Toast.makeText(this, "视频已保存", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Re-reads and re-checks the extra instead of relying on onCreate. Server sources are handed to
     * DownloadManager and saved to Downloads. Local sources go through the document picker.
     */
    public void saveVideo(View view) {
        String videoUrl = getIntent().getStringExtra(EXTRA_URL);
        if (!isAllowed(videoUrl)) return;

        // Every source that passed isAllowed and starts with the server prefix is server media
        // here, while file: and content: sources fall through to the picker.
        if (videoUrl.startsWith(BuildConfig.DEFAULT_API)) {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
                // The same millisecond-stamped name, such as DL-chat-video-<millis>.mp4, is used
                // both as the notification title and as the file name in Downloads.
                String fileName = "DL-chat-video-" + System.currentTimeMillis() + ".mp4";
                request.setTitle(fileName);
                request.setMimeType("video/mp4");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // The returned download id is not kept, so the toast only means the download was
                // queued, not that it has finished.
                manager.enqueue(request);
                Toast.makeText(this, "正在保存到下载目录", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Local sources are copied to a user-chosen document in onActivityResult.
        pendingSaveSource = videoUrl;
        // The user picks where the file goes, and CATEGORY_OPENABLE asks for a location that
        // openOutputStream can write to.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_TITLE, "DL-chat-video-" + System.currentTimeMillis() + ".mp4");
        startActivityForResult(intent, 9129);
    }
}
