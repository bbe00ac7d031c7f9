/*
 * Runs the app as a single full-screen WebView with native support around it. After a splash
 * delay, or right away after recreation, initMainUi builds the views, sets up the WebView and
 * loads the restored, main or intent-supplied URL. Network callbacks, load errors and lifecycle
 * hooks all route through showNoInternetScreen and recoverWebView to switch between the page and
 * an offline screen. Camera and location requests from the page, and startup permission requests,
 * pass through one queue so that only one system dialog is open at a time. A page script plus the
 * `Android` bridge mark recent download clicks, and a download proceeds only inside that window
 * and after a confirmation dialog.
 */
package com.wellelor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Many members are nullable or lazily filled because the main layout exists only after initMainUi
 * runs. Callbacks that arrive before then check for null views and return early.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Stays null while the splash layout is shown. Most handlers test it before touching the page.
     */
    private var webView: WebView? = null
    private var noInternetLayout: LinearLayout? = null
    private var btnRetry: Button? = null

    /**
     * This container, the custom view and its callback are set together in onShowCustomView and
     * cleared together in exitFullscreen. A non-null customView means fullscreen video is active.
     */
    private var fullscreenContainer: FrameLayout? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Holds the decor view's systemUiVisibility from just before fullscreen, so exitFullscreen can
     * put it back exactly.
     */
    private var originalSystemUiVisibility: Int = 0
    /**
     * Survives recreation through the saved state. maybeRestoreVisualFullscreen compares it with
     * the reloaded page before re-entering fullscreen mode.
     */
    private var lastRequestedFullscreenUrl: String? = null

    /**
     * Holds the WebView's pending file-chooser callback. Each path that ends a chooser answers it
     * once, with URIs or null, and then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the FileProvider URI given to the camera as its output target. It is used only when
     * the chooser result carries no URI of its own.
     */
    private var cameraImageUri: Uri? = null

    private var bottomInsetSpacer: View? = null
    /**
     * The WebView does not exist yet in onCreate, so its saved state is held here until
     * restoreOrLoadInitialUrl applies it.
     */
    private var pendingWebViewState: Bundle? = null
    /**
     * Holds the URL that failed or was blocked while offline. recoverWebView loads it first once
     * the connection is back.
     */
    private var pendingNavigationUrl: String? = null
    /**
     * Guards against registering the callback twice, and against unregistering one that was never
     * registered.
     */
    private var networkCallbackRegistered = false
    /**
     * Saved in the instance state, so recreation goes straight to the main layout instead of
     * showing the splash again.
     */
    private var hasMainUiLoaded = false

    // Evita que una descarga se active sin un gesto reciente del usuario.
    private var pendingDownloadUrl: String? = null
    /**
     * Holds an elapsedRealtime timestamp of the last click that looked like a download, where 0
     * means none. consumeAuthorizedDownloadGesture reads it and resets it in one step.
     */
    private var lastAuthorizedDownloadGestureAtMs: Long = 0L

    /**
     * Carries the splash delay and the debounced network check, both of which must touch views on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * A single Runnable instance is used so that removeCallbacks can cancel a pending check before
     * a new one is posted.
     */
    private val networkStateRunnable = Runnable {
        handleNetworkStateUpdate()
    }

    /**
     * Every connectivity event is reduced to a rescheduled check. Posting through mainHandler
     * moves the actual view changes onto the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleNetworkStateCheck()
        }

        override fun onLost(network: Network) {
            scheduleNetworkStateCheck()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            scheduleNetworkStateCheck()
        }
    }


    /**
     * Holds the camera request waiting for the native permission dialog. Its identity is compared
     * later so that a stale completion is ignored.
     */
    private var pendingCameraRequest: PermissionRequest? = null
    private var pendingLocationCallback: GeolocationPermissions.Callback? = null
    private var pendingLocationOrigin: String? = null
    /**
     * Holds the job whose system dialog is open. While it is non-null, launchNextNativePermission
     * launches nothing else.
     */
    private var activeNativePermission: NativePermissionJob? = null
    private val nativePermissionQueue = ArrayDeque<NativePermissionJob>()

    /**
     * The completion runs whether or not the permission was granted. Callers check
     * hasNativePermission themselves inside it.
     */
    private data class NativePermissionJob(
        val permissions: Array<String>,
        val completed: () -> Unit
    )

    /**
     * Registered when the activity is constructed, as registerForActivityResult requires. The
     * result map is ignored: the active job is cleared first so the next launch is not blocked,
     * then its completion runs, then the queue moves on.
     */
    private val nativePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        val completed = activeNativePermission
        activeNativePermission = null
        completed?.completed?.invoke()
        launchNextNativePermission()
    }

    /**
     * Collects URIs from the single data URI and from clipData when several files are picked. If
     * neither gives one, it falls back to the camera output. distinct() removes a URI that appears
     * both as data and in clipData.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val webViewCallback = filePathCallback ?: return@registerForActivityResult

            // A cancelled chooser or camera is answered with null, which ends the page's pending
            // file request. The camera URI is also dropped here.
            if (result.resultCode != Activity.RESULT_OK) {
                webViewCallback.onReceiveValue(null)
                filePathCallback = null
                cameraImageUri = null
                return@registerForActivityResult
            }

            val dataIntent = result.data
            val resultUris = mutableListOf<Uri>()

            dataIntent?.data?.let { uri ->
                resultUris.add(uri)
            }

            val clipData = dataIntent?.clipData
            if (clipData != null) {
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index)?.uri?.let { uri ->
                        resultUris.add(uri)
                    }
                }
            }

            // A capture written to EXTRA_OUTPUT usually returns no data URI, so the prepared file
            // URI stands in. For example, a photo taken with the camera gives an empty list here
            // and then the single cameraImageUri.
            if (resultUris.isEmpty() && cameraImageUri != null) {
                resultUris.add(cameraImageUri!!)
            }

            if (resultUris.isNotEmpty()) {
                webViewCallback.onReceiveValue(resultUris.distinct().toTypedArray())
            } else {
                webViewCallback.onReceiveValue(null)
            }

            filePathCallback = null
            cameraImageUri = null
        }

    /**
     * Window and bar setup comes first so that the splash is already edge to edge. The saved state
     * is read before either layout is chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        configureSystemBars()

        pendingWebViewState = savedInstanceState?.getBundle(KEY_WEBVIEW_STATE)
        hasMainUiLoaded = savedInstanceState?.getBoolean(KEY_MAIN_UI_LOADED, false) ?: false
        lastRequestedFullscreenUrl = savedInstanceState?.getString(KEY_LAST_FULLSCREEN_URL)

        // Both permission requests go through the native queue, so notifications are asked about
        // first and the camera after it.
        createNotificationChannel()
        requestNotificationPermissionIfNeeded()
        loadCurrentFcmToken()
        requestCameraPermissionIfNeeded()

        // A recreated activity skips the splash delay and rebuilds the main UI at once.
        if (hasMainUiLoaded) {
            initMainUi(skipSplash = true)
        } else {
            setContentView(R.layout.splash_screen)
            // The delayed call is not cancelled in onDestroy, so it checks the activity state
            // before building the main UI.
            mainHandler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                initMainUi(skipSplash = false)
            }, AppConfig.SPLASH_DURATION_MS)
        }
    }

    /**
     * Wraps ContextCompat.checkSelfPermission as a plain boolean.
     */
    private fun hasNativePermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests are queued instead of launched directly, so two callers never open overlapping
     * system dialogs. When the activity is finishing the job is dropped and its completion never
     * runs.
     */
    private fun requestNativePermissions(permissions: Array<String>, completed: () -> Unit) {
        if (isFinishing || isDestroyed) return

        nativePermissionQueue.addLast(NativePermissionJob(permissions, completed))
        launchNextNativePermission()
    }

    /**
     * Drains the queue until it launches one dialog. Jobs whose permissions are all held complete
     * at once without a dialog, and fine location counts as held when coarse is granted. For
     * example, a [COARSE, FINE] job with only COARSE granted completes immediately.
     */
    private fun launchNextNativePermission() {
        if (activeNativePermission != null || isFinishing || isDestroyed) return

        while (nativePermissionQueue.isNotEmpty()) {
            val job = nativePermissionQueue.removeFirst()
            val alreadyGranted = job.permissions.all { permission ->
                hasNativePermission(permission) ||
                    (
                        permission == Manifest.permission.ACCESS_FINE_LOCATION &&
                            hasNativePermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        )
            }

            if (alreadyGranted) {
                job.completed()
                continue
            }

            activeNativePermission = job
            try {
                nativePermissionLauncher.launch(job.permissions)
                return
            } catch (error: IllegalStateException) {
                activeNativePermission = null
                Log.w("WEB_PERMISSIONS", "No se pudo solicitar el permiso.", error)
                job.completed()
            }
        }
    }

    private fun isTrustedSensorOrigin(origin: String): Boolean {
        val requestedUri = Uri.parse(origin)
        val currentUrl = webView?.url.orEmpty()
        val currentUri = Uri.parse(currentUrl)
        val allowedPorts = listOf(-1, 443)

        return requestedUri.scheme == "https" &&
            currentUri.scheme == "https" &&
            requestedUri.host?.lowercase(Locale.ROOT) in AppConfig.TRUSTED_APP_HOSTS &&
            requestedUri.host.equals(currentUri.host, ignoreCase = true) &&
            requestedUri.port in allowedPorts &&
            currentUri.port in allowedPorts
    }

    /**
     * Denies the outstanding camera request and the location callback. Their queued completions
     * then see the cleared fields and return without acting.
     */
    private fun cancelPendingWebPermissions() {
        pendingCameraRequest?.let { request ->
            pendingCameraRequest = null
            request.deny()
        }

        val callback = pendingLocationCallback
        val origin = pendingLocationOrigin
        pendingLocationCallback = null
        pendingLocationOrigin = null
        if (callback != null && origin != null) {
            // The callback must be given the origin it was prompted for. Passing retain=false
            // means nothing is remembered for later prompts.
            callback.invoke(origin, false, false)
        }
    }

    /**
     * Fetches the token asynchronously. On success it stores the trimmed token and tells the page
     * it can set up push. Failures and blank tokens are only logged in debug builds.
     */
    private fun loadCurrentFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                if (BuildConfig.DEBUG) {
                    Log.w(
                        "FCM_TOKEN",
                        "No fue posible obtener el token FCM.",
                        task.exception
                    )
                }
                return@addOnCompleteListener
            }

            val token = task.result.orEmpty().trim()
            if (token.isBlank()) return@addOnCompleteListener

            PushTokenStore.saveToken(this, token)

            if (BuildConfig.DEBUG) {
                // Only the token length is logged, never its value.
                Log.d("FCM_TOKEN", "Token FCM disponible (${token.length} caracteres).")
            }

            notifyWebPushReady()
        }
    }

    /**
     * Sets white bars with dark icons. This is re-applied after layout swaps, after leaving
     * fullscreen, on resume and on configuration changes.
     */
    private fun configureSystemBars() {
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE
        window.decorView.setBackgroundColor(Color.WHITE)

        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    /**
     * The views are looked up before setup, and the WebView clients are installed before the first
     * load. handleIntentUrl runs after restoreOrLoadInitialUrl, so a URL passed in the intent
     * replaces the restored page.
     */
    private fun initMainUi(skipSplash: Boolean) {
        setContentView(R.layout.activity_main)
        configureSystemBars()
        hasMainUiLoaded = true

        webView = findViewById(R.id.webview)
        noInternetLayout = findViewById(R.id.noInternetLayout)
        btnRetry = findViewById(R.id.btnRetry)
        bottomInsetSpacer = findViewById(R.id.bottomInsetSpacer)

        disableBottomInsetSpacer()
        applySafeSystemInsets()
        setupBackNavigation()
        setupWebView()
        ensureFullscreenContainer()
        registerNetworkCallback()

        btnRetry?.setOnClickListener {
            checkConnectionAndLoad(forceReload = true)
        }

        restoreOrLoadInitialUrl()
        handleIntentUrl(intent)

        // Fullscreen is restored only on the recreation path, where lastRequestedFullscreenUrl may
        // have been saved.
        if (skipSplash) {
            maybeRestoreVisualFullscreen()
        }
    }

    /**
     * Collapses the spacer to zero height, because the root padding from applySafeSystemInsets
     * already leaves room for the navigation bar.
     */
    private fun disableBottomInsetSpacer() {
        bottomInsetSpacer?.layoutParams = bottomInsetSpacer!!.layoutParams.apply {
            height = 0
        }
        bottomInsetSpacer?.visibility = View.INVISIBLE
    }

    /**
     * Pads the content root by the system bar and cutout insets, added to the padding it had at
     * setup. The starting padding is captured once, so new insets replace the old ones instead of
     * stacking. For example, with initial top 0 and a 63px status bar, the top padding becomes 63.
     */
    private fun applySafeSystemInsets() {
        val rootContent = findViewById<View>(android.R.id.content)
        rootContent.setBackgroundColor(Color.WHITE)

        val initialLeft = rootContent.paddingLeft
        val initialTop = rootContent.paddingTop
        val initialRight = rootContent.paddingRight
        val initialBottom = rootContent.paddingBottom
        val systemTypes = WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout()

        ViewCompat.setOnApplyWindowInsetsListener(rootContent) { view, insets ->
            val safeInsets = insets.getInsets(systemTypes)

            view.setPadding(
                initialLeft + safeInsets.left,
                initialTop + safeInsets.top,
                initialRight + safeInsets.right,
                initialBottom + safeInsets.bottom
            )

            // Returns the insets with these types set to zero, so child views do not pad for the
            // same bars a second time.
            WindowInsetsCompat.Builder(insets)
                .setInsets(systemTypes, Insets.NONE)
                .build()
        }

        // Requests a first inset pass right away, instead of waiting for the next layout change.
        ViewCompat.requestApplyInsets(rootContent)
    }

    /**
     * If registration fails, the flag stays false. Offline detection then relies on load errors
     * and lifecycle checks.
     */
    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return

        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        }.onFailure { error ->
            if (BuildConfig.DEBUG) {
                Log.w(
                    "NETWORK_STATE",
                    "No fue posible registrar el callback de conectividad.",
                    error
                )
            }
        }
    }

    private fun unregisterNetworkCallback() {
        // Removes any pending check first, so none runs after the callback is gone.
        mainHandler.removeCallbacks(networkStateRunnable)

        if (networkCallbackRegistered) {
            runCatching {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }.onFailure { error ->
                if (BuildConfig.DEBUG) {
                    Log.w(
                        "NETWORK_STATE",
                        "No fue posible retirar el callback de conectividad.",
                        error
                    )
                }
            }

            networkCallbackRegistered = false
        }
    }

    /**
     * Collapses bursts of callbacks into one check, run NETWORK_STATE_DEBOUNCE_MS after the last
     * event. For example, onLost and then onAvailable 100 ms apart produce a single check at about
     * 550 ms.
     */
    private fun scheduleNetworkStateCheck() {
        mainHandler.removeCallbacks(networkStateRunnable)
        mainHandler.postDelayed(networkStateRunnable, NETWORK_STATE_DEBOUNCE_MS)
    }

    /**
     * Does nothing before the main UI exists. When online, it only acts if the offline screen is
     * showing. When offline, it hides the page and remembers its URL.
     */
    private fun handleNetworkStateUpdate() {
        if (!hasMainUiLoaded || webView == null || noInternetLayout == null) return

        if (isNetworkAvailable()) {
            if (noInternetLayout?.visibility == View.VISIBLE) {
                recoverWebView(forceReload = false)
            }
        } else {
            showNoInternetScreen(webView?.url)
        }
    }

    /**
     * Keeps a non-blank URL other than about:blank as the navigation to resume. A null argument
     * leaves any earlier pending URL in place.
     */
    private fun showNoInternetScreen(failedUrl: String? = null) {
        failedUrl?.trim()
            ?.takeIf { it.isNotBlank() && it != "about:blank" }
            ?.let { pendingNavigationUrl = it }

        // The view changes are posted to the UI thread, and the view check is repeated there.
        runOnUiThread {
            if (webView == null || noInternetLayout == null) return@runOnUiThread

            webView?.stopLoading()
            webView?.visibility = View.GONE
            noInternetLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Falls back to the offline screen if still offline. Otherwise it shows the page and picks
     * what to load: the pending URL first, then the main URL if nothing is loaded, and finally a
     * reload when forced or when leaving the offline screen.
     */
    private fun recoverWebView(forceReload: Boolean) {
        if (webView == null || noInternetLayout == null) return

        if (!isNetworkAvailable()) {
            showNoInternetScreen(pendingNavigationUrl ?: webView?.url)
            return
        }

        // Read before the layout is hidden, because it decides whether a reload is needed.
        val leavingOfflineScreen = noInternetLayout?.visibility == View.VISIBLE
        val targetUrl = pendingNavigationUrl
        pendingNavigationUrl = null
        noInternetLayout?.visibility = View.GONE
        webView?.visibility = View.VISIBLE

        when {
            !targetUrl.isNullOrBlank() -> webView?.loadUrl(targetUrl)
            webView?.url.isNullOrBlank() -> webView?.loadUrl(AppConfig.MAIN_URL)
            forceReload || leavingOfflineScreen -> webView?.reload()
        }
    }

    /**
     * Back first closes fullscreen video, then moves back in WebView history. It finishes the
     * activity when there is no history or when the page is a home or login URL.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (customView != null) {
                        exitFullscreen()
                        return
                    }

                    if (webView != null && webView?.visibility == View.VISIBLE) {
                        val currentUrl = webView?.url.orEmpty()

                        if (webView?.canGoBack() == true && !isHomeOrLoginUrl(currentUrl)) {
                            webView?.goBack()
                            return
                        }
                    }

                    finish()
                }
            }
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript, DOM storage and geolocation are required by the pages and by the injected
        // tracker. Zoom is turned off, and media may start without a tap.
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            databaseEnabled = true
            loadsImagesAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Compatibility mode lets the WebView decide which mixed http content an https page
            // may load.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are set for this WebView alone and must be passed the instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView?.webChromeClient = object : WebChromeClient() {

            // Only video capture from an origin accepted by isTrustedSensorOrigin goes on to the
            // native camera check. Anything else is denied at once. Only video capture is granted,
            // even if the request also named other resources.
            override fun onPermissionRequest(request: PermissionRequest) {
                val origin = request.origin.toString()
                if (!isTrustedSensorOrigin(origin)) {
                    request.deny()
                    return
                }

                if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    request.deny()
                    return
                }

                // Only one camera request is kept. A newer request denies the older one, and the
                // older completion then fails its identity check.
                pendingCameraRequest?.deny()
                pendingCameraRequest = request
                requestNativePermissions(arrayOf(Manifest.permission.CAMERA)) {
                    if (pendingCameraRequest != request) return@requestNativePermissions

                    pendingCameraRequest = null
                    // The origin is checked again after the dialog, because the page may have
                    // navigated while it was open.
                    if (hasNativePermission(Manifest.permission.CAMERA) &&
                        isTrustedSensorOrigin(request.origin.toString())
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        request.deny()
                        Toast.makeText(
                            this@MainActivity,
                            "Permite el acceso a la cámara para escanear el QR.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Clears the pending request, so the queued completion neither grants nor denies it.
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                if (pendingCameraRequest == request) {
                    pendingCameraRequest = null
                }
            }

            // Follows the same pattern as the camera: reject other origins, replace and deny any
            // previous prompt, then queue the native location request.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                if (!isTrustedSensorOrigin(origin)) {
                    callback.invoke(origin, false, false)
                    return
                }

                pendingLocationCallback?.let { previousCallback ->
                    val previousOrigin = pendingLocationOrigin
                    if (previousOrigin != null) {
                        previousCallback.invoke(previousOrigin, false, false)
                    }
                }
                pendingLocationOrigin = origin
                pendingLocationCallback = callback

                requestNativePermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    if (pendingLocationCallback != callback) return@requestNativePermissions

                    pendingLocationCallback = null
                    pendingLocationOrigin = null
                    // Either coarse or fine location is enough to allow the request.
                    val allowed = isTrustedSensorOrigin(origin) &&
                        (
                            hasNativePermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                                hasNativePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            )

                    callback.invoke(origin, allowed, false)

                    if (!allowed) {
                        Toast.makeText(
                            this@MainActivity,
                            "Permite la ubicación de la app para obtener las coordenadas.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // The WebView has withdrawn the prompt, so the stored callback is dropped without
            // being invoked.
            override fun onGeolocationPermissionsHidePrompt() {
                pendingLocationCallback = null
                pendingLocationOrigin = null
            }

            // Any previous callback is answered with null before the new one is stored. Returning
            // true tells the WebView the app owns this callback. On failure it returns false after
            // answering null itself.
            override fun onShowFileChooser(
                webView: WebView?,
                uploadCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = uploadCallback

                return try {
                    val acceptedTypes = getAcceptedMimeTypes(fileChooserParams)
                    val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                    val acceptsImages = acceptsImages(acceptedTypes)

                    val openDocumentsIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = if (acceptedTypes.isEmpty()) "*/*" else normalizeMainMimeType(acceptedTypes)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                        if (acceptedTypes.isNotEmpty()) {
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes)
                        }
                    }

                    val initialIntents = mutableListOf<Intent>()

                    // A camera capture is offered next to the picker only when images are
                    // acceptable and the device has a camera.
                    if (acceptsImages && hasCameraAvailable()) {
                        val imageUri = createImageFileUri()

                        if (imageUri != null) {
                            // Stored before the chooser opens, so the result handler can fall back
                            // to this file.
                            cameraImageUri = imageUri
                            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                                // The grant flags let the camera app write into the FileProvider
                                // URI.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            }

                            if (captureIntent.resolveActivity(packageManager) != null) {
                                initialIntents.add(captureIntent)
                            }
                        }
                    }

                    // EXTRA_INITIAL_INTENTS places the camera entry beside the document picker in
                    // the same chooser.
                    val chooserIntent = Intent.createChooser(
                        openDocumentsIntent,
                        "Selecciona un archivo"
                    )

                    if (initialIntents.isNotEmpty()) {
                        chooserIntent.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            initialIntents.toTypedArray()
                        )
                    }

                    fileChooserLauncher.launch(chooserIntent)
                    true
                } catch (exception: Exception) {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                    cameraImageUri = null

                    Toast.makeText(
                        this@MainActivity,
                        "No se pudo abrir el selector de archivos.",
                        Toast.LENGTH_SHORT
                    ).show()
                    false
                }
            }

            // A null view, a second view while one is showing, or a missing container is rejected
            // by calling onCustomViewHidden, so the WebView does not wait for fullscreen.
            override fun onShowCustomView(
                view: View?,
                callback: CustomViewCallback?
            ) {
                if (view == null) {
                    callback?.onCustomViewHidden()
                    return
                }

                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                val container = fullscreenContainer ?: run {
                    callback?.onCustomViewHidden()
                    return
                }

                customView = view
                customViewCallback = callback
                // Saved before enterFullscreenUi overwrites the flags.
                originalSystemUiVisibility = window.decorView.systemUiVisibility

                webView?.visibility = View.GONE
                container.visibility = View.VISIBLE
                container.removeAllViews()
                container.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )

                // Remembered so that a recreated activity can re-enter fullscreen mode on the same
                // page.
                lastRequestedFullscreenUrl = webView?.url
                enterFullscreenUi()
            }

            override fun onHideCustomView() {
                exitFullscreen()
            }
        }

        // The page sees this object as window.Android. The injected tracker and page scripts call
        // its annotated methods.
        webView?.addJavascriptInterface(AndroidBridge(this), "Android")

        webView?.webViewClient = object : WebViewClient() {

            // Pending camera and location prompts belong to the page being left, so they are
            // denied as soon as a new load starts.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                cancelPendingWebPermissions()
                super.onPageStarted(view, url, favicon)
            }

            // A main-frame navigation made by a user gesture that looks like a download sets the
            // gesture mark. A download listener firing shortly after is then accepted. Routing
            // itself is decided by handleUrl.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url ?: return false

                if (request.isForMainFrame && request.hasGesture()) {
                    val requestedUrl = uri.toString()

                    if (isLikelyDownloadRequest(requestedUrl)) {
                        markDownloadGestureFromWeb()
                    }
                }

                return handleUrl(uri, request.isForMainFrame)
            }

            // This overload has no frame information, so every URL is treated as main frame.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                val uri = url?.let(Uri::parse) ?: return false
                return handleUrl(uri, isMainFrame = true)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                // Sub-resource failures are ignored. Only the top-level page can switch to the
                // offline screen.
                if (request?.isForMainFrame != true) return

                val errorCode = error?.errorCode
                val networkError = errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_TIMEOUT ||
                    errorCode == WebViewClient.ERROR_IO ||
                    errorCode == WebViewClient.ERROR_UNKNOWN

                // The offline screen appears when the device is offline, or when the error code is
                // one of these connection-type failures, even if the device reports being online.
                if (!isNetworkAvailable() || networkError) {
                    showNoInternetScreen(request.url?.toString())
                }
            }

            // If a page finishes while online and the offline screen is up, the page is shown
            // again and the pending URL is dropped.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (isNetworkAvailable() && noInternetLayout?.visibility == View.VISIBLE) {
                    pendingNavigationUrl = null
                    noInternetLayout?.visibility = View.GONE
                    webView?.visibility = View.VISIBLE
                }

                // The tracker is injected on every finished page, since each new document loses
                // the previous listeners. Its window flag keeps it from installing twice in one
                // document.
                injectDownloadGestureTracker()
                persistWebViewCookies()
                notifyWebPushReady()
            }
        }

        // Every download the WebView hands over goes through the gesture check and the
        // confirmation dialog.
        webView?.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            requestDownloadConfirmation(
                url = url,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType
            )
        }
    }

    /**
     * Writes in-memory cookies to storage, so sessions survive the process ending. Failures are
     * logged only in debug builds.
     */
    private fun persistWebViewCookies() {
        runCatching {
            CookieManager.getInstance().flush()
        }.onFailure { error ->
            if (BuildConfig.DEBUG) {
                Log.w(
                    "",
                    "No fue posible persistir las cookies de WebView.",
                    error
                )
            }
        }
    }

    /**
     * Adds a black, hidden, match-parent layer to the decor view once. Because it sits above the
     * content, a custom view shown in it covers the whole window.
     */
    private fun ensureFullscreenContainer() {
        val rootDecorView = window.decorView as ViewGroup

        if (fullscreenContainer == null) {
            fullscreenContainer = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                setBackgroundColor(Color.BLACK)
                visibility = View.GONE
            }

            rootDecorView.addView(fullscreenContainer)
        }
    }

    /**
     * Keeps the screen on, hides the status and navigation bars in sticky immersive mode, and lets
     * the sensor choose the orientation.
     */
    private fun enterFullscreenUi() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    /**
     * Reverses onShowCustomView: it removes the view, hides the container, tells the WebView the
     * view is gone and shows the page again. Any exception from the callback is ignored, so the
     * window state is still restored.
     */
    private fun exitFullscreen() {
        val container = fullscreenContainer
        val viewToRemove = customView

        if (viewToRemove != null && container != null) {
            container.removeView(viewToRemove)
        }

        customView = null
        container?.visibility = View.GONE

        try {
            customViewCallback?.onCustomViewHidden()
        } catch (_: Exception) {
        }

        customViewCallback = null

        webView?.visibility = View.VISIBLE

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Restores the flags captured at entry. The orientation is then unlocked, and the bars and
        // insets are set up again, so the content padding is recalculated.
        window.decorView.systemUiVisibility = originalSystemUiVisibility

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        configureSystemBars()
        ViewCompat.requestApplyInsets(findViewById<View>(android.R.id.content))
    }

    /**
     * Re-applies only the fullscreen window flags, not the custom view. The delay gives the
     * restored page time to report its URL before the comparison.
     */
    private fun maybeRestoreVisualFullscreen() {
        if (lastRequestedFullscreenUrl.isNullOrBlank()) return

        webView?.postDelayed(
            {
                val currentUrl = webView?.url

                if (!currentUrl.isNullOrBlank() &&
                    sameBaseUrl(currentUrl, lastRequestedFullscreenUrl!!)
                ) {
                    enterFullscreenUi()
                }
            },
            FULLSCREEN_RESTORE_DELAY_MS
        )
    }

    private fun sameBaseUrl(first: String, second: String): Boolean {
        val firstBase = first.substringBefore("#").substringBefore("?").trimEnd(*charArrayOf())
        val secondBase = second.substringBefore("#").substringBefore("?").trimEnd(*charArrayOf())
        return firstBase == secondBase
    }

    /**
     * When offline, it shows the offline screen with MAIN_URL pending, and the saved state is not
     * applied. When online, it restores the saved history, then loads MAIN_URL if the restore gave
     * no URL or threw.
     */
    private fun restoreOrLoadInitialUrl() {
        if (!isNetworkAvailable()) {
            showNoInternetScreen(AppConfig.MAIN_URL)
            return
        }

        noInternetLayout?.visibility = View.GONE
        webView?.visibility = View.VISIBLE

        val restored = pendingWebViewState?.let { state ->
            try {
                webView?.restoreState(state)

                if (webView?.url.isNullOrBlank()) {
                    webView?.loadUrl(AppConfig.MAIN_URL)
                }

                true
            } catch (_: Exception) {
                false
            }
        } ?: false

        if (!restored && webView?.url.isNullOrBlank()) {
            webView?.loadUrl(AppConfig.MAIN_URL)
        }
    }

    private fun getAcceptedMimeTypes(
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Array<String> {
        return fileChooserParams
            ?.acceptTypes
            ?.filter { it.isNotBlank() }
            ?.flatMap { value ->
                value.split(",").map { it.trim() }
            }
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?.toTypedArray()
            ?: emptyArray()
    }

    private fun normalizeMainMimeType(mimeTypes: Array<String>): String {
        if (mimeTypes.isEmpty()) return "*/*"

        val firstType = mimeTypes.firstOrNull()?.trim().orEmpty()

        return if (firstType.isBlank() || firstType.startsWith(".") || !firstType.contains("/")) {
            "*/*"
        } else {
            firstType
        }
    }

    /**
     * An empty list means the page set no restriction, which counts as accepting images, so the
     * camera option is offered.
     */
    private fun acceptsImages(mimeTypes: Array<String>): Boolean {
        if (mimeTypes.isEmpty()) return true

        return mimeTypes.any { type ->
            val normalized = type.lowercase(Locale.getDefault()).trim()

            normalized == "image/*" ||
                normalized.startsWith("image/") ||
                normalized == "*/*" ||
                normalized.startsWith(".jpg") ||
                normalized.startsWith(".jpeg") ||
                normalized.startsWith(".png") ||
                normalized.startsWith("")
        }
    }

    /**
     * FEATURE_CAMERA_ANY is true for a front or a back camera.
     */
    private fun hasCameraAvailable(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Creates an empty .jpg in the app's own Pictures directory and exposes it through the
     * FileProvider authority built from the package name. Any failure returns null, and the
     * chooser then offers no camera entry.
     */
    private fun createImageFileUri(): Uri? {
        return try {
            val timeStamp = SimpleDateFormat("", Locale.getDefault())
                .format(Date())

            val imageFile = File.createTempFile(
                "IMG_${timeStamp}_",
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )

            FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                imageFile
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Used by the retry button. forceReload=true makes recoverWebView reload even a page that is
     * already loaded.
     */
    private fun checkConnectionAndLoad(forceReload: Boolean) {
        if (isNetworkAvailable()) {
            recoverWebView(forceReload)
        } else {
            showNoInternetScreen(pendingNavigationUrl ?: webView?.url)
        }
    }

    /**
     * Requires both INTERNET and VALIDATED. A network that is connected but not validated, such as
     * one behind an unsigned-in portal, counts as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Returning false lets the WebView load the URL itself, and true means the app handled it.
     * Sub-frames always load in place. A main-frame http(s) URL stays in the WebView only for
     * internal hosts, and an offline internal URL is blocked and becomes the pending URL.
     */
    private fun handleUrl(uri: Uri, isMainFrame: Boolean): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

        if (!isMainFrame) {
            return false
        }

        when (scheme) {
            "http", "https" -> {
                if (isInternalHost(host)) {
                    if (!isNetworkAvailable()) {
                        showNoInternetScreen(uri.toString())
                        return true
                    }

                    return false
                }

                // Video links are checked before the generic external handler, so they can be sent
                // to a dedicated app.
                if (shouldOpenInNativeVideoApp(uri)) {
                    openVideoExternally(uri)
                    return true
                }

                openExternal(Intent(Intent.ACTION_VIEW, uri))
                return true
            }

            "mailto", "tel", "whatsapp", "geo" -> {
                openExternal(Intent(Intent.ACTION_VIEW, uri))
                return true
            }

            "intent" -> {
                openIntentScheme(uri)
                return true
            }

            else -> {
                openExternal(Intent(Intent.ACTION_VIEW, uri))
                return true
            }
        }
    }


    /**
     * Works on the lowercased URL without its fragment. The route pattern needs a keyword set off
     * by separators or the end of the string. For example, ".../reportes/descargar?id=4" matches
     * on "/descargar?", but ".../downloads" does not, because an "s" follows the keyword.
     */
    private fun isLikelyDownloadRequest(url: String): Boolean {
        val normalized = url.lowercase(Locale.ROOT).substringBefore("#")

        val fileExtensionPattern = Regex("")

        val downloadRoutePattern = Regex(
            """(?:^|[/_?&=.-])(descargar|download|exportar|archivo|documento|file)(?:[/_?&=.-]|$)"""
        )

        return fileExtensionPattern.containsMatchIn(normalized) ||
            downloadRoutePattern.containsMatchIn(normalized)
    }

    /**
     * The path checks run on the whole lowercased URL, so "/watch?v=" or "/video/" anywhere in it
     * counts.
     */
    private fun shouldOpenInNativeVideoApp(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val fullUrl = uri.toString().lowercase(Locale.ROOT)

        return host.contains("youtube.com") ||
            host.contains("") ||
            host.contains("vimeo.com") ||
            fullUrl.contains("/watch?v=") ||
            fullUrl.contains("/video/")
    }

    /**
     * Sends the link to the package tied to its host. If that app is missing, startActivity throws
     * and the fallback opens the same URL with no package set. If that also fails, a toast is
     * shown.
     */
    private fun openVideoExternally(uri: Uri) {
        val originalUrl = uri.toString()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

        try {
            when {
                host.contains("youtube.com") || host.contains("") -> {
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        `package` = "com.google.android.youtube"
                    }

                    startActivity(intent)
                }

                host.contains("vimeo.com") -> {
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        `package` = "com.vimeo.android.videoapp"
                    }

                    startActivity(intent)
                }

                else -> {
                    openExternal(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        } catch (_: Exception) {
            try {
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(originalUrl))
                startActivity(fallbackIntent)
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo abrir el video.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A host matches when it equals an allowed host or ends with a dot followed by it. For
     * example, with "site.test" allowed, "app.site.test" matches and "othersite.test" does not.
     */
    private fun isInternalHost(host: String): Boolean {
        return AppConfig.INTERNAL_HOSTS.any { allowedHost ->
            host == allowedHost || host.endsWith(".$allowedHost")
        }
    }

    /**
     * A blank URL counts as home, so back finishes the activity. Otherwise the URL without its
     * fragment and query must equal one of AppConfig.HOME_URLS.
     */
    private fun isHomeOrLoginUrl(url: String): Boolean {
        if (url.isBlank()) return true

        val cleanUrl = url
            .substringBefore("#")
            .substringBefore("?")
            .trimEnd(*charArrayOf())

        return AppConfig.HOME_URLS.any { homeUrl ->
            homeUrl.trimEnd(*charArrayOf()) == cleanUrl
        }
    }

    /**
     * Parses an intent: URI and strips its component and selector. If it names a package that is
     * installed, that package's launcher activity is opened instead of the parsed intent.
     * Otherwise browser_fallback_url is opened in a viewer. A parse failure only shows a toast.
     */
    private fun openIntentScheme(uri: Uri) {
        try {
            val parsedIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }

            val packageName = parsedIntent.`package`

            if (packageName != null) {
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)

                if (launchIntent != null) {
                    startActivity(launchIntent)
                    return
                }
            }

            val fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url")

            if (!fallbackUrl.isNullOrBlank()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
            } else {
                Toast.makeText(this, "No se pudo abrir el enlace.", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(this, "Enlace no válido.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A missing handler and any other launch failure are told apart only by the toast text.
     */
    private fun openExternal(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "No hay una aplicación disponible para abrir este enlace.",
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir el enlace.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reached from the bridge on the UI thread. It prints the current page with a WebView print
     * adapter and default print attributes.
     */
    private fun printCurrentPage() {
        if (webView == null) {
            Toast.makeText(
                this,
                "La página aún no está lista para imprimir.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = ""
            val printAdapter = webView!!.createPrintDocumentAdapter(jobName)

            printManager.print(
                jobName,
                printAdapter,
                PrintAttributes.Builder().build()
            )
        } catch (_: Exception) {
            Toast.makeText(
                this,
                "No se pudo abrir la opción de impresión.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun injectDownloadGestureTracker() {
        val currentWebView = webView ?: return

        // The script installs capture-phase click and submit listeners once per document, so they
        // run before the page's own handlers. It builds a text signature from the control's
        // attributes, form and visible text, strips accents with NFD and lowercases it, then tests
        // it against file-extension and action-word patterns. For example, a button reading "Ver
        // Documento" becomes "ver documento", matches, and calls Android.markDownloadGesture.
        val script = """
            (function () {
                if (window.__nxDownloadGestureTrackerInstalled) {
                    return;
                }

                window.__nxDownloadGestureTrackerInstalled = true;

                var filePattern = /\.(pdf|doc|docx|xls|xlsx|csv|ppt|pptx|zip|rar|7z|txt|xml|json|jpg|jpeg|png|webp|gif|mp3|wav|mp4|mov|avi)(?:[?#]|$)/i;
                var actionPattern = /(descargar|download|exportar|ver\s+(documento|archivo)|abrir\s+(documento|archivo)|consultar\s+(documento|archivo)|visualizar\s+(documento|archivo)|obtener\s+(documento|archivo)|guardar\s+(documento|archivo)|generar\s+(pdf|excel|csv|zip|documento|archivo))/i;

                function normalizeText(value) {
                    var text = String(value || '');

                    if (typeof text.normalize === 'function') {
                        text = text
                            .normalize('NFD')
                            .replace(/[\u0300-\u036f]/g, '');
                    }

                    return text.toLowerCase();
                }

                function getControl(target) {
                    if (!target || !target.closest) {
                        return null;
                    }

                    return target.closest(
                        'a, button, input[type="button"], input[type="submit"], ' +
                        'input[type="image"], [role="button"]'
                    );
                }

                function getAttribute(control, name) {
                    return control && control.getAttribute
                        ? (control.getAttribute(name) || '')
                        : '';
                }

                function isDownloadControl(control) {
                    if (!control) {
                        return false;
                    }

                    if (
                        control.hasAttribute('download') ||
                        getAttribute(control, 'data-app-download') === 'true' ||
                        control.hasAttribute('data-download')
                    ) {
                        return true;
                    }

                    var form = control.form || control.closest('form');

                    var signature = [
                        getAttribute(control, 'href'),
                        getAttribute(control, 'formaction'),
                        getAttribute(control, 'onclick'),
                        getAttribute(control, 'data-url'),
                        getAttribute(control, 'data-href'),
                        getAttribute(control, 'data-file'),
                        getAttribute(control, 'data-document'),
                        getAttribute(control, 'data-documento'),
                        form ? getAttribute(form, 'action') : '',
                        form ? getAttribute(form, 'onsubmit') : '',
                        control.id || '',
                        typeof control.className === 'string' ? control.className : '',
                        getAttribute(control, 'name'),
                        getAttribute(control, 'value'),
                        getAttribute(control, 'aria-label'),
                        getAttribute(control, 'title'),
                        control.textContent || ''
                    ].join(' ');

                    signature = normalizeText(signature);

                    return filePattern.test(signature) ||
                        actionPattern.test(signature);
                }

                function authorizeFromTarget(target) {
                    var control = getControl(target);

                    if (!isDownloadControl(control)) {
                        return;
                    }

                    try {
                        if (
                            window.Android &&
                            typeof window.Android.markDownloadGesture === 'function'
                        ) {
                            window.Android.markDownloadGesture();
                        }
                    } catch (error) {
                        // No interrumpe la navegación web.
                    }
                }

                document.addEventListener('click', function (event) {
                    authorizeFromTarget(event.target);
                }, true);

                document.addEventListener('submit', function (event) {
                    if (event.submitter) {
                        authorizeFromTarget(event.submitter);
                        return;
                    }

                    var form = event.target;
                    var signature = [
                        form ? getAttribute(form, 'action') : '',
                        form ? getAttribute(form, 'onsubmit') : '',
                        form ? getAttribute(form, 'data-url') : '',
                        form ? getAttribute(form, 'data-file') : '',
                        form ? getAttribute(form, 'data-documento') : '',
                        form ? (form.id || '') : '',
                        form && typeof form.className === 'string'
                            ? form.className
                            : '',
                        form ? (form.textContent || '') : ''
                    ].join(' ');

                    signature = normalizeText(signature);

                    if (
                        form &&
                        (
                            getAttribute(form, 'data-app-download') === 'true' ||
                            form.hasAttribute('data-download') ||
                            filePattern.test(signature) ||
                            actionPattern.test(signature)
                        )
                    ) {
                        try {
                            window.Android.markDownloadGesture();
                        } catch (error) {
                            // No interrumpe el envío del formulario.
                        }
                    }
                }, true);
            })();
        """.trimIndent()

        // No result callback is needed, because the script only installs listeners.
        currentWebView.evaluateJavascript(script, null)
    }

    /**
     * Called on the UI thread from the bridge and from shouldOverrideUrlLoading, so the timestamp
     * is only written on that thread.
     */
    private fun markDownloadGestureFromWeb() {
        lastAuthorizedDownloadGestureAtMs = SystemClock.elapsedRealtime()
    }

    /**
     * Resets the mark before testing it, so one gesture authorizes at most one download. For
     * example, a mark at 100000 ms and a download at 112000 ms give an age of 12000, within 20000,
     * so it is allowed. A second download at 113000 ms finds 0 and is refused.
     */
    private fun consumeAuthorizedDownloadGesture(): Boolean {
        val markedAt = lastAuthorizedDownloadGestureAtMs
        lastAuthorizedDownloadGestureAtMs = 0L

        if (markedAt <= 0L) return false

        val age = SystemClock.elapsedRealtime() - markedAt
        return age in 0..DOWNLOAD_GESTURE_WINDOW_MS
    }

    /**
     * The steps run in order: a blank URL gets a toast, then the gesture is consumed, then the
     * network is checked, then a repeat of the dialog already open is dropped. The gesture is used
     * up even when a later step stops the download.
     */
    private fun requestDownloadConfirmation(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?
    ) {
        val normalizedUrl = url.trim()

        if (normalizedUrl.isBlank()) {
            Toast.makeText(
                this,
                "No se encontró una dirección válida para descargar.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Downloads with no recent marked gesture are dropped with no message to the user, only a
        // debug log.
        if (!consumeAuthorizedDownloadGesture()) {
            if (BuildConfig.DEBUG) {
                Log.d(
                    "",
                    "Descarga automática bloqueada: $normalizedUrl"
                )
            }
            return
        }

        if (!isNetworkAvailable()) {
            showNoInternetScreen(webView?.url)
            return
        }

        // A second request for the same URL while its dialog is open is ignored. A different URL
        // opens its own dialog.
        if (pendingDownloadUrl == normalizedUrl) return
        pendingDownloadUrl = normalizedUrl

        // Guesses the name from the URL, the Content-Disposition header and the MIME type, and
        // uses "archivo" when the guess is blank.
        val fileName = URLUtil.guessFileName(
            normalizedUrl,
            contentDisposition,
            mimeType
        ).ifBlank {
            "archivo"
        }

        // The activity state is checked again on the UI thread, and the pending mark is cleared if
        // no dialog can be shown.
        runOnUiThread {
            if (isFinishing || isDestroyed) {
                pendingDownloadUrl = null
                return@runOnUiThread
            }

            val dialog = AlertDialog.Builder(this)
                .setTitle("Descargar archivo")
                .setMessage("¿Deseas descargar el archivo \"$fileName\"?")
                .setNegativeButton("Cancelar") { _, _ ->
                    pendingDownloadUrl = null
                }
                .setPositiveButton("Descargar") { _, _ ->
                    pendingDownloadUrl = null

                    // The network is checked again at confirmation, because the dialog may have
                    // stayed open while the connection dropped.
                    if (isNetworkAvailable()) {
                        handleDownload(
                            url = normalizedUrl,
                            userAgent = userAgent,
                            contentDisposition = contentDisposition,
                            mimeType = mimeType
                        )
                    } else {
                        showNoInternetScreen(webView?.url)
                    }
                }
                .setOnCancelListener {
                    pendingDownloadUrl = null
                }
                .create()

            // Dismissal follows every way the dialog closes, so the pending URL is always cleared
            // even if a button listener did not run.
            dialog.setOnDismissListener {
                pendingDownloadUrl = null
            }

            dialog.show()
        }
    }

    /**
     * DownloadManager makes its own request, so the WebView's cookies for the URL and its user
     * agent are copied in to keep the session. The file goes to the public Downloads directory,
     * with a notification shown on completion. Any exception in building or enqueuing the request
     * shows a failure toast.
     */
    private fun handleDownload(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))

            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrEmpty()) {
                request.addRequestHeader("cookie", cookies)
            }

            request.addRequestHeader("User-Agent", userAgent)
            request.setMimeType(mimeType)

            val fileName = URLUtil.guessFileName(
                url,
                contentDisposition,
                mimeType
            )

            request.setTitle(fileName)
            request.setDescription("Descargando archivo...")
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )

            val downloadManager = getSystemService(
                Context.DOWNLOAD_SERVICE
            ) as DownloadManager

            downloadManager.enqueue(request)

            Toast.makeText(
                this,
                "Descarga iniciada.",
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
            Toast.makeText(
                this,
                "No se pudo descargar el archivo.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Channels exist only from API 26 (O). Creating a channel with an existing ID leaves its
     * importance as it is and only updates its name and description.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                AppConfig.NOTIFICATION_CHANNEL_ID,
                AppConfig.NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = AppConfig.NOTIFICATION_CHANNEL_DESC
            }

            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu). The empty completion
     * means nothing waits on the answer.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNativePermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) {}
        }
    }

    /**
     * Queued at startup after the notification request, independent of any page asking for the
     * camera.
     */
    private fun requestCameraPermissionIfNeeded() {
        requestNativePermissions(arrayOf(Manifest.permission.CAMERA)) {}
    }

    /**
     * Fires a window event named androidPushReady on the page. It is called after the token
     * arrives and after every page finish, so a page loaded at any point receives it. Script
     * errors are swallowed.
     */
    private fun notifyWebPushReady() {
        val currentWebView = webView ?: return

        currentWebView.post {
            runCatching {
                currentWebView.evaluateJavascript(
                    "window.dispatchEvent(new Event('androidPushReady'));",
                    null
                )
            }
        }
    }

    /**
     * Called on the UI thread from the bridge. The PushApiClient result is reported back to the
     * page as the androidPushRegistrationResult event.
     */
    private fun registerPushDeviceFromWeb() {
        PushApiClient.registerDevice(this) { result ->
            dispatchPushBridgeResult(
                eventName = "androidPushRegistrationResult",
                result = result
            )
        }
    }

    /**
     * The target URL is resolved through AppConfig.resolveInternalUrl before unregistering.
     * Navigation happens once the result arrives, whether or not it succeeded, and goes to the
     * offline screen if the network is down.
     */
    private fun unregisterPushDeviceAndContinue(targetUrl: String?) {
        val safeTargetUrl = AppConfig.resolveInternalUrl(targetUrl)

        PushApiClient.unregisterDevice(this) { result ->
            dispatchPushBridgeResult(
                eventName = "androidPushUnregisterResult",
                result = result
            )

            val currentWebView = webView ?: return@unregisterDevice

            if (isNetworkAvailable()) {
                currentWebView.loadUrl(safeTargetUrl)
            } else {
                showNoInternetScreen(safeTargetUrl)
            }
        }
    }

    private fun dispatchPushBridgeResult(
        eventName: String,
        result: PushApiResult
    ) {
        val currentWebView = webView ?: return
        // JSONObject.quote turns the message into a quoted and escaped JavaScript string literal.
        // For example, He said "hi" becomes "He said \"hi\"". ok and statusCode are written in as
        // raw values.
        val safeMessage = JSONObject.quote(result.message)
        val script = """
            window.dispatchEvent(new CustomEvent('$eventName', {
                detail: {
                    ok: ${result.ok},
                    statusCode: ${result.statusCode},
                    message: $safeMessage
                }
            }));""".trimIndent()

        currentWebView.evaluateJavascript(script, null)
    }

    /**
     * An open-URL extra is resolved through AppConfig, and it is skipped if the page is already on
     * it. With no extra and nothing loaded, the main URL is loaded, or marked pending if offline.
     */
    private fun handleIntentUrl(intent: Intent?) {
        val currentWebView = webView ?: return
        val openUrl = intent?.getStringExtra(AppConfig.EXTRA_OPEN_URL)

        if (!openUrl.isNullOrBlank()) {
            val safeUrl = AppConfig.resolveInternalUrl(openUrl)

            if (!isNetworkAvailable()) {
                showNoInternetScreen(safeUrl)
                return
            }

            if (currentWebView.url != safeUrl) {
                currentWebView.loadUrl(safeUrl)
            }
        } else if (currentWebView.url.isNullOrBlank()) {
            if (isNetworkAvailable()) {
                currentWebView.loadUrl(AppConfig.MAIN_URL)
            } else {
                showNoInternetScreen(AppConfig.MAIN_URL)
            }
        }
    }

    /**
     * setIntent makes later getIntent calls see this intent. Notification taps with SINGLE_TOP and
     * CLEAR_TOP reach an existing instance here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntentUrl(intent)
    }

    /**
     * Bar colors are left alone during fullscreen video. The network is checked again because
     * connectivity may have changed while the activity was paused.
     */
    override fun onResume() {
        super.onResume()

        if (customView == null) {
            configureSystemBars()
        }

        if (webView != null) {
            if (isNetworkAvailable()) {
                if (noInternetLayout?.visibility == View.VISIBLE) {
                    recoverWebView(forceReload = false)
                } else {
                    webView?.visibility = View.VISIBLE
                }
            } else {
                showNoInternetScreen(pendingNavigationUrl ?: webView?.url)
            }

            webView?.onResume()
            // resumeTimers restarts the JavaScript timers that onPause stopped for every WebView
            // in the process.
            webView?.resumeTimers()
        }
    }

    /**
     * Cookies are flushed before pausing, so a process killed in the background keeps the session.
     */
    override fun onPause() {
        if (webView != null) {
            persistWebViewCookies()
            webView?.onPause()
            webView?.pauseTimers()
        }

        super.onPause()
    }

    override fun onStop() {
        if (webView != null) {
            persistWebViewCookies()
        }

        super.onStop()
    }

    /**
     * Stores the WebView's back and forward history under its key. A saveState failure only leaves
     * the history out. The splash flag and fullscreen URL are always stored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (webView != null) {
            val state = Bundle()

            try {
                webView?.saveState(state)
                outState.putBundle(KEY_WEBVIEW_STATE, state)
            } catch (_: Exception) {
            }
        }

        outState.putBoolean(KEY_MAIN_UI_LOADED, hasMainUiLoaded)
        outState.putString(KEY_LAST_FULLSCREEN_URL, lastRequestedFullscreenUrl)

        super.onSaveInstanceState(outState)
    }

    /**
     * Runs for configuration changes the activity handles without being recreated. Insets are
     * re-applied and the page redrawn, and a fullscreen view keeps its immersive flags.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (webView != null) {
            ViewCompat.requestApplyInsets(findViewById<View>(android.R.id.content))
            webView?.invalidate()
        }

        if (customView != null) {
            enterFullscreenUi()
        } else {
            configureSystemBars()
        }
    }

    /**
     * Network checks stop first, then pending web prompts are denied. Queued permission jobs are
     * dropped without their completions. The WebView is torn down, and any open file chooser is
     * answered with null.
     */
    override fun onDestroy() {
        unregisterNetworkCallback()
        cancelPendingWebPermissions()
        nativePermissionQueue.clear()
        activeNativePermission = null

        if (webView != null) {
            persistWebViewCookies()

            try {
                webView?.removeJavascriptInterface("Android")
                webView?.webChromeClient = null
                webView?.stopLoading()
                webView?.loadUrl("about:blank")
                webView?.clearHistory()
                webView?.removeAllViews()
                webView?.destroy()
            } catch (_: Exception) {
            }
        }

        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        cameraImageUri = null
        pendingDownloadUrl = null
        lastAuthorizedDownloadGestureAtMs = 0L

        super.onDestroy()
    }

    class AndroidBridge(private val activity: MainActivity) {

        @JavascriptInterface
        fun markDownloadGesture() {
            activity.runOnUiThread {
                activity.markDownloadGestureFromWeb()
            }
        }

        @JavascriptInterface
        fun printPage() {
            activity.runOnUiThread {
                activity.printCurrentPage()
            }
        }

        @JavascriptInterface
        fun hasPushToken(): Boolean {
            return PushTokenStore.getToken(activity).isNotBlank()
        }

        @JavascriptInterface
        fun registerPushDevice() {
            activity.runOnUiThread {
                activity.registerPushDeviceFromWeb()
            }
        }

        @JavascriptInterface
        fun unregisterPushDeviceAndContinue(targetUrl: String?) {
            activity.runOnUiThread {
                activity.unregisterPushDeviceAndContinue(targetUrl)
            }
        }

        /**
         * Blank title or body becomes an empty string, and the URL is resolved through AppConfig
         * before it is placed in the tap intent. The time-based request code and notification ID
         * give each call its own PendingIntent and notification. On API 33 and later, without
         * POST_NOTIFICATIONS, nothing is shown.
         */
        @JavascriptInterface
        fun showNotification(title: String?, body: String?, url: String?) {
            val safeTitle = if (title.isNullOrBlank()) "" else title
            val safeBody = if (body.isNullOrBlank()) "" else body
            val safeUrl = AppConfig.resolveInternalUrl(url)

            val intent = Intent(activity, MainActivity::class.java).apply {
                putExtra(AppConfig.EXTRA_OPEN_URL, safeUrl)
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // Android 12 (API 31) and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a
                // PendingIntent.
                PendingIntent.FLAG_IMMUTABLE

            val pendingIntent = PendingIntent.getActivity(
                activity,
                System.currentTimeMillis().toInt(),
                intent,
                flags
            )

            val notificationBuilder = NotificationCompat.Builder(
                activity,
                AppConfig.NOTIFICATION_CHANNEL_ID
            )
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

            if (canNotify) {
                NotificationManagerCompat.from(activity)
                    .notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
            }
        }
    }

    companion object {
        /**
         * Debounce for network callbacks. A new event within 450 ms restarts the wait.
         */
        private const val NETWORK_STATE_DEBOUNCE_MS = 450L
        /**
         * How long a marked download click stays valid for consumeAuthorizedDownloadGesture.
         */
        private const val DOWNLOAD_GESTURE_WINDOW_MS = 20_000L
        /**
         * How long maybeRestoreVisualFullscreen waits before comparing the restored page URL.
         */
        private const val FULLSCREEN_RESTORE_DELAY_MS = 300L
        private const val KEY_WEBVIEW_STATE = ""
        private const val KEY_MAIN_UI_LOADED = "main_ui_loaded"
        private const val KEY_LAST_FULLSCREEN_URL = "last_fullscreen_url"
    }
}
