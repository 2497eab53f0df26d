/*
 * Robolectric tests of the access app's account screens: help and web pages, feedback, version
 * info, sharing, avatar and face upload, and settings with logout. BackendTestRule starts a test
 * server for each test with a signed-in user. The tests read the server's recorded uploads, set
 * its forced status, and poll the main looper through waitFor until asynchronous replies have been
 * handled. Effects outside the screen are checked through Robolectric shadows: started intents,
 * the clipboard, toasts and activity results.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.graphics.drawable.BitmapDrawable
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.dialog.ConfirmDialog
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.fragment.SettingFragment
import org.robolectric.shadows.ShadowLooper
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.rowWithText
import com.lorvalio.scan.access.activity.face.FaceLivenessExpActivity
import com.lorvalio.scan.access.utils.ShareUtils
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    @get:Rule
    val backend = BackendTestRule()

    /**
     * Builds the activity with the optional intent and brings it to the resumed state.
     */
    private inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    @Test
    fun helpAndWebPagesShowTheirContent() {
        assertEquals("帮助", start<HelpActivity>().findViewById<MarqueeTextView>(R.id.toolBarTitle).text)
        val web = start<WebViewActivity>(Intent().putExtra("title", "用户协议").putExtra("url", "static/html/license.html"))
        assertEquals("用户协议", web.findViewById<MarqueeTextView>(R.id.toolBarTitle).text)
        // The page path is relative, so the WebView must load it joined to the test server's base
        // URL.
        assertEquals(backend.server.url() + "static/html/license.html", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun feedbackCopiesContactsAndCallsOnlyWithPermission() {
        val feedback = start<FeedbackActivity>()
        // The email icon must copy the shown address to the clipboard.
        feedback.findViewById<View>(R.id.feed_iv_email).performClick()
        val clipboard = feedback.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(feedback.findViewById<TextView>(R.id.feed_tv_email).text, clipboard.primaryClip!!.getItemAt(0).text)
        // The first phone click comes before CALL_PHONE is granted. Since the intent popped below
        // must be the call, that first click must start nothing.
        feedback.findViewById<View>(R.id.feed_iv_phone).performClick()
        shadowOf(feedback).grantPermissions(Manifest.permission.CALL_PHONE)
        feedback.findViewById<View>(R.id.feed_iv_phone).performClick()
        val call = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The call must dial the phone number shown on the page.
        assertEquals("tel:" + feedback.findViewById<TextView>(R.id.feed_tv_phone).text, call.dataString)
    }

    @Test
    fun versionPageLinksToFeedbackHelpAndAgreement() {
        val version = start<VersionUpdateActivity>()
        // Each row must open its own screen, and the agreement link must pass the relative license
        // path.
        assertEquals("3.0.24", version.findViewById<TextView>(R.id.current_version).text)
        version.findViewById<View>(R.id.version_ll_idea).performClick()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(version).nextStartedActivity.component!!.className)
        version.findViewById<View>(R.id.version_ll_help).performClick()
        assertEquals(HelpActivity::class.java.name, shadowOf(version).nextStartedActivity.component!!.className)
        version.findViewById<View>(R.id.version_tv_agreement).performClick()
        assertEquals("static/html/license.html", shadowOf(version).nextStartedActivity.getStringExtra("url"))
        // The new-version row is only clicked; nothing is asserted afterwards.
        version.findViewById<View>(R.id.new_version_ll).performClick()
    }

    @Test
    fun shareAppSharesItsQrCode() {
        // Mounted external storage and the write permission are in place before sharing. The QR
        // code is loaded from the server first, hence the wait.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val share = start<ShareAppActivity>()
        backend.waitFor { share.findViewById<ImageView>(R.id.share_qr_code_iv).drawable != null }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        share.findViewById<View>(R.id.share_send_friend).performClick()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser must wrap an intent with an image type.
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun avatarIsCroppedAndUploaded() {
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so the camera intent resolves.
        val cameraApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp)
        val photo = start<UpdatePhotoActivity>()
        shadowOf(photo).grantPermissions(Manifest.permission.CAMERA)
        photo.findViewById<View>(R.id.update_camera).performClick()
        val camera = shadowOf(photo).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The test writes the photo itself, a 400 by 300 JPEG, at the file path the screen reads
        // after the capture, before reporting RESULT_OK.
        val shot = File(Environment.getExternalStorageDirectory(), "DCIM/take-photo-file.jpg").apply { parentFile!!.mkdirs() }
        shot.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null)

        // The screen then asks for a crop. UCropActivity is run on that request and must already
        // have set RESULT_OK, and its result intent is handed back to the screen.
        val cropRequest = shadowOf(photo).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest.intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(photo).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // The upload is stored under the signed-in user's phone number. After it, the loading view
        // must hide, the avatar must be cached locally, and the settings screen must show it as a
        // bitmap.
        backend.waitFor { backend.server.avatars.containsKey("13800138000") }
        backend.waitFor { photo.findViewById<View>(R.id.layout_loading_photo).visibility == View.GONE }
        assertNotNull(ShareUtils.getAvatar(photo))
        val settings = start<SettingActivity>()
        backend.waitFor { settings.findViewById<ImageView>(R.id.iv_avatar).drawable is BitmapDrawable }
    }

    @Test
    fun galleryPicksWithoutAFilePathAreIgnored() {
        val photo = start<UpdatePhotoActivity>()
        // Registers a downloads documents provider so the picked URI counts as a document URI.
        val downloads = ComponentName("com.android.providers.downloads", "DownloadStorageProvider")
        shadowOf(photo.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.android.providers.downloads.documents"; packageName = downloads.packageName; name = downloads.className })
        shadowOf(photo.packageManager).addIntentFilterForProvider(downloads, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        val download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")
        assertTrue(DocumentsContract.isDocumentUri(photo, download))
        // Both picks in this test are delivered under request code 1.
        shadowOf(photo).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(download))
        // A provider whose rows have no file path column.
        val cursor = MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1)) }
        // Registers a provider under the authority gallery.example that answers every query with
        // that cursor.
        ShadowContentResolver.registerProviderInternal("gallery.example", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = cursor
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(photo).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery.example/images/1")))
        // The screen must close the cursor and, having no file path from either pick, start no
        // activity.
        assertTrue(cursor.isClosed)
        assertNull(shadowOf(photo).nextStartedActivity)
    }

    @Test
    fun failedUploadsEndTheirLoadingAndLetTheUserRetry() {
        val photo = start<UpdatePhotoActivity>()
        val cropped = File(photo.cacheDir, "crop.jpg")
        cropped.outputStream().use { Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Every request to the server now fails with status 500.
        backend.server.forcedStatus = 500
        // Delivers a crop result in the form UCrop returns it: the output URI extra, pointing at a
        // 50 by 50 JPEG in the cache.
        shadowOf(photo).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, Intent().putExtra("com.yalantis.ucrop.OutputUri", Uri.fromFile(cropped)))
        backend.waitFor { photo.findViewById<View>(R.id.layout_loading_photo).visibility == View.GONE }
        // The failed upload must hide the loading view and show an error toast starting with the
        // cross mark.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✗"))

        val upload = start<UploadFaceActivity>()
        // The liveness screen is given one frame. The upload screen then receives the same request
        // and result codes the next test sees come from the liveness screen. The failed upload
        // must hide the loading view and leave the button enabled for a retry.
        start<FaceLivenessExpActivity>().onCameraFrame(Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888))
        shadowOf(upload).callOnActivityResult(30292, 101, null)
        backend.waitFor { upload.findViewById<View>(R.id.layout_loading).visibility == View.GONE }
        assertTrue(upload.findViewById<TextView>(R.id.upload_btn).isEnabled)
    }

    @Test
    fun faceIsCheckedBehindTheLicenceThenUploaded() {
        val upload = start<UploadFaceActivity>()
        upload.findViewById<View>(R.id.upload_btn).performClick()
        // Pressing upload before any liveness check must only show a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("初始化"))

        val liveness = start<FaceLivenessExpActivity>()
        // One 48 by 64 frame is enough for the liveness screen to finish with result code 101,
        // which is then passed to the upload screen.
        liveness.onCameraFrame(Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888))
        assertEquals(101, shadowOf(liveness).resultCode)
        shadowOf(upload).callOnActivityResult(30292, 101, null)
        // The face is stored on the server under the user's number. Afterwards the button must be
        // enabled again and show its re-register label.
        backend.waitFor { backend.server.faces.containsKey("13800138000") }
        backend.waitFor { upload.findViewById<TextView>(R.id.upload_btn).isEnabled }
        assertEquals("重新注册", upload.findViewById<TextView>(R.id.upload_btn).text)
    }

    /**
     * The manager is passed as a lambda so it is read again on every poll. The dialog is awaited
     * and answered, then the looper is drained so the answer gets handled.
     */
    private fun answerConfirm(activity: FragmentActivity, manager: () -> FragmentManager, button: Int) {
        backend.waitFor { manager().findFragmentByTag("logoutDialog") != null }
        (manager().findFragmentByTag("logoutDialog") as ConfirmDialog).requireView().findViewById<View>(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsShowTheUserOpenRowsAndLogOutOnConfirm() {
        // The scene extra supplies the name shown on screen, and the phone label comes from the
        // seeded session user.
        val scene = ScenceDetail(id = "s1", name = "青松小区", userName = "张三")
        val settings = start<SettingActivity>(Intent().putExtra("scenceDetail", scene))
        assertEquals("张三", settings.findViewById<TextView>(R.id.setting_name).text)
        assertEquals("手机号：13800138000", settings.findViewById<TextView>(R.id.setting_phone).text)
        // Lays out the settings list and clicks the row that carries the agreement text.
        settings.findViewById<RecyclerView>(R.id.settingsList).rowWithText("用户协议").performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        settings.findViewById<View>(R.id.logout_btn).performClick()
        answerConfirm(settings, { settings.supportFragmentManager }, com.lorvalio.core.R.id.cancel_btn)
        assertFalse(settings.isFinishing)
        // Sleeps for AutoDisposeUtil.THROTTLE_MS so the second logout click falls outside the
        // click throttle interval.
        Thread.sleep(AutoDisposeUtil.THROTTLE_MS)
        settings.findViewById<View>(R.id.logout_btn).performClick()
        answerConfirm(settings, { settings.supportFragmentManager }, com.lorvalio.core.R.id.confirm_btn)
        // Confirming must finish the screen with a result whose logout extra is true.
        assertTrue(settings.isFinishing)
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra("logout", false))
    }

    @Test
    fun settingsFragmentShowsTheServersAvatarAndLogsOut() {
        // Seeds an avatar for the user with the image bytes returned by the server's private qrPng
        // method, which is reached by reflection.
        backend.server.avatars["13800138000"] = backend.server.javaClass.getDeclaredMethod("qrPng", String::class.java)
            .apply { isAccessible = true }.invoke(backend.server, "avatar") as ByteArray
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SettingFragment()
        // commitNow attaches the fragment at once, so its view exists for the waits below.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        backend.waitFor { fragment.requireView().findViewById<ImageView>(R.id.iv_avatar123).drawable is BitmapDrawable }
        fragment.requireView().findViewById<View>(R.id.logout_btn123).performClick()
        // The fragment shows its dialog through its child fragment manager, and a confirmed logout
        // must set the host activity's result.
        answerConfirm(host, { fragment.childFragmentManager }, com.lorvalio.core.R.id.confirm_btn)
        assertTrue(shadowOf(host).resultIntent.getBooleanExtra("logout", false))
    }
}
