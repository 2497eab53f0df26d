/*
 * Holds the fields of a conference-creation request, serializable both through kotlinx
 * serialization and Java serialization.
 */
package com.lorvalio.scan.access.bean.post

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On the wire bindingAddress is named "address", invalidDate "validDate", and the nullable devIds
 * "officeId".
 */
@Serializable
data class CreateConference(
    var title: String = "",
    @SerialName("address")
    var bindingAddress: String = "",
    var startDate: String = "",
    @SerialName("validDate")
    var invalidDate: String = "",
    var planPerson: Int = 0,
    @SerialName("officeId")
    var devIds: String? = ""
) : java.io.Serializable
