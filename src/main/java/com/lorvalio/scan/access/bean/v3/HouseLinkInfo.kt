package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * 门禁系统绑定的房屋
 */
@Serializable
data class HouseLinkInfo(
    val id: String? = "",
    val enableInviteVisitor: String? = "",
    val enableRemoteOpen: String? = "",
    val houseDetail: HouseDetail? = null,
    val houseId: String? = "",
    val type: String? = ""
)
