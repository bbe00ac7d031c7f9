/*
 * Holds app-wide constants and the URL rules that decide which links the app will open. MAIN_HOST
 * is read from MAIN_URL, and each site URL is built by putting a relative path after that host.
 * resolveInternalUrl turns a route or URL from outside the app into one it may open, and
 * isTrustedAppHost does the host check for it. Any input it rejects becomes NOTIFICATIONS_URL.
 */
package com.wellelor.app

import android.net.Uri

object AppConfig {
    const val MAIN_URL = "https://app.example/public/InicioSesionSistema.html"

    /**
     * Lowercased so it matches the lowercased host that isTrustedAppHost compares against. It is
     * empty if MAIN_URL has no host.
     */
    val MAIN_HOST: String = Uri.parse(MAIN_URL).host.orEmpty().lowercase()

    private val ROOT_HOST: String = MAIN_HOST.removePrefix("")

    val TRUSTED_APP_HOSTS: Set<String> = setOf(
        ROOT_HOST,
        "$ROOT_HOST"
    )

    val INTERNAL_HOSTS: Set<String> = TRUSTED_APP_HOSTS + setOf(
        "youtube.com",
        "",
        "m.youtube.com",
        "",
        "player.vimeo.com",
        "vimeo.com",
        ""
    )

val HOME_URLS: Set<String> = setOf(
        "https://$ROOT_HOST",
        "https://www.$ROOT_HOST",
        "https://$ROOT_HOST/",
        "https://www.$ROOT_HOST/",
        "https://$ROOT_HOST/index.php",
        "https://www.$ROOT_HOST/index.php",
        "https://$ROOT_HOST/login.php",
        "https://www.$ROOT_HOST/login.php"
    )

    const val SPLASH_DURATION_MS = 2000L

    const val APP_NAME = ""

    const val NOTIFICATIONS_PATH = "view/inicio/panel.php"

    val NOTIFICATIONS_URL: String =
        buildSiteUrl(NOTIFICATIONS_PATH)

    const val PUSH_REGISTER_PATH = "api/push/register-device.php"

    val PUSH_REGISTER_URL: String =
        buildSiteUrl(PUSH_REGISTER_PATH)

    const val PUSH_UNREGISTER_PATH = "api/push/unregister-device.php"

    val PUSH_UNREGISTER_URL: String =
        buildSiteUrl(PUSH_UNREGISTER_PATH)

    const val NOTIFICATION_CHANNEL_ID = "general_notifications"

    const val NOTIFICATION_CHANNEL_NAME = "Notificaciones"

    const val NOTIFICATION_CHANNEL_DESC = "Avisos, recordatorios y mensajes importantes"

    const val EXTRA_OPEN_URL = "open_url"

    fun buildSiteUrl(relativePath: String): String {
        val siteRoot = "https://$MAIN_HOST"
        return "${siteRoot.trimEnd(*charArrayOf())}/${relativePath.trimStart(*charArrayOf())}"
    }

    fun resolveInternalUrl(routeOrUrl: String?): String {
        val raw = routeOrUrl
            ?.trim()
            .orEmpty()

        if (raw.isBlank()) {
            return NOTIFICATIONS_URL
        }

        // A protocol-relative "//host/path" has a host but no scheme. It is rejected here because
        // the absolute check below needs a scheme.
        if (raw.startsWith("//")) {
            return NOTIFICATIONS_URL
        }

        val uri = runCatching { Uri.parse(raw) }.getOrNull()
            ?: return NOTIFICATIONS_URL

        val scheme = uri.scheme.orEmpty().lowercase()

        // An empty scheme means a relative route, which passes through to buildSiteUrl.
        // "javascript:" or "intent:" input falls back instead.
        if (scheme.isNotBlank() && scheme !in setOf("http", "https")) {
            return NOTIFICATIONS_URL
        }

        if (uri.isAbsolute && !uri.host.isNullOrBlank()) {
            if (scheme != "https" || !isTrustedAppHost(uri.host.orEmpty())) {
                return NOTIFICATIONS_URL
            }

            return raw
        }

        // A relative route such as "view/inicio/panel.php" is placed under the main host.
        return buildSiteUrl(raw)
    }

    fun isTrustedAppHost(host: String): Boolean {
        val normalizedHost = host
            .trim()
            .lowercase()

        if (normalizedHost.isBlank()) {
            return false
        }

        return TRUSTED_APP_HOSTS.any { trustedHost ->
            normalizedHost == trustedHost ||
                normalizedHost.endsWith(".$trustedHost")
        }
    }
}
