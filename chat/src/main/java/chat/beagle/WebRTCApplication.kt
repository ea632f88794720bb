/*
 * Acts as the Android application that hosts a React Native runtime and does process-wide setup.
 * onCreate runs in a fixed order: it loads native libraries through SoLoader, reads the
 * bgservers.json config into a shared static, installs the crash handler, recovers services and
 * registers a foreground/background observer. The companion holds static state for other code: the
 * application instance, the parsed config and a weak reference to the current activity.
 * setCurrentActivity also passes activity changes to the ReactInstanceManager, resuming it on a
 * new activity and pausing it on null.
 */
package chat.beagle

import android.app.Activity
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import chat.beagle.carrier.CarrierPackage
import chat.beagle.handler.CrashHandler
import chat.beagle.modules.TransferPackage
import chat.beagle.service.ServiceRecoveryManager
import chat.beagle.util.AppRTCUtils
import chat.beagle.util.JsonUtils
import chat.beagle.util.PushUtil
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.oblador.keychain.KeychainPackage
import com.oblador.vectoricons.VectorIconsPackage
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage
import com.reactnativecommunity.clipboard.ClipboardPackage
import com.reactnativecommunity.webview.RNCWebViewPackage
import com.reactnativedocumentpicker.RNDocumentPickerPackage
import com.rnfs.RNFSPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage
import com.zoontek.rnpermissions.RNPermissionsPackage
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONObject
import org.linusu.RNGetRandomValuesPackage
import org.reactnative.camera.RNCameraPackage

class WebRTCApplication : MultiDexApplication(), ReactApplication {

    /**
     * The static fields stay null until onCreate assigns them, so callers that run earlier get
     * null from both getters.
     */
    companion object {
        private var instance: WebRTCApplication? = null
        private var appConfig: JSONObject? = null
        private const val TAG = "WebRTCApplication"
        /**
         * A WeakReference lets the activity be garbage collected after it is destroyed, so this
         * holder does not keep it alive.
         */
        private var currentActivityRef: WeakReference<Activity>? = null
        
        @JvmStatic
        fun getInstance(): WebRTCApplication? = instance
        
        @JvmStatic
        fun getConfig(): JSONObject? = appConfig
        
        @JvmStatic
        fun setCurrentActivity(activity: Activity?) {
            // Passing null clears the reference rather than keeping a stale one.
            currentActivityRef = if (activity != null) WeakReference(activity) else null
            Log.d(TAG, "Current activity set to: ${activity?.javaClass?.simpleName}")
            
            // Update React Native ReactInstanceManager with current activity
            instance?.let { app ->
                try {
                    val reactInstanceManager = app.reactNativeHost.reactInstanceManager
                    // Hosts are resumed or paused only after React context creation has begun;
                    // before that, the call does nothing beyond the log line above.
                    if (reactInstanceManager.hasStartedCreatingInitialContext()) {
                        activity?.let { currentActivity ->
                            reactInstanceManager.onHostResume(currentActivity)
                            Log.d(TAG, "✅ Updated ReactInstanceManager with current activity: ${currentActivity.javaClass.simpleName}")
                        } ?: run {
                            reactInstanceManager.onHostPause()
                            Log.d(TAG, "⚠️ Paused ReactInstanceManager (activity set to null)")
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged, so the stored activity reference stays updated
                    // even when React Native cannot be told.
                    Log.e(TAG, "❌ Failed to update ReactInstanceManager current activity: ${e.message}")
                }
            }
        }
        
        @JvmStatic
        fun getCurrentActivity(): Activity? {
            // Returns null if no activity was set, if it was cleared, or if it has been garbage
            // collected.
            return currentActivityRef?.get()
        }
    }

    private val mReactNativeHost = object : DefaultReactNativeHost(this@WebRTCApplication) {
        override fun getJSMainModuleName(): String = "index"

        // Each listed package registers its native modules and views with the React runtime; a
        // module that JS calls must be listed here.
        override fun getPackages(): List<ReactPackage> =
            listOf(
                MainReactPackage(),
                // ADD YOUR CUSTOM PACKAGES HERE
                CarrierPackage(),
                AsyncStoragePackage(),
                KeychainPackage(),
                SvgPackage(),
                RNGetRandomValuesPackage(),
                VectorIconsPackage(),
                ClipboardPackage(),
                SafeAreaContextPackage(),
                RNCWebViewPackage(),
                RNFSPackage(),
                RNDocumentPickerPackage(),
                RNPermissionsPackage(),
                RNCameraPackage(),
                TransferPackage()
            )

            // With developer support off, the JS bundle is loaded from the app rather than from a
            // development server.
            override fun getUseDeveloperSupport(): Boolean = false

        override fun createReactInstanceManager(): ReactInstanceManager {
            val reactInstanceManager = super.createReactInstanceManager()
            
            // Set current activity immediately after creation if available
            getCurrentActivity()?.let { activity ->
                try {
                    // Right after super.createReactInstanceManager returns, context creation may
                    // not have begun yet, in which case nothing is resumed here; later
                    // setCurrentActivity calls can do it.
                    if (reactInstanceManager.hasStartedCreatingInitialContext()) {
                        reactInstanceManager.onHostResume(activity)
                        Log.d(TAG, "✅ Set current activity in ReactInstanceManager on creation")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set current activity in ReactInstanceManager: ${e.message}")
                }
            }
            
            Log.d(TAG, "✅ ReactInstanceManager created successfully (Hermes enabled)")
            return reactInstanceManager
        }
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance and setCurrentActivity can reach the application during the
        // rest of setup.
        instance = this

        // Initialize SoLoader for React Native
        try {
            // Native libraries must be loadable before React Native starts. If the merged mapping
            // fails, a plain init is tried, and a second failure is only logged.
            SoLoader.init(this, OpenSourceMergedSoMapping)
            Log.d(TAG, "✅ SoLoader initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to initialize SoLoader: ${e.message}")
            // Try fallback initialization
            try {
                SoLoader.init(this, false)
                Log.d(TAG, "✅ SoLoader initialized with fallback")
            } catch (fallbackException: Exception) {
                Log.e(TAG, "❌ Fallback SoLoader initialization also failed: ${fallbackException.message}")
            }
        }

        // Load appConfig from assets and log its ICE servers
        try {
            // appConfig is stored before the ICE servers are read. If a later read throws, the
            // catch below logs it and the config stays available through getConfig.
            appConfig = JsonUtils.loadJSONFromAsset(this, "bgservers.json")
            appConfig?.let {  
                // In org.json, getJSONArray throws when the key is missing or is not an array.
                // That exception leaves the block without logging any servers.
                val iceServers = it.getJSONArray("iceServers")

                if (iceServers != null) {
                    Log.d(TAG, "Loaded ${iceServers.length()} ice servers")

                    for (i in 0 until iceServers.length()) {
                        val server = iceServers.getJSONObject(i)
                        // Copy with the credential masked so it never reaches the log
                        val loggedServer = JSONObject(server.toString())
                        if (loggedServer.has("credential")) loggedServer.put("credential", "<redacted>")

                        Log.d(TAG, "Ice server $i: $loggedServer")
                        // getString throws if a server has no url, which stops the loop and skips
                        // the remaining servers.
                        Log.d(TAG, "Ice server $i: ${server.getString("url")}")
                        if (server.has("username"))
                            Log.d(TAG, "Ice server $i: ${server.getString("username")}")
                        if (server.has("credential"))
                            Log.d(TAG, "Ice server $i: <redacted>")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load config", e)
        }

        // Initialize crash handler
        try {
            // Each setup step has its own try/catch, so one failing step does not stop the ones
            // after it.
            CrashHandler.getInstance().init(this)
            AppRTCUtils.logDeviceInfo(TAG)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize crash handler", e)
        }

        Log.d(TAG, "React Native initialized")

        // Initialize service recovery manager
        try {
            val recoveryManager = ServiceRecoveryManager.getInstance(this)
            // Runs at every process start, including restarts of the process after it was killed.
            recoveryManager.recoverServices()
            Log.d(TAG, "Service recovery manager initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize service recovery", e)
        }

        // Track app foreground/background for session analytics
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(this))
    }

    /**
     * Each foreground period is treated as one session with a fresh random id. For example,
     * onStart at 1000 ms and onStop at 4500 ms log a duration of 3500 ms.
     */
    private class AppLifecycleObserver(private val context: WebRTCApplication) : DefaultLifecycleObserver {
        private var sessionStartMs = 0L
        private var sessionId = ""

        override fun onStart(owner: LifecycleOwner) {
            sessionStartMs = System.currentTimeMillis()
            sessionId = UUID.randomUUID().toString()
        }

        override fun onStop(owner: LifecycleOwner) {
            val durationMs = System.currentTimeMillis() - sessionStartMs
            // A zero or negative duration, such as one caused by a clock change, is not logged.
            if (durationMs > 0) {
                PushUtil.logAppSession(context, durationMs, sessionId)
            }
            // Reset after each stop, so every session gets a new start time and id in onStart.
            sessionStartMs = 0L
            sessionId = ""
        }
    }
}
