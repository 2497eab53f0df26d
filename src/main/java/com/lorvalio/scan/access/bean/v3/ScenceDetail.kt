package com.lorvalio.scan.access.bean.v3

/**
 * 获取场景信息
 */
@kotlinx.serialization.Serializable
data class ScenceDetail(
    val address: String = "",
    val userName: String = "",
    val longitude: String? = "",
    val latitude: String? = "",
    val id: String,
    val name: String,
    val note: String? = null,
    val type: String? = "1", //默认1
    val scenceUserId: String? = ""
):java.io.Serializable
