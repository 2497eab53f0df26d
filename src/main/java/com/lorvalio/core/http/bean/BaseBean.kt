/*
 * Serializable generic wrapper pairing an integer code and message with a possibly-null payload.
 */
package com.lorvalio.core.http.bean

import kotlinx.serialization.Serializable

@Serializable
data class BaseBean<T>(val code: Int, val message: String, val data: T?)
