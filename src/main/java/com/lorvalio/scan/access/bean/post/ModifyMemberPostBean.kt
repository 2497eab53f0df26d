/*
 * Holds a house-link id and three permission flags as strings, serialized as the body of a
 * member-permission change.
 */
package com.lorvalio.scan.access.bean.post

import kotlinx.serialization.Serializable

/**
 * 修改用户权限关系post数据
 */
@Serializable
class ModifyMemberPostBean(
    var usrHouseLinkId: String="",//用户房屋关联id
    var enableInviteVisitor: String = "",  //是否可以邀请访客

    var enableInviteCar: String = "",      //是否允许预约车辆

    var enableRemoteOpen: String = ""      //是否允许远程开门
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal only when all four fields match; an added field must be compared here and hashed
        // below.
        return other is ModifyMemberPostBean &&
            usrHouseLinkId == other.usrHouseLinkId &&
            enableInviteVisitor == other.enableInviteVisitor &&
            enableInviteCar == other.enableInviteCar &&
            enableRemoteOpen == other.enableRemoteOpen
    }

    override fun hashCode(): Int {
        // Fields are folded in declaration order with multiplier 31; since they are var, changing
        // one while the bean sits in a hash set alters its hash.
        var result = usrHouseLinkId.hashCode()
        result = 31 * result + enableInviteVisitor.hashCode()
        result = 31 * result + enableInviteCar.hashCode()
        result = 31 * result + enableRemoteOpen.hashCode()
        return result
    }

    override fun toString(): String {
        return "ModifyMemberPostBean(usrHouseLinkId=$usrHouseLinkId, enableInviteVisitor=$enableInviteVisitor, enableInviteCar=$enableInviteCar, enableRemoteOpen=$enableRemoteOpen)"
    }

}
