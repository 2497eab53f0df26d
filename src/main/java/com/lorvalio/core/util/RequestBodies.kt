/*
 * Wraps a JSON string as an OkHttp body of type application/json in UTF-8, and checks text for
 * null or empty.
 */
package com.lorvalio.core.util

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * JSON request bodies.
 */
object RequestBodies {

    private val JSON = MediaType.get("application/json; charset=utf-8")

    fun toRequestBody(json: String): RequestBody = RequestBody.create(JSON, json)

    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()
}
