/*
 * Car record decoded by kotlinx.serialization, which fills every backing field, private ones
 * included; other code can only read carNo, id and status.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

@Serializable
class UserCar {
    var carNo: String? = null
        private set
    private var carType: String? = null
    var id: String? = null
        private set
    private var modal: String? = null
    private var photo: String? = null
    var status: String? = null
        private set
}
