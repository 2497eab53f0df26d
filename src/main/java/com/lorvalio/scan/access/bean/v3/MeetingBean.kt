/*
 * Carries a meeting id and binding address through kotlinx and Java serialization.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as empty strings, while explicit nulls stay null.
 */
@Serializable
data class MeetingBean(
    val id: String? = "",
    val bindingAddress: String? = ""
) : java.io.Serializable
