/*
 * Holds five required string fields, decodable with kotlinx.serialization and also passable
 * through Java serialization.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

@Serializable
data class GovernmentPartBean(
    val id:String,
    val name:String,
    val phone:String,
    val adminName:String,
    val note:String
):java.io.Serializable
