package com.lorvalio.linphone.activity

import android.graphics.Bitmap
import android.os.Bundle
import com.lorvalio.linphone.R
import com.lorvalio.linphone.bean.DeviceInfoBean
import kotlinx.android.synthetic.main.activity_linphone_call.*

/**
 * The incoming call screen: the calling door station and its picture, and a button that opens
 * that station's door. The end-of-call cleanup in LinphoneManager finishes it.
 */
class CallActivity : BaseCallActivity() {

    private var doorId: String? = null

    override fun getLayoutId() = R.layout.activity_linphone_call

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // super.initView may already have finished the screen; nothing more is set up then.
        if (isFinishing) return
        val manager = mLinphoneManager!!
        // A ringing call comes first, otherwise the stored incoming call. Neither means there is
        // no call to show.
        val call = manager.ringingCall ?: manager.currentIncomingCall
        if (call == null) {
            finish()
            return
        }
        manager.currentIncomingCall = call
        // LinphoneManager turns the mic off at the end of every call, so each call screen turns it on.
        mCore!!.enableMic(true)
        // doorId stays null until a device is known, so a tap before then does nothing.
        call_open_door.setOnClickListener { doorId?.let { openDoor(it) } }
        loadCallerInfo(call.remoteAddress)
    }

    override fun setDeviceInfo(deviceInfo: DeviceInfoBean?) {
        doorId = deviceInfo?.id
        // trim drops the trailing space when devName is null.
        call_device_info.text = deviceInfo?.let { "${it.scenceName} ${it.devName.orEmpty()}".trim() }
            ?: getString(R.string.call_unknown_device)
        // Only a known device's door can be opened.
        call_open_door.isEnabled = deviceInfo != null
    }

    override fun setAvatar(avatar: Bitmap?) {
        call_avatar.setImageBitmap(avatar)
    }

    override fun setDoorOpened(opened: Boolean) {
        call_door_state.setText(if (opened) R.string.call_door_opened else R.string.call_door_open_failed)
    }
}
