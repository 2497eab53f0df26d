/*
 * Holds a notice's title, content and creation time for kotlinx serialization.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is missing.
 */
@Serializable
data class NoticeBean(
    val content: String,
    val createTime: String,
    val title: String
)
