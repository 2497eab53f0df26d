/*
 * Runs face registration: it configures the face SDK's quality and liveness settings, opens a
 * liveness capture screen and reads the captured Base64 image back in onActivityResult. For the
 * signed-in user the image is decoded, uploaded as JSON behind a loading overlay, then cached in
 * app storage and shown; on a later visit the cached file is shown, or the image is fetched from
 * the server. With the "isOther" extra the screen only previews the capture, and confirm returns
 * the Base64 string to the caller with result code 112. The sdkReady flag, set by the SDK init
 * callbacks, gates capture launches.
 */
package com.lorvalio.scan.access.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.baidu.idl.face.platform.listener.IInitCallback
import com.baidu.idl.face.platform.ui.utils.IntentUtils
import com.baidu.idl.face.platform.utils.Base64Utils
import com.bumptech.glide.Glide
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.showError
import com.lorvalio.core.toast.showSuccess
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.BitmapEncoder
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.App
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.activity.face.FaceLivenessExpActivity
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import com.lorvalio.scan.access.manager.QualityConfigManager
import com.lorvalio.scan.access.utils.BitmapFileUtils
import com.lorvalio.scan.access.utils.UserSession

class UploadFaceActivity : BaseSwipeBackActivity() {

    /**
     * Loaded once in initView and started on the loading icon each time an upload begins.
     */
    private var loadingAnimation: Animation? = null
    /**
     * Bitmap decoded from the latest capture; it is uploaded, previewed and written to the cache
     * folder.
     */
    private var faceBitmap: Bitmap? = null
    /**
     * True when capturing for another household member; it switches the titles, the button texts
     * and the result flow.
     */
    private var isOtherUser: Boolean = false
    /**
     * Only its face field is read, as the preview image source in the isOther flow.
     */
    private var houseMember: HouseMemberBean? = null
    /**
     * Written only on the UI thread from the init callbacks; false until initSuccess runs.
     */
    private var sdkReady: Boolean = false
    private val licenseId = "YOUR_LICENSE_ID"
    private val licenseKey = "idl-license27.face-android"
    /**
     * Base64 string of the last capture, sent back on confirm; it stays empty if confirm is tapped
     * before any capture.
     */
    private var bestImage: String = ""

    override fun getLayoutId(): Int = R.layout.activity_upload_face

    override fun initView(savedInstanceState: Bundle?) {
        // Pads the app bar top by the status bar height so the toolbar sits below the status bar.
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "人脸注册"
        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolbar)

        // Must run before initFaceSdk, because configureFaceSdk copies App.livenessTypes into the
        // SDK config.
        configureLivenessTypes()
        initFaceSdk()

        isOtherUser = intent.getBooleanExtra("isOther", false)
        if (intent.getSerializableExtra("houseMemberBean") != null) {
            houseMember = intent.getSerializableExtra("houseMemberBean") as HouseMemberBean
        }

        if (isOtherUser) {
            findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "人脸采集"
            findViewById<TextView>(R.id.upload_btn).text = "人脸采集"
            findViewById<TextView>(R.id.upload_tv_confirm).visibility = View.VISIBLE
        }

        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate)

        // Taps before initSuccess only show a waiting toast; the subscription is bound to this
        // activity's lifecycle through the scope provider.
        AutoDisposeUtil.clicks(findViewById<TextView>(R.id.upload_btn), AutoDisposeUtil.scopeProvider(this))
            .subscribe {
                if (!sdkReady) {
                    showToast("初始化中，请稍候...")
                    return@subscribe
                }
                startLivenessActivity()
            }

        // Sends the capture back under the "bestImage" key with result code 112 and closes; this
        // button is made visible only in the isOther flow.
        AutoDisposeUtil.clicks(findViewById<TextView>(R.id.upload_tv_confirm), AutoDisposeUtil.scopeProvider(this))
            .subscribe {
                val data = Intent()
                data.putExtra("bestImage", bestImage)
                setResult(112, data)
                closePage()
            }

        // A non-blank face on the stored user counts as already registered: the button reads
        // re-register and the preview comes from the cached face.png, or from the server when that
        // file cannot be loaded. Without a face, and not isOther, the layout defaults stay.
        val face = UserSession.getUser()?.face
        if (!face.isNullOrBlank() && !isOtherUser) {
            findViewById<TextView>(R.id.upload_btn).text = "重新注册"
            // Reads from the same "face" folder that saveFaceImage writes into.
            val cachedBitmap = BitmapFileUtils.loadBitmap(getExternalFilesDir("face")!!.absolutePath + "/face.png")
            if (cachedBitmap != null) {
                findViewById<ImageView>(R.id.face_img).setImageBitmap(cachedBitmap)
            } else {
                fetchFaceImage()
            }
        } else if (isOtherUser) {
            Glide.with(this).load(houseMember?.face)
                .placeholder(R.mipmap.face_register)
                .into(findViewById<ImageView>(R.id.face_img))
        }
    }

    private fun configureLivenessTypes() {
        // Clearing first stops repeated opens from appending duplicates to the shared list; the
        // result is exactly two actions, head left then head right.
        App.livenessTypes.clear()
        App.livenessTypes.add(LivenessTypeEnum.HeadLeft)
        App.livenessTypes.add(LivenessTypeEnum.HeadRight)
    }

    private fun initFaceSdk() {
        // If the quality config cannot be loaded, SDK init is skipped, sdkReady stays false and
        // every capture tap only shows the waiting toast.
        val isSuccess = configureFaceSdk()
        if (!isSuccess) {
            showError("初始化失败 = json配置文件解析出错")
            return
        }
        // Both callbacks post to the UI thread before touching sdkReady or showing a toast.
        FaceSDKManager.getInstance().initialize(this, licenseId, licenseKey, object : IInitCallback {
            override fun initSuccess() {
                runOnUiThread { sdkReady = true }
            }

            override fun initFailure(errorCode: Int, errMsg: String) {
                runOnUiThread {
                    this@UploadFaceActivity.showError("初始化失败 = $errorCode, $errMsg")
                    sdkReady = false
                }
            }
        })
    }

    /**
     * Copies the thresholds of the config loaded for App.qualityMode into the SDK's shared config,
     * then adds fixed capture settings; it returns false only when that config is null, and leaves
     * the SDK config unchanged in that case.
     */
    private fun configureFaceSdk(): Boolean {
        val config = FaceSDKManager.getInstance().faceConfig
        val qualityMode = App.qualityMode
        val qualityConfigManager = QualityConfigManager.getInstance()
        qualityConfigManager.init(applicationContext, qualityMode)
        val json = qualityConfigManager.config ?: return false

        config.blurnessValue = json.blurness
        config.brightnessValue = json.brightness
        config.brightnessMaxValue = json.brightnessMax
        config.occlusionLeftEyeValue = json.occlusionLeftEye
        config.occlusionRightEyeValue = json.occlusionRightEye
        config.occlusionNoseValue = json.occlusionNose
        config.occlusionMouthValue = json.occlusionMouth
        config.occlusionLeftContourValue = json.occlusionLeftContour
        config.occlusionRightContourValue = json.occlusionRightContour
        config.occlusionChinValue = json.occlusionChin
        config.headPitchValue = json.headPitch
        config.headYawValue = json.headYaw
        config.headRollValue = json.headRoll

        // Fixed values that do not depend on the quality mode; the 480 by 640 crop gives a
        // portrait image with a 3:4 ratio.
        config.minFaceSize = 200
        config.notFaceValue = 0.6f
        config.eyeClosedValue = 0.7f
        config.cacheImageNum = 3
        config.livenessTypeList = App.livenessTypes
        config.livenessRandom = App.livenessRandom
        config.sound = App.sound
        config.scale = 1.0f
        config.cropHeight = 640
        config.cropWidth = 480
        config.enlargeRatio = 1.5f
        config.secType = 0
        config.timeDetectModule = 15000
        config.faceFarRatio = 0.4f
        config.faceClosedRatio = 1.0f

        // Writes the adjusted object back to the SDK manager.
        FaceSDKManager.getInstance().faceConfig = config
        return true
    }

    private fun startLivenessActivity() {
        // Request code 30292 is matched in onActivityResult, where only result code 101 counts as
        // a finished capture.
        startActivityForResult(
            IntentUtils2.createIntent(this, FaceLivenessExpActivity::class.java),
            30292
        )
        overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
    }

    /**
     * Used when the cached file is missing: on HTTP 200 the response stream is decoded straight
     * into the preview; any other code restores the placeholder and shows the error body;
     * exceptions go to ErrorHandler.
     */
    private fun fetchFaceImage() {
        CoroutineLauncher.launch(this@UploadFaceActivity) {
            try {
                val response = MemberApi.getFaceImage()
                if (response.code() == 200) {
                    val body = response.body()
                    if (body != null) {
                        findViewById<ImageView>(R.id.face_img)
                            .setImageBitmap(BitmapFactory.decodeStream(body.byteStream()))
                    }
                } else {
                    findViewById<ImageView>(R.id.face_img).isEnabled = true
                    findViewById<ImageView>(R.id.face_img).setImageResource(R.mipmap.face_register)
                    this@UploadFaceActivity.showError(response.errorBody())
                }
            } catch (e: Exception) {
                if (e is retrofit2.HttpException) {
                    ErrorHandler.handle(this@UploadFaceActivity, e)
                } else {
                    ErrorHandler.handle(this@UploadFaceActivity, e)
                }
            }
        }
    }

    /**
     * The overlay shown here is hidden again by uploadFaceBitmap when the request ends.
     */
    private fun showLoadingAndUpload() {
        findViewById<View>(R.id.layout_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loading_tv_bottom).text = "正在上传人脸"
        findViewById<ImageView>(R.id.loading_iv).startAnimation(loadingAnimation)

        if (faceBitmap != null) {
            uploadFaceBitmap(faceBitmap!!)
        } else {
            showError("请先采集人脸")
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The image is not carried in the result Intent; it is read from the SDK's IntentUtils
        // singleton, which onDestroy releases.
        if (resultCode == 101 && requestCode == 30292) {
            val imageString = IntentUtils.getInstance().bitmap
            // An empty string means the capture gave no image, so nothing is changed and the user
            // is asked to capture again.
            if (TextUtils.isEmpty(imageString)) {
                showError("人脸采集失败，请重新采集")
                return
            }
            bestImage = imageString!!
            faceBitmap = decodeBase64(imageString)
            if (faceBitmap != null) {
                // Collecting for another member only previews the image and waits for
                // confirmation. For the signed-in user the image is uploaded at once, with the
                // button disabled until the upload ends.
                if (isOtherUser) {
                    findViewById<TextView>(R.id.upload_btn).text = "重新采集"
                    // Shows the preview only; nothing is uploaded until the caller receives
                    // bestImage.
                    CoroutineLauncher.launch(this@UploadFaceActivity) {
                        findViewById<ImageView>(R.id.face_img).setImageBitmap(faceBitmap)
                    }
                } else {
                    // Blocks a new capture while the upload runs; success, an error response and
                    // an exception each enable the button again.
                    findViewById<TextView>(R.id.upload_btn).isEnabled = false
                    showLoadingAndUpload()
                    findViewById<ImageView>(R.id.face_img).setImageBitmap(faceBitmap)
                }
            }
        }
    }

    /**
     * The input is standard Base64 without line breaks (NO_WRAP); the decoded bytes are turned
     * into a bitmap with BitmapFactory.
     */
    private fun decodeBase64(input: String): Bitmap {
        val bytes = Base64Utils.decode(input, Base64.NO_WRAP)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return bitmap
    }

    /**
     * Runs only after an HTTP 200 upload: it shows the image, caches it under the name "face",
     * switches the button to re-register and enables it again.
     */
    private fun saveFaceImage() {
        findViewById<ImageView>(R.id.face_img).setImageBitmap(faceBitmap)
        val cacheDir = getExternalFilesDir("face")!!.absolutePath
        BitmapFileUtils.saveBitmap(faceBitmap, cacheDir, "face")
        findViewById<TextView>(R.id.upload_btn).text = "重新注册"
        showSuccess("人脸上传成功")
        findViewById<TextView>(R.id.upload_btn).isEnabled = true
    }

    /**
     * Sends a JSON object with the single key "face" holding the Base64 of the bitmap, for example
     * {"face":"<base64>"}; the overlay is hidden after a 200, after any other code and after an
     * exception.
     */
    private fun uploadFaceBitmap(face: Bitmap) {
        CoroutineLauncher.launch(this@UploadFaceActivity) {
            try {
                val data = mapOf("face" to BitmapEncoder.encodeBase64(face))
                val json = JsonUtils2.json().stringify(JsonUtils2.mapSerializer(), data)
                val body = RequestBodies.toRequestBody(json)
                val response = MemberApi.uploadFace(body)
                if (response.code() == 200) {
                    saveFaceImage()
                } else {
                    this@UploadFaceActivity.showError(response.errorBody())
                    findViewById<TextView>(R.id.upload_btn).isEnabled = true
                }
                findViewById<View>(R.id.layout_loading).visibility = View.GONE
            } catch (e: Exception) {
                findViewById<View>(R.id.layout_loading).visibility = View.GONE
                findViewById<TextView>(R.id.upload_btn).isEnabled = true
                if (e is retrofit2.HttpException) {
                    ErrorHandler.handle(this@UploadFaceActivity, e)
                } else {
                    ErrorHandler.handle(this@UploadFaceActivity, e)
                }
            }
        }
    }

    /**
     * Releases the SDK and the captured-image holder before the base teardown.
     */
    override fun onDestroy() {
        FaceSDKManager.getInstance().release()
        IntentUtils.getInstance().release()
        super.onDestroy()
    }
}
