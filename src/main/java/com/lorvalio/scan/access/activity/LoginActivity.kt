/*
 * Signs a user in with a phone number and a verification code requested from MemberApi. A combined
 * text stream copies both inputs into the phone and authCode fields and enables the code button;
 * the login and code-button handlers read those fields when tapped. The code button starts a
 * countdown that owns the counting flag, and the text stream checks that flag so the button stays
 * disabled until the countdown ends. A successful login stores the token, QR code and user in
 * UserSession, returns RESULT_OK and replaces this screen with MainActivity.
 */
package com.lorvalio.scan.access.activity

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.applySchedulers
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.UsrUserBean
import com.lorvalio.scan.access.utils.UserSession
import retrofit2.HttpException

/**
 * 登录页面。
 */
class LoginActivity : BaseSwipeBackActivity() {
    /**
     * Current phone text, kept in sync by the combined text stream; the login handler and the
     * send-code request both read it.
     */
    private var phone: String = ""
    private var authCode: String = ""
    /**
     * Length of one countdown in seconds; it is reset to 60 on each code-button click before
     * startCountdown uses it as the take count.
     */
    private var countdownSeconds: Long = 60
    /**
     * True while a countdown runs; the text stream checks it so typing cannot re-enable the code
     * button mid-countdown.
     */
    private var counting: Boolean = false
    /**
     * Kept so a new countdown can dispose an older one that is still running.
     */
    private var countdownDisposable: Disposable? = null
    private lateinit var loadingAnimation: Animation

    override fun getLayoutId(): Int = R.layout.activity_login

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolbar, false)
        val toolBarTitle = findViewById<MarqueeTextView>(R.id.toolBarTitle)
        toolBarTitle.text = getString(R.string.login)
        val loadingBottomTextView = findViewById<TextView>(R.id.loading_tv_bottom)
        loadingBottomTextView.text = "正在登录..."
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate)
        val titleLlBack = findViewById<RelativeLayout>(R.id.title_ll_back)
        titleLlBack.visibility = View.GONE

        // ========== 响应式验证：实时监听输入变化 ==========
        val phoneInputTexts = findViewById<AppCompatEditText>(R.id.phone_text_input)
        val phoneInputChanges = phoneInputTexts?.let { RxTextView.textChanges(it) }
        val inputAuthCodeTexts = findViewById<AppCompatEditText>(R.id.vercode_text_input)
        val authCodeInputChanges = inputAuthCodeTexts?.let { RxTextView.textChanges(it) }

        // Fires whenever either field changes, once both have emitted; the result is used only for
        // its side effects, and the subscription is bound to this activity's scope provider. For
        // example, a valid phone typed 10 seconds into a countdown leaves the button disabled
        // because counting is still true.
        Observable.combineLatest(phoneInputChanges, authCodeInputChanges) { phoneText: CharSequence, authCodeText: CharSequence ->
            phone = phoneText.toString()
            authCode = authCodeText.toString()
            findViewById<TextView>(R.id.get_auth_code_btn).isEnabled =
                PlateNumberValidator.isValidPhone(phone) && !counting
        }.`as`(AutoDisposeUtil.scopeProvider(this)).subscribe()

        // ========== 登录按钮点击验证 ==========
        findViewById<TextView>(R.id.login_btn).setOnClickListener {
            // The empty check runs first, so the format toast below only appears for non-empty
            // input.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(authCode)) {
                ToastUtils.showToast(this, "电话号和验证码不能为空")
            } else {
                if (PlateNumberValidator.isValidPhone(phone) && PlateNumberValidator.isCodeValid(authCode)) {
                    val loginCheckBox = findViewById<CheckBox>(R.id.login_cb)
                    // The agreement box is checked last, only after both formats pass.
                    if (!loginCheckBox.isChecked) {
                        ToastUtils.showToast(this, "请勾选《同意酷码通服务条款》和《使用手册》")
                    } else {
                        // Disabling the button and showing the spinner stops a second tap from
                        // starting a parallel login; every path out of the coroutine below
                        // restores both.
                        findViewById<TextView>(R.id.login_btn).isEnabled = false
                        findViewById<View>(R.id.login_loading).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.loading_iv).startAnimation(loadingAnimation)
                        CoroutineLauncher.launch(this) {
                            try {
                                // The request body is a JSON object with these four string keys,
                                // serialized with the shared map serializer before it is wrapped
                                // for the API call.
                                val loginData = mapOf(
                                    "phone" to phone,
                                    "authCode" to authCode,
                                    "loginDeviceId" to IntentUtils2.getDeviceId(this@LoginActivity),
                                    "loginPlatform" to "1",
                                )
                                val serializer = JsonUtils2.mapSerializer()
                                val requestBody = RequestBodies.toRequestBody(
                                    JsonUtils2.json().stringify(serializer, loginData)
                                )
                                val loginRes = MemberApi.login(requestBody)
                                // A non-null data field counts as success; the form is restored
                                // before navigation.
                                loginRes.data?.let { bean ->
                                    findViewById<TextView>(R.id.login_btn).isEnabled = true
                                    findViewById<View>(R.id.login_loading).visibility = View.GONE
                                    // The token is stored before onLoginSuccess, so it is already
                                    // in place when the rest of the session is saved and
                                    // MainActivity starts.
                                    UserSession.saveToken(bean.token)
                                    onLoginSuccess(bean)
                                } ?: run {
                                    // A reply without a user restores the form and says why.
                                    findViewById<TextView>(R.id.login_btn).isEnabled = true
                                    findViewById<View>(R.id.login_loading).visibility = View.GONE
                                    ToastUtils.showError(this@LoginActivity, loginRes.message)
                                }
                            } catch (e: Exception) {
                                // Thrown errors, HTTP or otherwise, also restore the form before
                                // ErrorHandler reports them.
                                findViewById<TextView>(R.id.login_btn).isEnabled = true
                                findViewById<View>(R.id.login_loading).visibility = View.GONE
                                if (e is HttpException) {
                                    ErrorHandler.handle(this@LoginActivity, e)
                                } else {
                                    ErrorHandler.handle(this@LoginActivity, e)
                                }
                            }
                        }
                    }
                } else {
                    ToastUtils.showToast(this, "电话号或验证码格式不正确")
                }
            }
        }

        // ========== 获取验证码 + 倒计时 ==========
        val verifyCodeButton = findViewById<TextView>(R.id.get_auth_code_btn)
        // Clicks come through AutoDisposeUtil.throttleClicks bound to this activity's scope. Each
        // accepted click restarts the countdown and disables the button before the request is
        // sent, so the countdown runs even if sending fails.
        AutoDisposeUtil.throttleClicks(verifyCodeButton, AutoDisposeUtil.scopeProvider(this))
            .subscribe {
                countdownSeconds = 60
                findViewById<TextView>(R.id.get_auth_code_btn).text = "60秒"
                startCountdown()
                findViewById<TextView>(R.id.get_auth_code_btn).isEnabled = false

                CoroutineLauncher.launch(this) {
                    try {
                        UserSession.saveToken("")
                        val res = MemberApi.sendCode(phone)
                        // Only HTTP 200 counts as sent; any other status shows the error body, and
                        // a thrown exception goes to ErrorHandler. The countdown keeps running in
                        // both failure cases.
                        if (res.code() == 200) {
                            ToastUtils.showSuccess(this@LoginActivity, "发送成功")
                        } else {
                            ToastUtils.showError(this@LoginActivity, res.errorBody())
                        }
                    } catch (e: Exception) {
                        if (e is HttpException) {
                            ErrorHandler.handle(this@LoginActivity, e)
                        } else {
                            ErrorHandler.handle(this@LoginActivity, e)
                        }
                    }
                }
            }

        // ========== 用户协议跳转 ==========
        setupLicenseText()
    }

    /**
     * Builds the agreement line with two tappable titles; each opens WebViewActivity with a title
     * and a relative page path.
     */
    private fun setupLicenseText() {
        val licenseText = "我同意《酷码通用户协议》及《隐私政策》"
        val ssb = SpannableStringBuilder().apply {
            append(licenseText)

            val protocolClickable = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(IntentUtils2.createIntent(
                        this@LoginActivity, WebViewActivity::class.java,
                        "title" to "用户协议",
                        "url" to "static/file/xieyi2/index.html",
                    ))
                    overridePendingTransition(
                        com.lorvalio.core.R.anim.translation_right_in,
                        com.lorvalio.core.R.anim.translation_right_out,
                    )
                }
            }

            val privacyClickable = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(IntentUtils2.createIntent(
                        this@LoginActivity, WebViewActivity::class.java,
                        "title" to "隐私政策",
                        "url" to "static/file/yinsi/index.html",
                    ))
                    overridePendingTransition(
                        com.lorvalio.core.R.anim.translation_right_in,
                        com.lorvalio.core.R.anim.translation_right_out,
                    )
                }
            }

            // The offsets follow the string above. Characters 3 through 11 are the first bracketed
            // title, brackets included, and index 12 is the joining character. Characters 13
            // through 18 are the second bracketed title. End offsets 12 and 19 are exclusive.
            setSpan(protocolClickable, 3, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(privacyClickable, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(NoUnderlineSpan(), 3, 12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(NoUnderlineSpan(), 13, 19, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.parseColor("#F08D00")), 3, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.parseColor("#F08D00")), 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the text
        // would be styled but would not respond.
        findViewById<TextView>(R.id.licenseBtn).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.licenseBtn).text = ssb
    }

    @SuppressLint("SetTextI18n")
    private fun startCountdown() {
        // Disposing any running countdown stops two timers from updating the button or the
        // counting flag at once.
        countdownDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        counting = true

        // interval emits 0, 1, 2 … one second apart, and take stops after countdownSeconds items.
        // With 60, the first tick at 1 second shows "60秒" (60 − 0) and the last, at 60 seconds,
        // shows "1秒" (60 − 59); completion then restores the button.
        val countObservable = Observable.interval(1, java.util.concurrent.TimeUnit.SECONDS)
            .take(countdownSeconds)
        // The disposable is kept for the check at the start of this method; the subscription is
        // also bound to this activity's scope provider.
        countdownDisposable = countObservable.applySchedulers()
            .`as`(AutoDisposeUtil.scopeProvider(this))
            .subscribe({
                findViewById<TextView>(R.id.get_auth_code_btn).text = "${countdownSeconds - it}秒"
            }, {
                // On error the button is reset just as on completion, and then the error is
                // reported.
                counting = false
                findViewById<TextView>(R.id.get_auth_code_btn).text = "获取验证码"
                findViewById<TextView>(R.id.get_auth_code_btn).isEnabled = true
                ErrorHandler.handle(this, it)
            }, {
                // Completion clears counting and re-enables the button whether or not the current
                // phone text is valid; the text stream only checks validity again on the next
                // edit.
                counting = false
                findViewById<TextView>(R.id.get_auth_code_btn).text = "获取验证码"
                findViewById<TextView>(R.id.get_auth_code_btn).isEnabled = true
            })
    }

    /**
     * Saves the QR code and the full user after the caller has saved the token, then reports
     * RESULT_OK to the activity that started this one.
     */
    private fun onLoginSuccess(bean: UsrUserBean) {
        UserSession.saveQrCode(bean.qrCode)
        UserSession.saveUser(bean)
        setResult(Activity.RESULT_OK)
        goToMain()
    }

    /**
     * Starts MainActivity and finishes this one, so Back does not return to the login form; the
     * fade transition is set right after both calls so it applies to this switch.
     */
    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        overridePendingTransition(R.anim.alpha_0_1, R.anim.alpha_1_0)
    }
}
