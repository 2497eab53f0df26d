/*
 * Holds one house-member record as nullable strings that kotlinx.serialization can encode and
 * decode and that Java serialization can also write.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to "" for most fields but to null for
 * overTime through cardNo; the enable flags stay strings, not booleans.
 */
@Serializable
data class HouseMemberBean(
    val createTime: String? = "",
    val id: String? = "",
    val enableInviteCar: String? = "",
    val enableInviteVisitor: String? = "",
    val enableRemoteOpen: String? = "",
    val houseId: String? = "",
    val departmentId: String? = "",
    val houseLocationName: String? = "",
    val name: String? = "",
    val overTime: String? = null,
    val birthday: String? = null,
    val phone: String? = null,
    val sex: String? = null,
    val type: String? = null,
    val status: String? = null,
    val cardName: String? = null,
    val cardNo: String? = null,
    val face: String? = "",
    val userId: String? = "",
    val note: String? = ""
) : java.io.Serializable
