/*
 * Serializable payload holding one mutable enableInviteVisitor string, defaulting to "1".
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

/**
 * Because the field has a default, decoding succeeds when the field is absent.
 */
@Serializable
data class InviteBean(
    var enableInviteVisitor: String = "1"
)
