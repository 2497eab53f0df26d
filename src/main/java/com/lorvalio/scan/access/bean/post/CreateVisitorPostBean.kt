package com.lorvalio.scan.access.bean.post

import kotlinx.serialization.Serializable

/**
 * Serializable data holder; defaults let a bean be built empty and filled field by field, and
 * houseId alone may be null.
 */
@Serializable
data class CreateVisitorPostBean(
    var name: String = "",  //来访人名称
    var phone: String = "", //来访人手机号
    var numPeople: Int = 0, //来访人数
    var plateNum: String = "",  //车牌号
    var houseId: String? = "",  // 归属地址ID
    var visitTime: String = "", // 来访时间
    var invalidDate: String = "",   // 失效时间
    var effectNum: Int = 0, //有效次数
    var note: String = ""  //备注
)
