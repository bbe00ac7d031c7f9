/*
 * Keeps one push token in private SharedPreferences. Saving trims the token and overwrites the one
 * before it. Reading gives an empty string when nothing was saved, which PushApiClient treats as
 * no token.
 */
package com.wellelor.app

import android.content.Context

object PushTokenStore {
    private const val PREFS_NAME = "push_token_store"
    private const val KEY_TOKEN = "fcm_token"

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token.trim())
            .apply()
    }

    fun getToken(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            .orEmpty()
    }
}
