/*
 * Extension on AddNewMembersActivity that loads the house links for a scene and fills
 * address_spinner with them. It selects the entry whose houseId matches the activity's houseId,
 * then locks the spinner and schedules message 1 on handler. Any failure is passed to
 * ErrorHandler.
 */
package com.lorvalio.scan.access.activity

import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import kotlinx.android.synthetic.main.activity_add_new_members.*
import retrofit2.HttpException

internal suspend fun AddNewMembersActivity.loadAddresses(scenceId: String) {
    try {
        // A null data field returns early, so the spinner is left unset and no message is posted.
        val data: List<HouseLinkInfo> = MemberApi.getHouseLinks(scenceId, listOf("1", "2")).data ?: return
        address_spinner.adapter = OptionAdapter(data.map(::HouseItem))
        address_spinner.onItemSelectedListener = HouseSelectedListener(data, this)
        var i = 0
        // The loop does not break, so if several entries share houseId, the last match stays
        // selected.
        while (i < data.size) {
            if (houseId == data[i].houseId) {
                address_spinner.setSelection(i)
            }
            i += 1
        }
        // The house is preselected and cannot be changed here
        address_spinner.isEnabled = false
        // Posts message 1 to handler after 200 ms, once the spinner and selection are set.
        handler.sendEmptyMessageDelayed(1, 200)
    } catch (e: Exception) {
        if (e is HttpException) {
            ErrorHandler.handle(this, e)
        } else {
            ErrorHandler.handle(this, e)
        }
    }
}
