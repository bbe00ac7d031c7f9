/*
 * Handles Firebase Cloud Messaging callbacks. Each refreshed token is stored through
 * PushTokenStore, and each incoming message becomes a system notification. onMessageReceived takes
 * the title, body and target from the notification payload or the data map, and runs the target
 * through AppConfig.resolveInternalUrl. showSystemNotification then makes sure the channel exists
 * and wraps the URL in a PendingIntent for MainActivity under EXTRA_OPEN_URL. It posts the
 * notification unless POST_NOTIFICATIONS is denied on Android 13 and later.
 */
package com.wellelor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AppFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        PushTokenStore.saveToken(
            context = this,
            token = token
        )

        // Only the token length is logged, and only in debug builds, so the token value stays out
        // of the log.
        if (BuildConfig.DEBUG) {
            Log.d(
                TAG,
                "Firebase renovó el token FCM (${token.length} caracteres)."
            )
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        val notification = remoteMessage.notification

        // The notification payload wins over the data map, and blank values fall through to the
        // next source. The title may end up empty.
        val title = notification?.title
            ?.takeIf { it.isNotBlank() }
            ?: data["title"]?.takeIf { it.isNotBlank() }
            ?: ""

        // Body text falls back from "body" to "message" to a fixed default, so the notification
        // always has text.
        val body = notification?.body
            ?.takeIf { it.isNotBlank() }
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: data["message"]?.takeIf { it.isNotBlank() }
            ?: "Tienes una nueva notificación."

        // The first non-null key wins even if it is blank. For example, a blank "open_url" does
        // not fall through to "url"; it resolves to NOTIFICATIONS_URL.
        val targetUrl = AppConfig.resolveInternalUrl(
            routeOrUrl = data["open_url"]
                ?: data["url"]
                ?: data["route"]
        )

        showSystemNotification(
            title = title,
            body = body,
            targetUrl = targetUrl
        )
    }

    private fun showSystemNotification(
        title: String,
        body: String,
        targetUrl: String
    ) {
        // On API 26 and later a notification needs its channel before notify. Calling this for
        // every message keeps the channel in place.
        createNotificationChannel()

        val intent = Intent(
            this,
            MainActivity::class.java
        ).apply {
            putExtra(
                AppConfig.EXTRA_OPEN_URL,
                targetUrl
            )
            // If MainActivity is already on top, CLEAR_TOP with SINGLE_TOP delivers this intent to
            // that instance through onNewIntent instead of starting a new one.
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // API 31 and later require a mutability flag. UPDATE_CURRENT replaces the extras of a
        // matching existing PendingIntent.
        val pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE or
            PendingIntent.FLAG_UPDATE_CURRENT

        // Masking to the low 28 bits keeps the Int non-negative. The same value is the
        // notification ID and the request code, so each message keeps its own notification and its
        // own URL extra.
        val notificationId =
            (System.currentTimeMillis() and 0xfffffff).toInt()

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            pendingIntentFlags
        )

        val builder = NotificationCompat.Builder(
            this,
            AppConfig.NOTIFICATION_CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
            )

        // PRIORITY_HIGH matters only below API 26; on later versions the channel importance
        // applies. Auto-cancel removes the notification once tapped.
        val notification: Notification = builder
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pendingIntent)
            .build()

        // Below Android 13 no runtime permission is needed. On 13 and later, a denied permission
        // drops this notification with only a warning.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(
                TAG,
                "No se mostró la notificación porque el permiso no está autorizado."
            )
            return
        }

        NotificationManagerCompat
            .from(this)
            .notify(
                notificationId,
                notification
            )
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // IMPORTANCE_HIGH allows heads-up display. After the channel is created, the user controls
        // its importance, not the app.
        val channel = NotificationChannel(
            AppConfig.NOTIFICATION_CHANNEL_ID,
            AppConfig.NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = AppConfig.NOTIFICATION_CHANNEL_DESC
            enableVibration(true)
            setShowBadge(true)
        }

        val manager =
            getSystemService(NotificationManager::class.java)

        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "APP_PUSH"
    }
}
