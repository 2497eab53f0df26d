/*
 * Shows a conference invitation built from a ConferenceBean passed in the launching intent, and
 * lets the user share a screenshot of it. initView fills the text fields, defers fetchQrCode until
 * the code view runs its posted task, and sends throttled clicks on the toolbar's right button to
 * ShareClickConsumer. fetchQrCode downloads and decodes the QR image into qrCodeBitmap. The
 * consumer uses that field only as a gate: sharing is refused until a bitmap exists, and then
 * needs an SD card and storage write permission.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.toast.showError
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.ImageViewUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.SettingsUtil
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.linphone.api.DeviceApi
import com.lorvalio.scan.access.bean.v3.ConferenceBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.R
import io.reactivex.functions.Consumer

class ConferenceInviteActivity : BaseSwipeBackActivity() {

	/**
	 * If the "conferenceBean" extra is absent, casting null to the non-null type throws on first
	 * access, which happens in initView.
	 */
	private val conferenceBeanLazy = lazy {
		intent.getSerializableExtra("conferenceBean") as ConferenceBean
	}

	private val scenceDetailLazy = lazy {
		intent.getSerializableExtra("scenceDetail") as ScenceDetail
	}

	override fun initView(savedInstanceState: Bundle?) {
		super.initView(savedInstanceState)
		val toolBar = findViewById<Toolbar>(R.id.toolBar)
		initToolbar(toolBar)
		findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "会议邀请"
		findViewById<TextView>(R.id.right_text_btn).visibility = View.VISIBLE
		findViewById<TextView>(R.id.right_text_btn).text = getString(R.string.send)
		findViewById<TextView>(R.id.right_text_btn).setTextColor(Color.parseColor("#333333"))

		findViewById<View>(R.id.conference_invite).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
		findViewById<TextView>(R.id.conference_invite_title).text = conferenceBean.title
		findViewById<TextView>(R.id.conference_invite_address).text = conferenceBean.address
		findViewById<TextView>(R.id.conference_invite_start_time).text =
			"开始:${conferenceBean.startDate}"
		findViewById<TextView>(R.id.conference_invite_end_time).text =
			"结束:${conferenceBean.validDate}"
		// Posting runs the fetch after initView returns rather than inside it.
		findViewById<ImageView>(R.id.conference_invite_code).post {
			fetchQrCode()
		}
		findViewById<TextView>(R.id.right_text_btn).apply {
			// Clicks are throttled, and the subscription is given a scope provider built from this
			// activity.
			AutoDisposeUtil.throttleClicks(this,
				AutoDisposeUtil.scopeProvider(this@ConferenceInviteActivity)
			).subscribe(ShareClickConsumer())
		}
	}

	private var qrCodeBitmap: Bitmap? = null

	private fun fetchQrCode() {
		CoroutineLauncher.launch(this@ConferenceInviteActivity) {
			DeviceApi.getConferenceQrCode(conferenceBean.id!!).let {
				// Only HTTP 200 is decoded; any other code shows the error body instead. If
				// decodeStream returns null, qrCodeBitmap stays null and sharing is refused.
				if (it.code() == 200) {
					it.body()?.byteStream()?.let { inputStream ->
						val bitmap = BitmapFactory.decodeStream(inputStream)
						findViewById<ImageView>(R.id.conference_invite_code).setImageBitmap(bitmap)
						qrCodeBitmap = bitmap
					}
				} else {
					this@ConferenceInviteActivity.showError(it.errorBody())
				}
			}
		}
	}

	override fun getLayoutId(): Int = R.layout.activity_conference_invite

	inner class ShareClickConsumer : Consumer<Unit> {
		override fun accept(click: Unit) {
			// The check is only a gate; what gets shared is a screenshot of the whole invitation
			// layout, not this bitmap.
			qrCodeBitmap.let {
				if (it == null) {
					this@ConferenceInviteActivity.showToast("二维码创建失败,无法分享")
					return@let
				}

				if (IntentUtils2.hasSdCard()) {
					easyRequestPermission(
						arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
						{
							// Permission denied: offer to open the settings page
							CoroutineLauncher.launch(this@ConferenceInviteActivity) {
								// The dialog call suspends inside the coroutine, and settings open
								// only when it returns true.
								if (supportFragmentManager.showConfirmDialog(
										"requestPermission",
										"存储权限被拒绝,立即到设置页面开启?"
									)
								) {
									SettingsUtil.openAppSettings(this@ConferenceInviteActivity)
								}
							}
						}) {
						// Permission granted: share a screenshot of the invitation
						try {
							findViewById<LinearLayout>(R.id.conference_invite_shot_screen).let { view ->
								ImageViewUtil.viewToBitmap(view).also { bitmap ->
									IntentUtils2.shareImage(this@ConferenceInviteActivity, bitmap)
								}
							}
						} catch (e: Exception) {
							// Any exception from capturing the view or starting the share lands
							// here with the same toast.
							this@ConferenceInviteActivity.showToast("未找到可以分享的应用")
							e.printStackTrace()
						}
					}
				} else {
					this@ConferenceInviteActivity.showToast("无SD卡,无法分享")
				}
			}
		}
	}

	/**
	 * Declared after initView, but the lazy delegate reads the intent on first use, so this order
	 * is harmless.
	 */
	val conferenceBean by conferenceBeanLazy
	private val scenceDetail by scenceDetailLazy
}
