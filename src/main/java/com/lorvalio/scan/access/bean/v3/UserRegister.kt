/*
 * Carries user registration data as nullable strings through kotlinx.serialization.
 */
package com.lorvalio.scan.access.bean.v3

import kotlinx.serialization.Serializable

@Serializable
class UserRegister {
    /**
     * Private fields are still serialized, and a key missing from the input leaves its field null.
     */
    private var name: String? = null
    private var sex: String? = null
    private var phone: String? = null
    private var isAppUser: String? = null
    private var age: String? = null
    private var birthday: String? = null
    private var cardName: String? = null
    private var cardNo: String? = null
    private var scenceUserId: String? = null
    private var face: String? = null
    private var note: String? = null
    private var departmentId: String? = null
}
