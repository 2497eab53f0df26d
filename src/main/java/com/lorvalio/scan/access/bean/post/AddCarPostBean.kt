/*
 * Holds the fields of an add-car request for kotlinx.serialization, each defaulting to an empty
 * string.
 */
package com.lorvalio.scan.access.bean.post

import kotlinx.serialization.Serializable

@Serializable
data class AddCarPostBean(
    var carNo: String = "",
    var carType: String = "",
    var modal: String = "",
    var note: String = "",
    var photos: String = "",
    var scenceUserId: String = ""
)
