/*
 * Checks MainActivity's start-up path: the splash must pass before the WebView exists,
 * connectivity decides between the WebView and the offline screen, and a failed or pending load is
 * retried when the network returns. Each test sets the network first, then launches, then moves
 * looper time with idleFor so that delayed work runs.
 */
package com.wellelor.app

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val MainActivity.offlineScreen: View get() = findViewById(R.id.noInternetLayout)

    @Test
    fun launcherShowsSplashThenStartPage() {
        setOnline(true)
        val activity = launchMain(afterSplash = false).get()
        // Uses the nullable findViewById<View> because the webView extension declares a non-null
        // WebView.
        assertNull(activity.findViewById<View>(R.id.webview))
        println("Screen: splash_screen")

        idleFor(2000)
        println("Screen: WebView at ${activity.webView.url}")
        assertEquals(START_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun leavingDuringSplashBuildsNoUiAndRegistersNoNetworkCallback() {
        setOnline(true)
        val controller = launchMain(afterSplash = false)
        // Destroyed before the 2 s pass; idling past that point afterwards must neither build the
        // layout nor leave a network callback registered.
        controller.pause().stop().destroy()
        idleFor(2000)
        assertNull(controller.get().findViewById<View>(R.id.webview))
        assertTrue(shadowOf(appContext.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun offlineScreenUntilRetryWithNetwork() {
        setOnline(false)
        val activity = launchMain().get()
        println("Screen: offline (noInternetLayout)")
        assertEquals(View.VISIBLE, activity.offlineScreen.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        // Offline at launch means nothing loads, not even START_URL.
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        setOnline(true)
        // Retry checks the network again, so setOnline(true) has to come before the click.
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(START_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.offlineScreen.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun networkErrorShowsOfflineScreenAndNetworkCallbackReloadsFailedUrl() {
        setOnline(true)
        val activity = launchMain().get()
        val failedUrl = "https://app.example/view/inicio/agenda.php"
        // ERROR_HOST_LOOKUP is the name-not-resolved error an offline device gives; the test
        // expects it to switch to the offline screen.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(activity.webView).webViewClient
            .onReceivedError(activity.webView, webRequest(failedUrl), error)
        assertEquals(View.VISIBLE, activity.offlineScreen.visibility)

        // The network coming back reloads the URL that failed, not START_URL.
        networkChanged()
        assertEquals(failedUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.offlineScreen.visibility)
    }

    @Test
    fun recreationSkipsSplashAndRestoresWebViewAndFullscreen() {
        setOnline(true)
        val controller = launchMain()
        val page = "https://app.example/view/video.php"
        val webView = controller.get().webView
        webView.loadUrl(page)
        // Gives the shadow's history an entry for the page, so the saved state has a page to
        // restore.
        shadowOf(webView).pushEntryToHistory(page)
        // Enters fullscreen so that the saved state has to carry it.
        shadowOf(webView).webChromeClient.onShowCustomView(View(controller.get())) {}

        // Android keeps the saved state as a parcel while the activity is recreated.
        val parcel = Parcel.obtain()
        // The round trip fails on anything saved that is not parcelable.
        Bundle().also { controller.saveInstanceState(it) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val savedState = Bundle.CREATOR.createFromParcel(parcel)
        controller.pause().stop().destroy()

        // Built straight from the saved bundle with no 2 s idle, yet the page is already there: a
        // recreated activity skips the splash.
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup(savedState).get()
        assertEquals(page, recreated.webView.url)
        // Keep-screen-on returns only after looper time passes; 300 ms is enough for this check.
        idleFor(300)
        assertTrue(recreated.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun openUrlExtraLoadsCheckedUrlAtLaunchAndAsNewIntent() {
        setOnline(true)
        val open = { url: String -> Intent(appContext, MainActivity::class.java).putExtra("open_url", url) }
        val controller = launchMain(open("https://app.example/view/citas.php"))
        val webView = controller.get().webView
        assertEquals("https://app.example/view/citas.php", shadowOf(webView).lastLoadedUrl)

        // An off-site open_url is not loaded; NOTIFICATIONS_URL loads in its place.
        controller.newIntent(open("https://elsewhere.example/phish"))
        assertEquals(AppConfig.NOTIFICATIONS_URL, shadowOf(webView).lastLoadedUrl)

        setOnline(false)
        // While offline the extra is kept and loaded once the network returns, as the last
        // assertion checks.
        controller.newIntent(open("https://app.example/view/pagos.php"))
        assertEquals(View.VISIBLE, controller.get().offlineScreen.visibility)
        setOnline(true)
        networkChanged()
        assertEquals("https://app.example/view/pagos.php", shadowOf(webView).lastLoadedUrl)
    }
}
