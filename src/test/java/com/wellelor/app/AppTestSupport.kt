/*
 * Shared Robolectric helpers that start MainActivity the way a device would, switch the reported
 * network and drive the paused main looper. They also reach into the WebView through its shadow.
 * Every test calls setOnline before launchMain.
 */
package com.wellelor.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The page tests expect the WebView to load first after the splash.
 */
const val START_URL = "https://app.example/public/InicioSesionSistema.html"

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** Android's part before the activity: the manifest's FirebaseInitProvider. */
fun initFirebase() {
    // Guarded because initializing the default FirebaseApp twice throws, and launchMain runs this
    // on every launch.
    if (FirebaseApp.getApps(appContext).isEmpty()) FirebaseApp.initializeApp(appContext)
}

/** Sets the active network validated (online) or not. */
fun setOnline(online: Boolean) {
    val manager = appContext.getSystemService(ConnectivityManager::class.java)
    // A fresh capabilities object on each call, so going offline drops both capabilities instead
    // of keeping earlier ones; the active network itself stays.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Starts MainActivity as the launcher does and lets the 2 s splash pass. */
fun launchMain(intent: Intent? = null, afterSplash: Boolean = true): ActivityController<MainActivity> {
    initFirebase()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // The paused main looper only advances when idled, so without this step the splash time never
    // passes.
    if (afterSplash) idleFor(2000)
    return controller
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done] holds while other threads (network, Firebase) work; 10 s at most. */
fun awaitMain(done: () -> Boolean) {
    // Uses a wall-clock deadline rather than looper time because the awaited work runs on real
    // threads; check throws IllegalStateException "timed out" after 10 s.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs tasks that are already due, such as the results PushApiClient posts from its worker
        // thread through mainHandler.
        idleFor(0)
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // A short sleep gives the worker threads time without spinning.
        Thread.sleep(20)
    }
}

val MainActivity.webView: WebView get() = findViewById(R.id.webview)

/**
 * The cast fails if some other object is registered under the name Android.
 */
val MainActivity.bridge: MainActivity.AndroidBridge
    get() = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.AndroidBridge

/** Calls the network callbacks that the activity registered, as Android does on a change. */
fun networkChanged() {
    val manager = appContext.getSystemService(ConnectivityManager::class.java)
    // The !! throws if there is no active network.
    shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
    // 500 ms of looper time lets work posted by the callbacks run, including short delays, before
    // the test asserts.
    idleFor(500)
}

/** A main-frame request after a user's tap, as the WebView hands it to its client. */
fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Main frame with a gesture, as a tap on a link gives.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
