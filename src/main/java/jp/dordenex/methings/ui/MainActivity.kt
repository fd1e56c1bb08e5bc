/*
 * Hosts a full-screen WebView that loads its UI from a loopback HTTP server and gives the page a
 * JavaScript bridge for requesting runtime permissions and opening system settings screens.
 * onCreate starts the foreground service and sets dark edge-to-edge system bars. It then builds
 * Compose content whose keep-screen-on flag follows two state flows exposed by the application. A
 * page file input goes through onShowFileChooser to openDocumentLauncher, and fileChooserCallback
 * holds the pending callback between the two. WebView calls bridge methods off the UI thread, so
 * each one posts its work with runOnUiThread, and onDestroy releases the WebView held in
 * webViewRef.
 */
package jp.dordenex.methings.ui

import android.Manifest
import android.graphics.Color
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.service.AgentForegroundService

class MainActivity : ComponentActivity() {

    /**
     * Set by the AndroidView factory so onDestroy can destroy the WebView; it is null before the
     * factory runs and after destruction.
     */
    private var webViewRef: WebView? = null
    /**
     * Holds the WebView's file-path callback from onShowFileChooser until openDocumentLauncher
     * returns; at most one is pending at a time.
     */
    internal var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Shared by onCreate and several bridge methods. The granted map is ignored: after any
     * request, whatever the outcome, termuxBootstrap status is refreshed.
     */
    private val requestRuntimePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        (application as? MethingsApp)?.termuxBootstrap?.refreshStatus()
    }

    /**
     * The field is cleared before delivery so a later chooser never sees a used callback; a
     * cancelled picker (null uri) still answers the page with null.
     */
    private val openDocumentLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val cb = fileChooserCallback
        fileChooserCallback = null
        if (uri != null) {
            cb?.onReceiveValue(arrayOf(uri))
        } else {
            cb?.onReceiveValue(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val statusBarColor = Color.parseColor("#16161A")
        val navBarColor = Color.parseColor("#111115")
        // The dark styles make the system bar icons light against the given bar colours, and the
        // content is laid out under the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(statusBarColor),
            navigationBarStyle = SystemBarStyle.dark(navBarColor),
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33; on earlier versions no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestRuntimePermissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }

        // Started before any UI is built, so the service runs even if the page never loads.
        AgentForegroundService.start(this)

        val app = application as MethingsApp
        setContent {
            // keepAwake is true while either flow reports running; for example, with the agent
            // stopped but the AR session running, the screen still stays on.
            val isRunning by app.agentRunner.isRunning.collectAsState()
            val arState by app.toolRegistry.arCoreSlam.liveState.collectAsState()
            val keepAwake = isRunning || arState.running
            val view = LocalView.current
            // Keyed on view and keepAwake, so a change disposes the old effect, which clears the
            // flag, and the new effect sets the current value; leaving the composition always ends
            // with the flag off.
            DisposableEffect(view, keepAwake) {
                view.keepScreenOn = keepAwake
                onDispose { view.keepScreenOn = false }
            }

            // Background comes before the inset paddings, so the dark colour fills behind the bars
            // and keyboard while the WebView is kept out of them.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(androidx.compose.ui.graphics.Color(0xFF0E0E10))
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding(),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once, when AndroidView first creates its view, so
                // configuration, bridge registration and the first load happen once per
                // composition.
                AndroidView(
                    factory = { ctx ->
                        WebView.setWebContentsDebuggingEnabled(true)
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(Color.parseColor("#0E0E10"))
                            // JavaScript and DOM storage are needed by the page and the bridge.
                            // File access is off, caching is disabled so each load fetches fresh
                            // from the server, and mixed content is blocked.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.allowFileAccess = false
                            settings.cacheMode = WebSettings.LOAD_NO_CACHE
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            webViewClient = object : WebViewClient() {
                                // Only failures on the local server's URLs trigger a retry: the
                                // root page is reloaded 350 ms later, and since each failed reload
                                // comes back here, it keeps retrying until a load succeeds.
                                override fun onReceivedError(
                                    view: WebView?,
                                    errorCode: Int,
                                    description: String?,
                                    failingUrl: String?
                                ) {
                                    Log.w("MethingsWebView", "onReceivedError $errorCode $description url=$failingUrl")
                                    if (failingUrl?.startsWith("http://127.0.0.1:33390") == true) {
                                        view?.postDelayed({ view.loadUrl("http://127.0.0.1:33390/") }, 350)
                                    }
                                }
                            }
                            webChromeClient = object : WebChromeClient() {
                                // Forwards page console output to logcat with its level and line
                                // number, then returns the default result.
                                override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                                    if (msg != null) {
                                        val level = msg.messageLevel()
                                        Log.i("MethingsWebView", "JS[$level]: ${msg.message()} (${msg.lineNumber()})")
                                    }
                                    return super.onConsoleMessage(msg)
                                }
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    fileChooserCallback?.onReceiveValue(null)
                                    fileChooserCallback = filePathCallback
                                    openDocumentLauncher.launch(arrayOf("*/*"))
                                    return true
                                }
                            }
                            addJavascriptInterface(MethingsJsBridge(app), "MethingsBridge")
                            webViewRef = this
                            // The first load is posted 200 ms after creation rather than made
                            // inside the factory.
                            postDelayed({ loadUrl("http://127.0.0.1:33390/") }, 200)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh Termux bootstrap status when returning to the app.
        (application as? MethingsApp)?.termuxBootstrap?.let { tb ->
            tb.refreshStatus()
            // Runs on every return to the foreground, after the status refresh.
            tb.syncRealCliStates(false)
        }
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy, and the reference is dropped so the destroyed WebView
        // is not reached again.
        webViewRef?.destroy()
        webViewRef = null
        super.onDestroy()
    }

    /**
     * An inner class, so its methods can call activity members such as startActivity and the
     * launchers; the page reaches it as the global MethingsBridge.
     */
    inner class MethingsJsBridge(private val app: MethingsApp) {

        @JavascriptInterface
        fun openAccessibilitySettings() {
            runOnUiThread {
                // runCatching swallows the failure when no activity handles the intent, and the
                // page is not told.
                runCatching {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }
            }
        }

        @JavascriptInterface
        fun openNotificationListenerSettings() {
            runOnUiThread {
                runCatching {
                    // The action is given as a literal string rather than a Settings constant.
                    startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                }
            }
        }

        @JavascriptInterface
        fun requestCameraPermission() {
            runOnUiThread {
                // Results come back through the shared callback, which only refreshes status;
                // nothing is returned to the page.
                requestRuntimePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
        }

        @JavascriptInterface
        fun requestLocationPermission() {
            runOnUiThread {
                requestRuntimePermissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )
            }
        }

        @JavascriptInterface
        fun requestIgnoreBatteryOptimizations() {
            runOnUiThread {
                // First try the direct "allow in background" dialog.
                val req = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                // If the per-app dialog cannot be started, the general battery optimization list
                // is opened instead; a failure there is ignored too.
                val r = runCatching { startActivity(req) }
                if (r.isFailure) {
                    // Fallback to the generic battery settings list.
                    runCatching {
                        startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }
            }
        }

        @JavascriptInterface
        fun requestPostNotificationsPermission() {
            runOnUiThread {
                // On devices below API 33 the call does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestRuntimePermissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                }
            }
        }

        @JavascriptInterface
        fun openOverlaySettings() {
            runOnUiThread {
                // The package URI points the screen at this app's own entry.
                val i = Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                runCatching { startActivity(i) }
            }
        }

        @JavascriptInterface
        fun openAutoBlockerSettings() {
            runOnUiThread {
                // Best-effort: try to open Samsung auto-blocker settings.
                val r = runCatching {
                    // A vendor-specific settings action is tried first; if no activity resolves
                    // it, the generic security settings open instead.
                    startActivity(Intent("com.samsung.android.rampart.action.MAIN_SETTING_ACTIVITY"))
                }
                if (r.isFailure) {
                    runCatching { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                }
            }
        }

        @JavascriptInterface
        fun requestRunCommandPermission() {
            runOnUiThread {
                // A custom permission string is requested the same way as platform permissions,
                // and the shared callback refreshes status afterwards.
                requestRuntimePermissions.launch(arrayOf("com.termux.permission.RUN_COMMAND"))
            }
        }

        @JavascriptInterface
        fun openInstallPermission() {
            runOnUiThread {
                // The intent comes from appUpdater; any failure to start it is ignored.
                runCatching { startActivity(app.appUpdater.createInstallPermissionIntent()) }
            }
        }

        @JavascriptInterface
        fun openUrl(url: String) {
            runOnUiThread {
                // Whatever string the page passes is parsed and sent to ACTION_VIEW, and a URL no
                // activity can handle is dropped silently.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }

        @JavascriptInterface
        fun copyAndOpenTermux(cmd: String) {
            // The command always goes to the clipboard and a long toast is shown. The com.termux
            // launch follows only when a launch intent exists, and NEW_TASK is added to it; if the
            // package is missing, only the copy and toast happen.
            runOnUiThread {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("termux_cmd", cmd))
                Toast.makeText(
                    this@MainActivity,
                    "コマンドをコピーしました。Termux に貼り付けて実行してください。",
                    Toast.LENGTH_LONG
                ).show()
                val intent = packageManager.getLaunchIntentForPackage("com.termux")
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { startActivity(intent) }
                }
            }
        }

    }
}
