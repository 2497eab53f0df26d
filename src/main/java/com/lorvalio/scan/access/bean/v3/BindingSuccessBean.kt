/*
 * Serializable by both kotlinx.serialization and Java serialization; both ids may be null.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

@Serializable
data class BindingSuccessBean(

    val id: String? = null,

    val userId: String? = null //当前绑定用户id

) :
    java.io.Serializable
