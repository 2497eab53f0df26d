/*
 * Carries one conference record as nullable strings; every field defaults to null, so fields
 * missing from serialized input stay null.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Also implements java.io.Serializable, so instances work with Java object streams too.
 */
@Serializable
data class ConferenceBean(
    val id: String?=null,
    val officeId: String?=null,//办公室Id
    val validDate: String?=null,//签到截止时间
    val startDate: String?=null,//开始时间
    val title: String?=null,//标题
    val content: String?=null,//内容
    val createUserName: String?=null,//创建人姓名
    val officeSerial: String?=null,//会议室编号
    val bindingAddress: String?=null,//IP地址
    val address: String?=null,//办公室名称
    val peopleNum: String?=null,//参加人数
    val createTime: String?=null,//创建时间

) : java.io.Serializable
