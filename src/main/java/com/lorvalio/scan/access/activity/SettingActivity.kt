/*
 * Settings screen. It shows the user's avatar, phone number and optional scene name, a list of
 * setting rows that open other screens, and a logout button. The avatar comes from the URL stored
 * in ShareUtils through Glide; only when that is empty is it downloaded through MemberApi and
 * decoded here. Tapping the avatar first asks for storage permission, then opens
 * UpdatePhotoActivity for a result, and onActivityResult reloads the stored avatar afterwards.
 * Logout is confirmed in a dialog, then reports RESULT_OK with a "logout" flag to the caller,
 * clears cached face files and closes the screen.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.DividerItem
import com.lorvalio.scan.access.item.SettingItem
import com.lorvalio.scan.access.utils.UserSession
import com.lorvalio.scan.access.utils.clearCachedFile
import com.lorvalio.scan.access.utils.ShareUtils

import kotlinx.android.synthetic.main.activity_setting.*

import retrofit2.HttpException

class SettingActivity:BaseSwipeBackActivity() {
    /**
     * Stays null unless the launching intent carries a "scenceDetail" extra; the name field and
     * nothing else depends on it here.
     */
    private var sceneDetail: ScenceDetail?=null

    /**
     * Matched in onActivityResult only together with result code 2.
     */
    private  val sceneRequestCode=1

    /**
     * Request code for UpdatePhotoActivity; the avatar refresh in onActivityResult runs for any
     * request code, this one included.
     */
    private val photoRequestCode=2

    private val reservedRequestCode=1001

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }
    override fun initView(savedInstanceState: Bundle?) {

        //appbarlayout设置padding
        this.appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        this.toolBarTitle.text = "设置"
        initToolbar(toolBar)
        // TextUtils.isEmpty is true for both null and "", so the server download runs only when no
        // avatar URL is stored.
        if (! TextUtils.isEmpty( ShareUtils.getAvatar(this))) {
            Glide.with(this).load(ShareUtils.getAvatar(this)).into(iv_avatar)
        } else {
            loadAvatar()
        }

        // The extra is read twice, once for the null check and once for the cast.
        if (intent.getSerializableExtra("scenceDetail")!=null)
              sceneDetail=intent.getSerializableExtra("scenceDetail") as ScenceDetail
        iv_avatar.setOnClickListener {
            // The photo screen opens only after the storage permission is granted; a denial just
            // shows a toast and leaves the avatar unchanged.
            easyRequestPermission(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onPermissionDenied = {
                    showToast("必须先授权读写权限")

                },
                onPermissionGranted = {
                    startActivityForResult(IntentUtils2.createIntent(this, UpdatePhotoActivity::class.java), photoRequestCode)
                    overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)

                }
            )
        }

        val myNewPhoneNum = findViewById<TextView>(R.id.setting_phone)
        var phoneNum = UserSession.getUser()?.phone

        // Falls back to "未知" only when there is no user or no phone; an empty phone string still
        // shows as "手机号：".
        if (phoneNum == null)

            phoneNum = "未知"
        myNewPhoneNum.text="手机号：$phoneNum"
        // Without a scene detail the name view keeps whatever text the layout gives it.
        if (sceneDetail!=null){
            val myNewName=findViewById<TextView>(R.id.setting_name)
            myNewName.text=sceneDetail!!.userName
        }

        // The version shown is the fixed text "3.0.24", not a value read at runtime.
        val mVersionItem=SettingItem.SettingItemBuilder(R.mipmap.version_info,"版本信息","3.0.24") {
            startActivity(IntentUtils2.createIntent(this, VersionUpdateActivity::class.java))
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        }.build()
        val mShareAppItem = SettingItem.SettingItemBuilder(R.drawable.icon_share,"分享APP") {
            startActivity(IntentUtils2.createIntent(this, ShareAppActivity::class.java))
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)


        }.build()
        val mAgreementItem = SettingItem.SettingItemBuilder(R.mipmap.user_agreement,"用户协议") {
            startActivity(IntentUtils2.createIntent(this, WebViewActivity::class.java, "title" to "用户协议","url" to "static/file/xieyi2/index.html"))
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)

        }.build()
        val mPrivacyItem= SettingItem.SettingItemBuilder(R.mipmap.privacy,"隐私政策") {startActivity(IntentUtils2.createIntent(this, WebViewActivity::class.java, "title" to "隐私政策","url" to "static/file/yinsi/index.html"))
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        }.build()

        val mExplainItem= SettingItem.SettingItemBuilder(R.mipmap.use_explain,"使用说明") {
            startActivity(IntentUtils2.createIntent(this, WebViewActivity::class.java, "title" to "App使用说明", "url" to "static/file/direction/index.html"))
            overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        }.build()

        settingsList.layoutManager = LinearLayoutManager(this)
        // Rows appear in the order added: agreement, privacy, version, usage guide, share, with
        // one DividerItem between neighbours, so four dividers for five rows.
        settingsList.bind {
            add(mAgreementItem)
            add(DividerItem())
            add(mPrivacyItem)
            add(DividerItem())
            add(mVersionItem)
            add(DividerItem())
            add(mExplainItem)
            add(DividerItem())
            add(mShareAppItem)

        }

        // Clicks go through AutoDisposeUtil.throttleClicks, bound to this activity's scope
        // provider, before the dialog opens.
        AutoDisposeUtil.throttleClicks(logout_btn, AutoDisposeUtil.scopeProvider(this))
            .subscribe {
                CoroutineLauncher.launch(this@SettingActivity) {
                    val msgText = getString(R.string.confirm_logout_hint)
                    // The dialog result is awaited inside the coroutine; if the user declines,
                    // nothing else happens.
                    val confirmed = supportFragmentManager.showConfirmDialog("logoutDialog", msgText)
                    if (confirmed) {
                        // The result has to be set before onBackPressed so the caller receives
                        // RESULT_OK with logout = true.
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("logout", true)
                        })
                        clearCachedFile("face")
                        onBackPressed()
                    }
                }
            }
    }

    // Fetches the avatar from the server when no local one is stored
    private fun loadAvatar() {
        CoroutineLauncher.launch(this@SettingActivity) {
            try {
                val response = MemberApi.getAvatar()
                // Only status 200 counts as success; any other code, other 2xx codes included,
                // shows the placeholder and an error toast built from the error body.
                if (response.code() == 200) {
                    val body = response.body()
                    if (body != null) {
                        // BitmapFactory.decodeStream returns null for data it cannot decode, and
                        // in that case the image view is cleared rather than given the
                        // placeholder.
                        val bitmap = BitmapFactory.decodeStream(body.byteStream())
                        iv_avatar.setImageBitmap(bitmap)
                    } else {
                        iv_avatar.setImageResource(R.drawable.header_icon_placeholder)
                    }
                }else {
                    iv_avatar.setImageResource(R.drawable.header_icon_placeholder)
                    ToastUtils.showError(this@SettingActivity, response.errorBody())
                }
            } catch (e: java.lang.Exception) {
                // Any exception from the request or the decoding goes to ErrorHandler, and the
                // avatar keeps its current image.
                when(e) {
                    is HttpException -> ErrorHandler.handle(this@SettingActivity, e)
                    else -> ErrorHandler.handle(this@SettingActivity, e)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The returned "scenceBack" extra is cast straight to ScenceDetail, and its address is
        // written into the company_txt view of the list's first child.
        if (requestCode==sceneRequestCode&&resultCode==2){
            val sceneBack=data?.getSerializableExtra("scenceBack") as ScenceDetail
            val firstRow= settingsList.getChildAt(0)
            val companyTitle=(firstRow as ConstraintLayout).getViewById(R.id.company_txt) as MarqueeTextView
            companyTitle.text=sceneBack.address
        }
        // Runs after every result, so returning from UpdatePhotoActivity reloads the stored
        // avatar; unlike initView, there is no server download when the stored URL is empty.
        if (! TextUtils.isEmpty( ShareUtils.getAvatar(this))) {
            Glide.with(this).load(ShareUtils.getAvatar(this)).into(iv_avatar)
        }
    }


}
