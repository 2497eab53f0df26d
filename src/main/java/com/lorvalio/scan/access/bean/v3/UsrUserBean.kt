/*
 * Holds a user's phone, QR code and token for kotlinx serialization.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Username and face may be omitted and then default to null.
 */
@Serializable
data class UsrUserBean(val phone:String,val qrCode:String,var username:String?=null, val token:String, var face:String?=null)
