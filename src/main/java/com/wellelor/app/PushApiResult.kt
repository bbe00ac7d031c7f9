/*
 * Push call outcome; statusCode 0 means no server answer.
 */
package com.wellelor.app

data class PushApiResult(
    val ok: Boolean,
    val statusCode: Int,
    val message: String
)
