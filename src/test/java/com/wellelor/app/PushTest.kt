/*
 * Exercises the push path end to end. FCM tokens become visible through the page's JavaScript
 * bridge, and registering and unregistering go over the network and come back to the page as
 * window events. FCM and page messages become notifications whose tap intent carries a checked
 * open_url. Network results arrive from another thread, so these tests poll the main looper with
 * awaitMain instead of idling for a fixed time.
 */
package com.wellelor.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each use builds and creates a new service. Tokens one instance receives are
     * still seen by the bridge, so the token is stored outside the service.
     */
    private val fcmService get() = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications

    /** Waits for the push API's answer to reach the page as the named event; gives the script. */
    private fun awaitPageEvent(activity: MainActivity, event: String): String {
        // Only the last evaluated script is kept, so the wait ends when that script names the
        // event; a later script would hide it.
        val script = { shadowOf(activity.webView).lastEvaluatedJavascript.orEmpty() }
        awaitMain { script().contains(event) }
        return script()
    }

    private fun grantNotifications() =
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The open_url extra of the intent a tap on the notification launches.
     */
    private fun Notification.openUrl() = shadowOf(contentIntent).savedIntent.getStringExtra("open_url")

    @Test
    fun pageRegistersAndUnregistersTheFcmToken() {
        setOnline(true)
        val activity = launchMain().get()
        assertFalse(activity.bridge.hasPushToken())
        // The nanoTime suffix makes each run's token new, and registering it must answer 200 with
        // the message checked below.
        fcmService.onNewToken("fcm-token-${System.nanoTime()}")
        assertTrue(activity.bridge.hasPushToken())

        activity.bridge.registerPushDevice()
        val registered = awaitPageEvent(activity, "androidPushRegistrationResult")
        // The result is expected as object text with ok, statusCode and message keys, and the
        // script must end in a closed call.
        assertTrue(registered, registered.contains("ok: true") && registered.contains("statusCode: 200"))
        assertTrue(registered.contains("message: \"Dispositivo registrado para notificaciones.\""))
        assertTrue(registered.trimEnd().endsWith("}));"))

        val target = "https://app.example/public/salir.php"
        // After unregistering, the WebView must go on to target, which is an on-site address.
        activity.bridge.unregisterPushDeviceAndContinue(target)
        val unregistered = awaitPageEvent(activity, "androidPushUnregisterResult")
        assertTrue(unregistered, unregistered.contains("ok: true") && unregistered.contains("dado de baja"))
        assertEquals(target, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun pushCallsFailWithoutTokenAndWhenThePortalRefuses() {
        setOnline(true)
        val activity = launchMain().get()
        // This test stores no token, so PushApiClient answers at once with ok false and status 0
        // and sends no request.
        activity.bridge.registerPushDevice()
        val noToken = awaitPageEvent(activity, "androidPushRegistrationResult")
        assertTrue(noToken, noToken.contains("ok: false") && noToken.contains("statusCode: 0"))

        // A token that was never registered, so unregistering it gets a 404 and the message
        // checked below.
        fcmService.onNewToken("never-registered-${System.nanoTime()}")
        activity.bridge.unregisterPushDeviceAndContinue("https://elsewhere.example/")
        val refused = awaitPageEvent(activity, "androidPushUnregisterResult")
        assertTrue(refused, refused.contains("ok: false") && refused.contains("statusCode: 404"))
        assertTrue(refused.contains("El dispositivo no estaba registrado."))
        // The off-site target is replaced by NOTIFICATIONS_URL, and the page moves on even though
        // unregistering failed.
        assertEquals(AppConfig.NOTIFICATIONS_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun fcmMessageBecomesNotificationOpeningTheCheckedUrl() {
        val message = RemoteMessage.Builder("portal@fcm.googleapis.com")
            .addData("title", "Cita confirmada")
            .addData("body", "Mañana a las 10:00")
            .addData("open_url", "https://app.example/view/citas.php")
            .build()
        // Nothing is posted while POST_NOTIFICATIONS is not granted.
        fcmService.onMessageReceived(message)
        assertTrue(notifications.isEmpty())

        grantNotifications()
        fcmService.onMessageReceived(message)
        val posted = notifications.single()
        assertEquals(AppConfig.NOTIFICATION_CHANNEL_ID, posted.channelId)
        assertEquals("Cita confirmada", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Mañana a las 10:00", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("https://app.example/view/citas.php", posted.openUrl())

        idleFor(5)
        // With gcm.n.e set to 1 and the gcm.notification keys, this message has a notification
        // payload, so the title and body come from there rather than from data.
        fcmService.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Aviso")
            putString("gcm.notification.body", "Hay un mensaje nuevo")
            putString("open_url", "https://elsewhere.example/phish")
        }))
        // Filters by title because the first notification may still be listed.
        val fromPayload = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Aviso" }
        assertEquals("Hay un mensaje nuevo", fromPayload.extras.getString(Notification.EXTRA_TEXT))
        // Here an off-site open_url falls back to the panel page, unlike the open_url intent in
        // LaunchTest, which falls back to NOTIFICATIONS_URL.
        assertEquals("https://app.example/view/inicio/panel.php", fromPayload.openUrl())
    }

    @Test
    fun pageNotificationOpensItsUrlInTheApp() {
        grantNotifications()
        setOnline(true)
        val activity = launchMain().get()
        activity.bridge.showNotification("Recordatorio", "Revisa tu agenda", "https://app.example/view/agenda.php")
        val posted = notifications.single()
        assertEquals("Recordatorio", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("https://app.example/view/agenda.php", posted.openUrl())
        // A tap must reopen MainActivity, which handles open_url as LaunchTest checks.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun launchAsksFcmForTokenAndPageIsToldPushIsReady() {
        setOnline(true)
        val activity = launchMain().get()
        // The test expects the FCM token request to fail here and be logged under FCM_TOKEN.
        // Waiting for that log keeps the work from racing the script check below.
        awaitMain { ShadowLog.getLogsForTag("FCM_TOKEN").any { it.msg == "No fue posible obtener el token FCM." } }

        // Runs the client's page-load callbacks; after that, loading a site page must leave the
        // androidPushReady dispatch as the last evaluated script.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks()
        activity.webView.loadUrl("https://app.example/view/inicio/panel.php")
        idleFor(0)
        assertEquals(
            "window.dispatchEvent(new Event('androidPushReady'));",
            shadowOf(activity.webView).lastEvaluatedJavascript
        )
    }
}
