/*
 * Covers the work MainActivity does for the page: the tests call the WebView's client, chrome
 * client, download listener and bridge directly through Robolectric shadows. They then read what
 * reached the platform: started intents, permission answers, dialogs, DownloadManager requests,
 * toasts and logs. The Before step grants the runtime permissions and launches online past the
 * splash, so every test starts on a loaded site page.
 */
package com.wellelor.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private lateinit var activity: MainActivity
    /**
     * Read from the shadow on each use, so it is always the chrome client the activity set.
     */
    private val chrome get() = shadowOf(activity.webView).webChromeClient

    @Before
    fun launch() {
        // Granted up front so the permission checks on the camera, location and notification paths
        // pass.
        shadowOf(appContext as android.app.Application).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        setOnline(true)
        activity = launchMain().get()
    }

    @Test
    fun linksOfTheSiteStayAndOthersOpenOutside() {
        val client = shadowOf(activity.webView).webViewClient
        // True means the activity handled the URL itself; false means the WebView loads it.
        val route = { url: String -> client.shouldOverrideUrlLoading(activity.webView, webRequest(url)) }
        // nextStartedActivity removes the intent it returns, so each call sees only the newest
        // launch, or null.
        val opened = { shadowOf(activity).nextStartedActivity }

        // Site pages stay in the WebView and start nothing.
        assertFalse(route("https://app.example/view/inicio/panel.php"))
        assertNull(opened())

        assertTrue(route("mailto:ayuda@app.example"))
        assertEquals(Uri.parse("mailto:ayuda@app.example"), opened().data)

        assertTrue(route("https://elsewhere.example/page"))
        opened().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://elsewhere.example/page", it.dataString)
        }

        val fallback = "https://elsewhere.example/app"
        // No installed app has the named package, so the browser_fallback_url must be opened
        // instead; Uri.encode keeps its colon and slashes from breaking the intent URI syntax.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.example.none;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(fallback, opened().dataString)
    }

    @Test
    fun cameraAndLocationOnlyForTheSiteOrigin() {
        // Records whether grant or deny was called, and with which resources.
        class Request(private val origin: String) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val site = Request("https://app.example/")
        val other = Request("https://elsewhere.example/")
        chrome.onPermissionRequest(site)
        chrome.onPermissionRequest(other)
        // The site gets exactly the resources it asked for; any other origin is denied.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), site.granted)
        assertTrue(other.denied)

        val answers = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers[origin] = allow }
        // Geolocation origins arrive without a trailing slash, and the site must still match.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback)
        assertEquals(mapOf("https://app.example" to true, "https://elsewhere.example" to false), answers)
    }

    @Test
    fun backLeavesFullscreenFirstThenGoesBackExceptOnHome() {
        val webView = activity.webView
        shadowOf(webView).pushEntryToHistory(START_URL)
        webView.loadUrl("https://app.example/view/perfil.php")
        shadowOf(webView).pushEntryToHistory("https://app.example/view/perfil.php")
        // Fullscreen on top of a two-entry history, so the first back has both choices open.
        chrome.onShowCustomView(View(activity)) {}

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, webView.visibility)
        // The first back only leaves fullscreen and calls no goBack.
        assertEquals(0, shadowOf(webView).goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // login.php counts as home: even with history behind it, back calls no goBack.
        webView.loadUrl("https://app.example/login.php")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun fileChooserOffersCameraAndReturnsPickedUrisOrNull() {
        // The test declares a camera feature and an app for ACTION_IMAGE_CAPTURE so that the
        // chooser can offer a camera intent.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } }
        )
        // Starts as an empty array rather than null, so the later assertNull proves the callback
        // was called with null.
        var received: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>?> { received = it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The camera intent sits in EXTRA_INITIAL_INTENTS and writes its photo to a FileProvider
        // URI under the app's authority.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertEquals("com.wellelor.app.fileprovider", (capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?)?.authority)

        val picked = arrayOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        val data = Intent().apply {
            // Two picks come back as ClipData, the way a multi-select chooser returns them; both
            // must reach the callback in order.
            clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data)
        assertArrayEquals(picked, received)

        chrome.onShowFileChooser(activity.webView, callback, params)
        // A cancelled chooser must still answer the callback, with null, or the WebView keeps
        // waiting on that file chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun customViewFillsScreenAndGivesWebViewBack() {
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video) { hidden = true }
        // The video goes into a visible parent container while the WebView is hidden.
        assertEquals(View.VISIBLE, (video.parent as View).visibility)
        assertEquals(View.GONE, activity.webView.visibility)

        chrome.onHideCustomView()
        // Hiding detaches the view, calls its callback and shows the WebView again.
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun downloadAsksAfterGestureAndEnqueuesWithCookies() {
        val url = "https://app.example/api/reporte.php?id=7"
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=abc123")
        val download = { target: String ->
            shadowOf(activity.webView).downloadListener
                .onDownloadStart(target, "TestAgent", "attachment; filename=reporte.pdf", "application/pdf", 10)
            idleFor(0)
        }
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

        download(url)
        // Without an earlier markDownloadGesture from the page, starting a download shows no
        // dialog.
        assertNull(ShadowDialog.getLatestDialog())

        activity.bridge.markDownloadGesture()
        download(url)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders
        // The request must carry the site cookie set above.
        assertTrue(headers.any { it.first == "cookie" && it.second.contains("PHPSESSID=abc123") })

        // A blank URL gets this toast without a fresh gesture mark.
        download(" ")
        assertEquals("No se encontró una dirección válida para descargar.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printPageReachesThePrintManager() {
        activity.bridge.printPage()
        idleFor(0)
        // Robolectric has no print service: PrintManager.print, the host's part, logs so and returns.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
        // No toast is expected on this path.
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
