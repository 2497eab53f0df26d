package com.lorvalio.scan.access

import android.app.Application
import com.baidu.idl.face.platform.LivenessTypeEnum

class App : Application() {

    companion object {
        /** Liveness actions of the face screen; UploadFaceActivity resets them before each use. */
        val livenessTypes: MutableList<LivenessTypeEnum> = ArrayList()
        var qualityMode = 0
        var livenessRandom = false
        var sound = true
    }
}
