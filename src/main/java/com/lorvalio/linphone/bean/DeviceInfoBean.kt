/*
 * Describes a device record read and written with kotlinx.serialization.
 */
package com.lorvalio.linphone.bean

import kotlinx.serialization.Serializable

/**
 * Only id and scenceName are required when decoding; absent fields become empty text, null or
 * false.
 */
@Serializable
data class DeviceInfoBean(
    val id: String,
    val devName: String? = null,
    val scenceName: String,
    val inOut: String = "",
    val status: String = "",
    val address: String = "",
    val subAddress: String = "",
    val bindingType: String = "",
    val bindingAddress: String = "",
    val remoteRole: Boolean = false,
    val cameraSerialNumber: String? = null,
    val cameraToken: String? = null
)
