/*
 * Holds a flat record of string fields as a kotlinx-serializable data class, with every property
 * defaulted so an instance can be built with no arguments.
 */
package com.lorvalio.scan.access.bean.post

import kotlinx.serialization.Serializable

/**
 * Only houseId is nullable, and the three enable flags are strings defaulting to "0" rather than
 * booleans.
 */
@Serializable
data class BindMemberPostBean(
    var id: String = "",
    var name: String = "",
    var cardName: String = "",
    var cardNo: String = "",
    var phone: String = "",
    var birthday: String = "",
    var departmentId: String = "",
    var departmentName: String = "",
    var sex: String = "",
    var houseId: String? = "",
    var overTime: String = "",
    var type: String = "",
    var enableInviteVisitor: String = "0",
    var enableInviteCar: String = "0",
    var enableRemoteOpen: String = "0",
    var note: String = ""
)
