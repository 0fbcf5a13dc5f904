/*
 * Re-encodes a video to H.264 video and AAC audio scaled to 720 pixels high, using the Media3
 * Transformer. start returns a Task right away and posts the actual setup to the main looper, so
 * the Transformer is built, driven, polled and cancelled on the main thread. The Task holds the
 * transformer and the output file, so cancel can stop the export and delete any partial output.
 * Its canceled flag keeps completion and error callbacks from reaching the Listener after a
 * cancel.
 */
package com.torvevo.ahu;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.Collections;

public final class VideoTranscoder {
    /**
     * All callbacks run on the main thread, and onProgress receives the percentage read from the
     * Transformer's ProgressHolder.
     */
    public interface Listener {
        void onProgress(int percent);

        void onCompleted(File outputFile);

        void onError(String message);
    }

    public static final class Task {
        private Transformer transformer;
        private File output;
        private boolean canceled;

        /**
         * The flag is set at once so callbacks checked afterward see it, and stopping the export
         * and deleting the file are posted to the main thread where the Transformer lives.
         */
        public void cancel() {
            canceled = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (transformer != null) transformer.cancel();
                if (output != null) output.delete();
            });
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    public static Task start(Context context, Uri input, File output, Listener listener) {
        Task task = new Task();
        // The output is stored before posting, so a cancel that lands before startOnMain runs can
        // still delete it.
        task.output = output;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> startOnMain(context.getApplicationContext(), input, task, listener));
        return task;
    }

    private static void startOnMain(Context context, Uri input, Task task, Listener listener) {
        // A cancel that arrives before this posted work runs skips the export entirely.
        if (task.canceled) return;
        try {
            EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(MediaItem.fromUri(input))
                    .setEffects(new Effects(
                            Collections.emptyList(),
                            Collections.singletonList(Presentation.createForHeight(720))
                    ))
                    .build();
            task.transformer = new Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult exportResult) {
                            // Nulling the transformer also ends the progress loop at its next run.
                            task.transformer = null;
                            if (!task.canceled) listener.onCompleted(task.output);
                            else task.output.delete();
                        }

                        @Override
                        public void onError(Composition composition, ExportResult exportResult,
                                            ExportException exportException) {
                            task.transformer = null;
                            task.output.delete();
                            if (!task.canceled) listener.onError("当前手机无法压缩这个视频");
                        }
                    })
                    .build();
            // The export runs asynchronously into the output path, and the listener above is
            // called back on the main looper.
            task.transformer.start(editedMediaItem, task.output.getAbsolutePath());
            Handler handler = new Handler(Looper.getMainLooper());
            ProgressHolder holder = new ProgressHolder();
            // Poll the export progress every 300 ms while the transformer is running.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (task.canceled || task.transformer == null) return;
                    int state = task.transformer.getProgress(holder);
                    // Only the available state carries a percent, and waiting states keep the loop
                    // going without reporting anything.
                    if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                        listener.onProgress(holder.progress);
                    }
                    // The not-started state means no export is running, so polling stops.
                    if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
                        handler.postDelayed(this, 300L);
                    }
                }
            });
        } catch (Exception exception) {
            // A failure while building or starting the export cleans up the same way as onError
            // does.
            task.transformer = null;
            task.output.delete();
            if (!task.canceled) listener.onError("视频压缩启动失败");
        }
    }

    private VideoTranscoder() {
    }
}
