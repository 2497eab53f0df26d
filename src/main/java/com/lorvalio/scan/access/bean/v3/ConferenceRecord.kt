package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a default, so kotlinx decoding accepts missing keys, while
 * java.io.Serializable also allows standard Java object serialization.
 */
@Serializable
data class ConferenceRecord(
    val id: String? = null,
    val devIds: String? = null,
    val validDate: String? = null,
    val startDate: String? = null,
    val title: String? = null,
    val createTime: String? = null,
    val viewPerson: String? = null,
    val passAddress: String? = "",  //返回空字符串
    val address: String? = ""  //返回空字符串
) : java.io.Serializable
