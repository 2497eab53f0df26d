/*
 * initView lays out the toolbar, fills the owner field and routes clicks on the confirm button to
 * submit. submit checks the plate, then the phone, and stops with a warning at the first that
 * fails; otherwise it disables the button, posts the car in a coroutine and re-enables the button
 * whatever the outcome.
 */
package com.lorvalio.scan.access.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.post.AddCarPostBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.utils.UserSession
import java.util.Locale

/**
 * Adds a car to a scene (started by VisitorCarActivity for result with "scenceDetail"): the plate
 * and the owner's phone are posted as an AddCarPostBean; on success the screen closes with
 * RESULT_OK and the list reloads.
 */
class AddCarActivity : BaseSwipeBackActivity() {

    private val scenceDetail: ScenceDetail by lazy { intent.getSerializableExtra("scenceDetail") as ScenceDetail }

    override fun getLayoutId(): Int = R.layout.activity_add_car

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "添加车辆"
        initToolbar(findViewById<Toolbar>(R.id.toolBar))
        // The owner defaults to the signed-in account.
        findViewById<EditText>(R.id.add_car_owner).setText(UserSession.getAccount())
        AutoDisposeUtil.throttleClicks(findViewById(R.id.add_car_confirm), AutoDisposeUtil.scopeProvider(this))
            .subscribe { submit() }
    }

    private fun submit() {
        // Upper-cased with Locale.ROOT because the plate rule accepts only capital letters and a
        // fixed locale maps case the same on every device: "粤b12345" becomes "粤B12345", which
        // passes.
        val plate = findViewById<EditText>(R.id.add_car_no).text.toString().trim().uppercase(Locale.ROOT)
        val owner = findViewById<EditText>(R.id.add_car_owner).text.toString().trim()
        if (!PlateNumberValidator.isValidPlate(plate)) {
            ToastUtils.showWarning(this, "车牌号不合法")
            return
        }
        // The owner field must hold a mainland mobile number, not a name.
        if (!PlateNumberValidator.isValidPhone(owner)) {
            ToastUtils.showWarning(this, "车主手机号不合法")
            return
        }
        // The phone number goes in as scenceUserId.
        val post = AddCarPostBean(carNo = plate, scenceUserId = owner)
        // Disabled while the request runs so the same car isn't posted twice.
        findViewById<View>(R.id.add_car_confirm).isEnabled = false
        CoroutineLauncher.launch(this) {
            try {
                val body = RequestBodies.toRequestBody(JsonUtils2.json().stringify(AddCarPostBean.serializer(), post))
                val rsp = MemberApi.addCar(scenceDetail.id, body)
                // Only HTTP 200 counts as added; any other status shows the error body.
                if (rsp.code() == 200) {
                    ToastUtils.showSuccess(this@AddCarActivity, "添加成功")
                    setResult(Activity.RESULT_OK)
                    closePage()
                } else {
                    ToastUtils.showError(this@AddCarActivity, rsp.errorBody())
                }
            } catch (e: Exception) {
                // Exceptions from building the body or from the call land here.
                ErrorHandler.handle(this@AddCarActivity, e)
            } finally {
                // Runs after success too, even once closePage has been called.
                findViewById<View>(R.id.add_car_confirm).isEnabled = true
            }
        }
    }
}
