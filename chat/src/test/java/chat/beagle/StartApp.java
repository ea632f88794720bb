/*
 * Runs the full app under Robolectric, with native graphics and a fixed phone-sized configuration.
 * Before the test, servers are started from the real bgservers.json asset. The launcher intent
 * then builds MainActivity, and once Carrier is ready the decor view is drawn into a bitmap and
 * saved as a PNG. The server URLs, the node's user id and the image path are printed for whoever
 * runs it.
 */
package chat.beagle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import chat.beagle.model.RuntimeData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.servers.StandInServers;

/**
 * The start command (README), not a test: starts the stand-in servers on the ports of the
 * settings file, then the app the way the launcher intent does (WebRTCApplication, then
 * MainActivity), and writes a screenshot of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // The path is relative, so this must run with the chat module as the working directory,
        // which is what Gradle uses for unit tests.
        servers = StandInServers.start(Files.readString(Path.of("src/main/assets/bgservers.json")));
        System.out.println("Stand-in servers: " + servers.signal.url() + " " + servers.push.url()
                + " " + servers.express.url());
    }

    @AfterClass
    public static void stopServers() {
        // AfterClass runs even when the test failed, so the servers are stopped either way.
        servers.stop();
    }

    @Test
    public void start() throws Exception {
        // The system's part: the manifest's lifecycle provider, then the launcher intent.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("chat.beagle", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestSupport.waitUntil(() -> RuntimeData.getInstance().isCarrierReady());
        // One more second of looper time lets the UI updates that follow the ready state land
        // before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Carrier user id: " + RuntimeData.getInstance().getUserId());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height. That is why the activity is fully set up first and the size is fixed by the
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        // FileOutputStream throws if the target directory does not exist; quality 100 is ignored
        // for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
