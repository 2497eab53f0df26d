package com.lorvalio.scan.access

import android.app.Application
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.lorvalio.linphone.manager.LinphoneManager
import com.lorvalio.scan.access.utils.UserSession
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.bugly.Bugly

/**
 * onCreate runs once per process, before any activity is created.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Added first so the steps below can log.
        Logger.addLogAdapter(AndroidLogAdapter())
        UserSession.init(this)
        // Bugly's crash report and upgrade check (Beta.checkUpgrade) need it started first.
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false)
        LinphoneManager.startLinphone(this)
    }

    companion object {
        /** Liveness actions of the face screen; UploadFaceActivity resets them before each use. */
        val livenessTypes: MutableList<LivenessTypeEnum> = ArrayList()
        /**
         * Process-wide and in memory only: these return to their defaults whenever the process
         * restarts.
         */
        var qualityMode = 0
        var livenessRandom = false
        var sound = true
    }
}
