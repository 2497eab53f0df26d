package com.lorvalio.scan.access.activity.face

import com.baidu.idl.face.platform.ui.FaceLivenessActivity
import com.baidu.idl.face.platform.ui.utils.IntentUtils

/**
 * The face check of UploadFaceActivity: hands the best image over through IntentUtils and
 * answers with result code 101.
 */
class FaceLivenessExpActivity : FaceLivenessActivity() {

    /**
     * The caller must read the image from IntentUtils, as result 101 carries no Intent.
     */
    override fun onLivenessCompletion(bestImage: String) {
        IntentUtils.getInstance().bitmap = bestImage
        setResult(101)
        finish()
    }
}
