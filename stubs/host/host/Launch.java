// The host's part of a start (README): starts the chat server stand-in on 127.0.0.1, points the
// app's server setting at it and starts MainActivity under Robolectric, saving a PNG of the screen
// it shows. Args: PORT PNG_PATH.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import chatstub.ChatServer;

import com.torvevo.ahu.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Runs its one test through JUnitCore in the same JVM, so the test sees the server started in main
 * and the system properties set there. The exit code is 0 only when the test passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        System.setProperty("dlchat.api", "http://127.0.0.1:" + port);
        System.setProperty("dlchat.server", "ws://127.0.0.1:" + port + "/ws");
        System.setProperty("dlchat.screen", args.length > 1 ? args[1] : "target/screen.png");
        ChatServer server = new ChatServer().start(port);
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startMainActivity() throws Exception {
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("dlchat.screen");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started against " + System.getProperty("dlchat.api") + "; screen saved to " + path);
    }
}
