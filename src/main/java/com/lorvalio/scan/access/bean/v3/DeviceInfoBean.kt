/*
 * Holds one device's details as a serializable value whose only mutable property is status.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates omitted keys; the three nullable fields
 * default to null.
 */
@Serializable
data class DeviceInfoBean(
    val id:String = "",
    val devName: String="",
    val scenceName: String="",
    val bindingAddress: String="",
    val bindingType: String="",
    val address: String?= null,
    val inOut: String="",
    var status: String = "",
    val subAddress:String="",
    val remoteRole:Boolean = false,
    val cameraSerialNumber:String?=null,
    val cameraToken:String? = null
)
