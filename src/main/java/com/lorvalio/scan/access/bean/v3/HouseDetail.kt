/*
 * Decodes with kotlinx.serialization; only locationName must be present, while the other fields
 * may be absent or null.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

@Serializable
data class HouseDetail(
    val id: String? = "",
    val locationName: String,
    val buildingId: String? = "",
    val buildingName: String? = ""
)
