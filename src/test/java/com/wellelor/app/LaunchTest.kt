package com.wellelor.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherShowsSplashThenStartPage() {
        setOnline(true)
        val activity = launchMain(afterSplash = false).get()
        assertNull(activity.findViewById<View>(R.id.webview))
        println("Screen: splash_screen")

        idleFor(2000)
        println("Screen: WebView at ${activity.webView.url}")
        assertEquals(START_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }
}
