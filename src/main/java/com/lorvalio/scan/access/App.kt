package com.lorvalio.scan.access

import android.app.Application
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.lorvalio.linphone.manager.LinphoneManager
import com.lorvalio.scan.access.utils.UserSession

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        UserSession.init(this)
        LinphoneManager.startLinphone(this)
    }

    companion object {
        /** Liveness actions of the face screen; UploadFaceActivity resets them before each use. */
        val livenessTypes: MutableList<LivenessTypeEnum> = ArrayList()
        var qualityMode = 0
        var livenessRandom = false
        var sound = true
    }
}
