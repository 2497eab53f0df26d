/*
 * Serializable permission entry with no field defaults, so decoding needs all three fields
 * present.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

@Serializable
data class DevAuthorities(
    // 权限id
    val id: String,
    // 权限名称
    val name: String,
    // 是否开启邀请访客权限
    val enableInviteVisitor: String
)
