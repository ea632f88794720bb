/*
 * Runs an operation and, when it throws, reruns it after a one-second delay for at most three
 * retries, as long as a connected network is reported. Each call gets a fresh RetryHandler, so the
 * retry count belongs to that one operation only.
 */
package chat.beagle.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

/**
 * 网络工具类，处理网络相关的操作和重试
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY_MS = 1000;
    
    /**
     * 执行带重试的网络操作
     * @param operation 要执行的操作
     * @param context 上下文
     */
    public static void executeWithRetry(Runnable operation, Context context) {
        new RetryHandler(context).executeWithRetry(operation);
    }
    
    private static class RetryHandler {
        private final Context context;
        private int retryCount = 0;
        
        RetryHandler(Context context) {
            this.context = context;
        }
        
        void executeWithRetry(Runnable operation) {
            try {
                operation.run();
            } catch (Exception e) {
                // Example: an operation that always throws runs once plus three retries, then logs
                // "after 3 retries". With no network at the first failure there is no retry and
                // the log says 0.
                if (retryCount < MAX_RETRY_COUNT && isNetworkAvailable()) {
                    retryCount++;
                    Log.w(TAG, "Retrying operation, attempt " + retryCount);
                    // Handler() binds to the calling thread's Looper, so retries run on the thread
                    // that made the first call, and that thread must have a Looper.
                    new Handler().postDelayed(() -> 
                        executeWithRetry(operation), RETRY_DELAY_MS);
                } else {
                    Log.e(TAG, "Operation failed after " + retryCount + " retries", e);
                }
            }
        }
        
        private boolean isNetworkAvailable() {
            ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }
}
