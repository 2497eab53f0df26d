/*
 * Nullable string fields for a code record, serializable by kotlinx and Java.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys decode without error.
 */
@Serializable
data class CodeBean(
    val id: String? = null,
    val name: String? = null,
    val token: String? = null,
    val serialNumber: String? = null,
    val scenceId: String? = null
) : java.io.Serializable
