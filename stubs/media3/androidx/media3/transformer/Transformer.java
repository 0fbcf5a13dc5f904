// Stand-in for media3-transformer, which Maven Central does not serve: an export copies the input
// as its output on a background thread, reporting progress, and calls the listener on the main
// looper. No re-encoding or scaling is done.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the input URI to the output path on a worker thread and posts the outcome to the
 * registered listeners on the main looper. The mime-type settings are ignored. getProgress only
 * ever reports NOT_STARTED or AVAILABLE.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) { }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) { }
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setVideoMimeType(String mimeType) { return this; }

        public Builder setAudioMimeType(String mimeType) { return this; }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(context, listeners);
        }
    }

    private final Context context;
    private final List<Listener> listeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int progress = -1;
    private volatile boolean canceled;
    private Thread worker;

    private Transformer(Context context, List<Listener> listeners) {
        this.context = context;
        this.listeners = listeners;
    }

    /**
     * media3 throws IllegalStateException while an export is running, but a second call here
     * starts another copy thread over the same fields.
     */
    public void start(EditedMediaItem item, String path) {
        Composition composition = new Composition(item);
        Uri input = item.mediaItem.localConfiguration == null ? Uri.EMPTY : item.mediaItem.localConfiguration.uri;
        progress = 0;
        worker = new Thread(() -> {
            long written = 0;
            try (InputStream in = context.getContentResolver().openInputStream(input);
                 OutputStream out = new FileOutputStream(path)) {
                long total = Math.max(1, in.available());
                byte[] buffer = new byte[65536];
                int read;
                while (!canceled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    progress = (int) Math.min(99, written * 100 / total);
                }
                long size = written;
                progress = -1;
                if (!canceled) main.post(() -> {
                    for (Listener listener : listeners) listener.onCompleted(composition, new ExportResult(size));
                });
            } catch (Exception error) {
                progress = -1;
                long size = written;
                if (!canceled) main.post(() -> {
                    ExportException exception = new ExportException("export failed", error);
                    for (Listener listener : listeners) listener.onError(composition, new ExportResult(size), exception);
                });
            }
        }, "transformer-stand-in");
        worker.start();
    }

    public int getProgress(ProgressHolder holder) {
        int value = progress;
        if (value < 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = value;
        return PROGRESS_STATE_AVAILABLE;
    }

    public void cancel() {
        canceled = true;
        progress = -1;
    }
}
