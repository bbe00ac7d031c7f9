/*
 * Sends the stored push token as a JSON POST to the register or unregister address and hands a
 * PushApiResult back to the caller. The token comes from PushTokenStore, and the cookies the
 * WebView holds for that address go along with the request. The request runs on a new thread and
 * its result is posted to the main looper. A missing token is answered at once, with no thread
 * started.
 */
package com.wellelor.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object PushApiClient {
    /**
     * Used for both connect and read, so a silent server fails after about 15 s for each phase and
     * ends in the status-0 result below.
     */
    private const val TIMEOUT_MS = 15_000

    /**
     * Bound to the main looper, so callbacks from the worker thread run on the UI thread, where
     * callers can touch the WebView.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun registerDevice(context: Context, callback: (PushApiResult) -> Unit) {
        sendToken(context, AppConfig.PUSH_REGISTER_URL, callback)
    }

    fun unregisterDevice(context: Context, callback: (PushApiResult) -> Unit) {
        sendToken(context, AppConfig.PUSH_UNREGISTER_URL, callback)
    }

    private fun sendToken(
        context: Context,
        url: String,
        callback: (PushApiResult) -> Unit
    ) {
        val token = PushTokenStore.getToken(context)

        // An unset token reads as empty, and blank also covers a token of spaces. The callback
        // then runs synchronously on the caller's thread with status 0, the same code a connection
        // failure gives, so only the message tells the two apart.
        if (token.isBlank()) {
            callback(
                PushApiResult(
                    ok = false,
                    statusCode = 0,
                    message = "No hay un token de notificaciones disponible."
                )
            )
            return
        }

        // Read on the calling thread before the worker starts; null when there are no cookies for
        // this URL.
        val cookies = CookieManager.getInstance().getCookie(url)

        Thread {
            val result = postToken(url, token, cookies)
            mainHandler.post { callback(result) }
        }.start()
    }

    private fun postToken(url: String, token: String, cookies: String?): PushApiResult {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection

            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")

                if (!cookies.isNullOrEmpty()) {
                    connection.setRequestProperty("Cookie", cookies)
                }

                connection.outputStream.use { output ->
                    output.write(JSONObject().put("token", token).toString().toByteArray())
                }

                val statusCode = connection.responseCode
                // Codes from 400 up are read from errorStream, which can be null; the ?. chain
                // then gives an empty body instead of throwing.
                val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
                val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Empty when the body is empty, is not JSON or has no message. For example, a 404
                // with {"message":"El dispositivo no estaba registrado."} gives ok=false,
                // statusCode=404 and that text.
                val message = runCatching { JSONObject(response).optString("message") }
                    .getOrNull()
                    .orEmpty()

                PushApiResult(
                    ok = statusCode in 200..299,
                    statusCode = statusCode,
                    message = message
                )
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            PushApiResult(
                ok = false,
                statusCode = 0,
                message = "No fue posible conectar con el servidor de notificaciones."
            )
        }
    }
}
