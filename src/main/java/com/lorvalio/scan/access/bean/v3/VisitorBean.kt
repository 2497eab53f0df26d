package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * 访客临时码封装实体类
 * 用于承载访客临时码核心信息，并实现序列化接口
 * 包含访客基本信息、访问时间、有效次数等核心业务字段
 */
@Serializable
data class VisitorBean(
    /**
     * 创建时间
     */
    val createTime: String? = "",

    /**
     * 房屋id
     */
    val houseId: String? = "",

    /**
     * 访问位置名字
     */
    val houseLocationName: String? = "",

    val id: String? = "",

    val invalidDate: String? = "",

    val name: String? = "",

    /**
     * 人数
     */
    val numPeople: Int? = 0,

    val phone: String? = "",

    /**
     * 临时码
     */
    val visitQrCode: String? = "",

    val visitTime: String? = "",

    val effectNum: Int = 0,

    /**
     * 车牌
     */
    val plateNum: String? = "",

    /**
     * 备注
     */
    val note: String? = ""

) : java.io.Serializable
