/*
 * Base screen for Linphone calls that closes itself when no call is active. It fetches the
 * caller's device info and avatar, and can request a door opening. Subclasses implement the three
 * abstract setters, which receive each result, or null or false on failure. Both network calls run
 * in coroutines started through CoroutineLauncher with this activity.
 */
package com.lorvalio.linphone.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.lorvalio.core.activity.SuperActivity
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.linphone.api.DeviceApi
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.linphone.bean.DeviceInfoBean
import com.lorvalio.linphone.manager.LinphoneManager
import org.linphone.core.Address
import org.linphone.core.Core

abstract class BaseCallActivity : SuperActivity() {

    protected val mLinphoneManager: LinphoneManager? by lazy { LinphoneManager.getInstance() }
    protected val mCore: Core? by lazy { mLinphoneManager?.core }

    abstract fun setAvatar(avatar: Bitmap?)
    abstract fun setDoorOpened(opened: Boolean)
    abstract fun setDeviceInfo(deviceInfo: DeviceInfoBean?)

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // With no core or zero calls there is nothing to show, so the activity finishes at once.
        if (mCore == null || mCore!!.callsNb == 0) {
            finish()
            return
        }
    }

    protected fun loadCallerInfo(remoteAddress: Address) {
        val incomingNumber = remoteAddress.username
        CoroutineLauncher.launch(this) {
            try {
                val deviceInfo = DeviceApi.getDeviceInfo(incomingNumber).data
                setDeviceInfo(deviceInfo)

                // The callee is this device's own identity from the default proxy, and an empty
                // name is sent when any link in that chain is null.
                val calleeUsername = mCore?.defaultProxyConfig?.identityAddress?.username ?: ""
                val response = DeviceApi.getAvatar(calleeUsername, incomingNumber)
                // Only HTTP 200 counts as success. use closes the stream after decoding, and
                // decodeStream may still hand null to setAvatar.
                if (response.code() == 200) {
                    response.body()?.byteStream()?.use {
                        setAvatar(BitmapFactory.decodeStream(it))
                    }
                } else {
                    setAvatar(null)
                    ToastUtils.showError(this@BaseCallActivity, response.errorBody())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure after device info was already set still resets it to null, together
                // with the avatar.
                setDeviceInfo(null)
                setAvatar(null)
            }
        }
    }

    protected fun openDoor(doorId: String) {
        CoroutineLauncher.launch(this) {
            try {
                val response = MemberApi.openDoor(doorId)
                // Any status other than 200, and any exception, reports the door as not opened.
                if (response.code() == 200) {
                    setDoorOpened(true)
                } else
                    setDoorOpened(false)
            } catch (e: Exception) {
                e.printStackTrace()
                setDoorOpened(false)
            }

        }
    }
}
