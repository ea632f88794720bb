/*
 * Installs a process-wide handler that runs on any uncaught exception. It logs the exception,
 * writes a crash report under the app's files directory, then passes the exception on to whatever
 * handler was installed before. init must run first, because it records the previous handler and
 * the application context that the report writer needs. The report holds the time, app and device
 * details and the stack trace.
 */
package chat.beagle.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "crash_handler";

    private static final String FILE_NAME_SUFFIX = ".trace";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static volatile CrashHandler sInstance = new CrashHandler();

    private volatile Context mContext;

    private volatile Thread.UncaughtExceptionHandler mDefaultCrashHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // Read before replacing it, so the previous handler can still end the process after the
        // report is written.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context is kept rather than the one passed in, so a short-lived context
        // is not held for the life of the process.
        mContext = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        try {
            Log.e(TAG, "Uncaught exception", e);

            // Gerar relatório de crash
            writeCrashReport(e);

            // Usar o handler padrão para finalizar
            if (mDefaultCrashHandler != null) {
                mDefaultCrashHandler.uncaughtException(t, e);
            } else {
                // Fallback caso o handler padrão seja null
                Process.killProcess(Process.myPid());
            }

        } catch (Exception exception) {
            Log.e(TAG, "Error handling uncaught exception", exception);
            // Reached if something throws outside writeCrashReport's own catch, for example when
            // init was never called and mContext is null.
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Writes to the app-private files directory; a failure is logged and swallowed so
     * delegation still happens.
     */
    private void writeCrashReport(Throwable e) {
        File crashesDir = new File(mContext.getFilesDir(), "crashes");

        if (!crashesDir.exists()) {
            crashesDir.mkdirs();
        }

        String dateFormat = "yyyy-MM-dd-HH-mm-ss";
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        String dateString = formatter.format(new Date());
        // Names have one-second resolution, as in crash-yyyy-MM-dd-HH-mm-ss.trace. Two crashes in
        // the same second share a name, and FileWriter overwrites the earlier file.
        File errorLogFile = new File(crashesDir, "crash" + "-" + dateString + FILE_NAME_SUFFIX);

        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(errorLogFile)));

            // timestamp
            pw.println("Time: " + dateString);

            // device info
            pw.println("\nDevice Info:\n" + appendPhoneInfo());

            // stack-trace
            pw.println("\nStack Trace:");
            e.printStackTrace(pw);

            pw.close();

        } catch (Exception ex) {
            Log.e(TAG, "Failed to save crash report", ex);
        }
    }

    private String appendPhoneInfo() throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        // If the package lookup throws, writeCrashReport's catch logs it, and the device info and
        // stack trace are not written.
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        StringBuilder info = new StringBuilder();

        // package versions
        info.append("App Version: ").
                append(pi.versionName)
                .append("_").append(pi.versionCode).append("\n");

        // os version
        info.append("OS Version: ").
                append(Build.VERSION.RELEASE)
                .append("_").append(Build.VERSION.SDK_INT).append("\n");

        // vendor
        info.append("Vendor: ").
                append(Build.MANUFACTURER).append("\n");

        info.append("Model: ").
                append(Build.MODEL).append("\n");

        // cpu abi
        info.append("CPU: ").
                append(Arrays.toString(Build.SUPPORTED_ABIS));

        // No trailing newline after the CPU line; println in writeCrashReport supplies it.
        return info.toString();
    }
}
