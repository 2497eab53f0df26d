/*
 * Models a serialized remote door record.
 */
package com.lorvalio.linphone.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class RemoteDoorBean(
    val id: String,
    val name: String,
    val detail: String,
    val status: Int,
    @SerialName("scene_name")
    val sceneName: String
){
    /**
     * Derived from status when built and never encoded; status 2 gives true.
     */
    @Transient
    val isStatusTwo = status == 2
}
