/*
 * Shows the user's settings screen and manages the profile avatar and logout. When the view is
 * created, the avatar is fetched from the server and shown in the avatar view. Tapping the avatar
 * opens a picture dialog, then uploads the chosen image as a Base64 string in a JSON body, and
 * fetches the avatar again after a 200 reply. A list shows the phone number, version, update check
 * and two help pages, with a divider between rows. Logout asks for confirmation, then hands a
 * result back to the hosting activity.
 */
package com.lorvalio.scan.access.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.BaseFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.bugly.beta.Beta
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.dialog.showPicDialog
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.BitmapEncoder
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.WebViewActivity
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.item.DividerItem
import com.lorvalio.scan.access.item.SettingItem
import com.lorvalio.scan.access.utils.UserSession
import retrofit2.HttpException

class SettingFragment : BaseFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.frament_setting
    }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        // The avatar request runs in a coroutine, so the image may arrive after the list below has
        // been built.
        loadAvatar()
        requireView().findViewById<ImageView>(R.id.iv_avatar123)
            .setOnClickListener { pickAndUploadAvatar() }
        val user = UserSession.getUser()
        // If the session has no user, or the user has no phone, the row shows this fallback text
        // instead.
        val phoneNum = user?.phone ?: "未知"
        val phone = SettingItem.SettingItemBuilder(R.drawable.icon_mine_phone, "手机号", phoneNum).build()
        val appVersion = SettingItem.SettingItemBuilder(R.drawable.icon_mine_setting, "版本信息", "3.0.24").build()
        // This row gets a click action instead of a value, so tapping it starts the update check.
        val checkUpdate = SettingItem.SettingItemBuilder(R.drawable.icon_check_update, "检查更新") {
            Beta.checkUpgrade(true, false)
        }.build()
        val license = SettingItem.SettingItemBuilder(R.drawable.icon_license, "用户协议") {
            // These title and url pairs are spread into the intent as extras for WebViewActivity,
            // which receives the url exactly as written here.
            val argument = arrayOf("title" to "用户协议", "url" to "static/html/license.html")
            // If the fragment is not attached to an activity, the tap does nothing.
            activity?.let { activity ->
                val intent = IntentUtils2.createIntent(activity, WebViewActivity::class.java, *argument)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
            }
        }.build()

        val useDoc = SettingItem.SettingItemBuilder(R.drawable.icon_mine_user, "使用说明") {
            val argument = arrayOf("title" to "App使用说明", "url" to "static/file/direction/index.html")
            activity?.let { activity ->
                val intent = IntentUtils2.createIntent(activity, WebViewActivity::class.java, *argument)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.translation_right_in, R.anim.translation_right_out)
            }
        }.build()
        // Rows appear in the order they are added: five setting rows with a divider between each
        // pair, four dividers in all.
        requireView().findViewById<RecyclerView>(R.id.settingsList123).apply {
            layoutManager = LinearLayoutManager(this@SettingFragment.context)
            bind {
                add(phone)
                add(DividerItem())
                add(appVersion)
                add(DividerItem())
                add(checkUpdate)
                add(DividerItem())
                add(license)
                add(DividerItem())
                add(useDoc)
            }
        }
        // Throttling drops quick repeated taps, and the subscription is bound to this fragment's
        // scope.
        AutoDisposeUtil.throttleClicks(requireView().findViewById<Button>(R.id.logout_btn123), AutoDisposeUtil.scopeProvider(this)).subscribe {
            CoroutineLauncher.launch(this@SettingFragment) {
                val logoutResult =
                    childFragmentManager.showConfirmDialog(
                        "logoutDialog",
                        getString(R.string.confirm_logout_hint)
                    )
                // The result is set before onBackPressed so that it is in place when the activity
                // finishes. The caller can read the "logout" extra as true.
                if (logoutResult) {
                    activity?.apply {
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("logout", true)
                        })
                    }
                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun pickAndUploadAvatar() {
        CoroutineLauncher.launch(this@SettingFragment) {
            // If the dialog gives no image, the coroutine ends without uploading anything.
            val photoPickUrl = showPicDialog(childFragmentManager, "SelectPicDialog") ?: return@launch
            // Decode the picked image and encode it for upload
            val encoded = context?.contentResolver?.openInputStream(photoPickUrl)
                ?.use { BitmapFactory.decodeStream(it) }
                ?.let { BitmapEncoder.encodeBase64(it) } ?: return@launch
            try {
                // The request body is a JSON object with a single key, "avatar", whose value is
                // the encoded image.
                val body = RequestBodies.toRequestBody(JsonUtils2.json().stringify(JsonUtils2.mapSerializer(), mapOf("avatar" to encoded)))
                val response = MemberApi.uploadAvatar(body)
                // Only a 200 status reloads the avatar. Any other status keeps the current image
                // and shows no message.
                if (response.code() == 200) {
                    loadAvatar()
                }
            } catch (e: Exception) {
                // Errors are logged. They are passed to ErrorHandler only while the fragment still
                // has a context.
                e.printStackTrace()
                when (e) {
                    is HttpException -> context?.let { ErrorHandler.handle(it, e) }
                    else -> context?.let { ErrorHandler.handle(it, e) }
                }
            }
        }
    }

    private fun loadAvatar() {
        CoroutineLauncher.launch(this@SettingFragment) {
            try {
                // The avatar comes back as a raw response body, which is read as a byte stream and
                // decoded into a bitmap.
                val avatarResp = MemberApi.getAvatar()
                if (avatarResp.code() == 200) {
                    val avatarInputStream = avatarResp.body()?.byteStream()
                    if (avatarInputStream != null) {
                        // The use block closes the stream after decoding.
                        val bitmap = avatarInputStream.use { BitmapFactory.decodeStream(it) }
                        requireView().findViewById<ImageView>(R.id.iv_avatar123).setImageBitmap(bitmap)
                    } else {
                        requireView().findViewById<ImageView>(R.id.iv_avatar123)
                            .setImageResource(R.drawable.header_icon_placeholder)
                    }
                } else {
                    // Any status other than 200 shows the placeholder and a toast built from the
                    // error body.
                    requireView().findViewById<ImageView>(R.id.iv_avatar123)
                        .setImageResource(R.drawable.header_icon_placeholder)
                    context?.let { ToastUtils.showError(it, avatarResp.errorBody()) }
                }
            } catch (e: Exception) {
                // A failed request leaves the image view unchanged and passes the error to
                // ErrorHandler if a context is still available.
                when (e) {
                    is HttpException -> context?.let { ErrorHandler.handle(it, e) }
                    else -> context?.let { ErrorHandler.handle(it, e) }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
