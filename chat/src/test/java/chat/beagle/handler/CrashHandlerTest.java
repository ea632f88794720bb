package chat.beagle.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import chat.beagle.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the handler the app installs at start-up writes a crash report, then hands the crash on. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionLeavesCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh process state, so the handler taken from CrashHandler.getInstance belongs to
        // this test's Application.
        TestSupport.newProcess(app);
        // The handler found at start-up would end the process; this one only records.
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler recorder = (t, e) -> handedOn.add(e);
        // The field name must match CrashHandler's own; the recorder takes the place of the
        // handler it hands crashes on to.
        TestSupport.field(CrashHandler.class, "mDefaultCrashHandler").set(CrashHandler.getInstance(), recorder);

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The uncaught handler runs on the failing thread before it ends, so join waits for the
        // report to be written.
        thread.join();

        File[] reports = new File(app.getFilesDir(), "crashes").listFiles();
        // Exactly one report, so the crashes directory must start empty; listFiles returns null if
        // the directory is missing.
        assertEquals(1, reports.length);
        // The name is crash-, then digits and dashes, then .trace.
        assertTrue(reports[0].getName().matches("crash-[-0-9]+\\.trace"));
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("IllegalStateException: boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
