/*
 * A dialog fragment for creating a visitor in a scene. It collects the name, phone, optional
 * plate, headcount, validity period and house, and posts them to create the visitor. Text-change
 * subscriptions and spinner listeners write each input straight into one shared post bean, while
 * the house spinner is filled asynchronously from the scene's house links and remembers the chosen
 * entry. On confirm, createVisitor checks the bean field by field and sends it only if every check
 * passes; on success it passes the returned visitor to callback and dismisses. showVisitorDialog
 * wraps this flow in a suspend call.
 */
package com.lorvalio.scan.access.dialog

import android.os.Bundle
import androidx.fragment.app.BaseDialogFragment
import androidx.fragment.app.FragmentManager
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.rx.RxTextView
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.DateUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.VisitorManageActivity
import com.lorvalio.scan.access.adapter.HouseLabelProvider
import com.lorvalio.scan.access.adapter.OptionAdapter
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.post.CreateVisitorPostBean
import com.lorvalio.scan.access.bean.v3.HouseLinkInfo
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.VisitorBean
import kotlinx.android.synthetic.main.dialog_create_visitor.*
import retrofit2.HttpException

class CreateVisitorDialog : BaseDialogFragment() {
    /**
     * Single request object that every listener in the dialog writes into and that createVisitor
     * serializes as it stands when confirm is tapped.
     */
    private val postBean = CreateVisitorPostBean()
    /**
     * Stays null until the house spinner reports a selection, which can only happen after
     * loadHouses has filled it.
     */
    private var selectedHouse: HouseLinkInfo? = null
    /**
     * Receives the created visitor before the dialog dismisses itself; showVisitorDialog uses it
     * to capture its result.
     */
    var callback: ((VisitorBean) -> Unit)? = null

    override fun getLayoutRes(): Int = R.layout.dialog_create_visitor

    override fun initViewCreated(savedInstanceState: Bundle?) {
        // May be null if the dialog was built without arguments; then no houses load and confirm
        // does nothing.
        val scenceId = arguments?.getString("scenceId")

        // 加载住户房屋列表
        if (scenceId != null) loadHouses(scenceId)

        // Both click streams are throttled and disposed with the fragment's scope, so rapid double
        // taps and late clicks after teardown are ignored.
        AutoDisposeUtil.throttleClicks(cancel_btn, AutoDisposeUtil.scopeProvider(this)).subscribe {
            activity?.apply {
                startActivity(
                    IntentUtils2.createIntent(
                        this,
                        VisitorManageActivity::class.java,
                        // The records screen reads its scene (only its id is used there) under
                        // "scenceDetail".
                        "scenceDetail" to ScenceDetail(id = scenceId ?: "", name = "")
                    )
                )
                overridePendingTransition(
                    com.lorvalio.core.R.anim.translation_right_in,
                    com.lorvalio.core.R.anim.translation_right_out
                )
            }
            dismiss()
        }

        AutoDisposeUtil.throttleClicks(confirm_btn, AutoDisposeUtil.scopeProvider(this)).subscribe {
            if (scenceId != null) createVisitor(scenceId)
        }

        // Spinner position maps onto these labels in order: index 0 gives one use within a day,
        // index 1 gives unlimited use for three days.
        val periodOptions = listOf("一天一次有效", "三天连续有效").map { PeriodOption(it) }
        val spinner = count_spinner
        spinner.adapter = OptionAdapter(periodOptions)
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // 有效次数
                val currentTime = System.currentTimeMillis()
                // visitTime and invalidDate are written only here, so both stay unset until a
                // period is selected; createVisitor's emptiness checks reject that case.
                postBean.visitTime = DateUtil.format(currentTime)
                when (position) {
                    0 -> {
                        // 一天一次有效
                        postBean.effectNum = 1
                        // 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day after now.
                        postBean.invalidDate = DateUtil.format(currentTime + 1 * 24 * 60 * 60 * 1000)
                    }

                    1 -> {
                        // 三天连续有效
                        postBean.effectNum = 0
                        // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, still within Int range, so the
                        // product does not overflow before it is added to the Long time.
                        postBean.invalidDate = DateUtil.format(currentTime + 3 * 24 * 60 * 60 * 1000)
                    }
                }

            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        RxTextView.textChanges(plate_num).`as`(AutoDisposeUtil.scopeProvider(this)).subscribe {
            postBean.plateNum = it.toString()
        }

        RxTextView.textChanges(name).`as`(AutoDisposeUtil.scopeProvider(this)).subscribe {
            postBean.name = it.toString()
        }

        RxTextView.textChanges(phone).`as`(AutoDisposeUtil.scopeProvider(this)).subscribe {
            postBean.phone = it.toString()
        }

        RxTextView.textChanges(num_people).`as`(AutoDisposeUtil.scopeProvider(this)).subscribe {
            // Clearing the field, or digits past the Int range, leaves the last parsed count in
            // place.
            if (it.isNotBlank()) it.toString().toIntOrNull()?.let { count -> postBean.numPeople = count }
        }
    }

    private fun loadHouses(scenceId: String) {
        CoroutineLauncher.launch(this) {
            try {
                // A null data payload ends the load quietly, leaving the spinner without an
                // adapter and selectedHouse null.
                val houseList = MemberApi.getHouseLinks(scenceId).data ?: return@launch
                val spinner = house_spinner
                spinner.adapter = OptionAdapter(houseList.map(::HouseOption))
                spinner.onItemSelectedListener =
                    object : android.widget.AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: android.widget.AdapterView<*>?,
                            view: android.view.View?,
                            position: Int,
                            id: Long,
                        ) {
                            // position indexes houseList directly because the adapter was built
                            // from the same list in the same order.
                            selectedHouse = houseList[position]
                        }

                        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
                    }
            } catch (e: Exception) {
                // Errors are reported only while the fragment is still attached to a context.
                context?.let {
                    if (e is HttpException) ErrorHandler.handle(it, e)
                    else ErrorHandler.handle(it, e)
                }
            }
        }
    }

    private fun createVisitor(scenceId: String) {
        // 验证姓名格式
        if (!PlateNumberValidator.isValidName(postBean.name)) {
            context?.let { ToastUtils.showWarning(it, "姓名不合法") }
            return
        }

        // 验证手机号格式
        if (!PlateNumberValidator.isValidPhone(postBean.phone)) {
            context?.let { ToastUtils.showWarning(it, "手机号不合法") }
            return
        }

        // 验证车牌号格式（可选字段）
        if (postBean.plateNum.isNotBlank() && !PlateNumberValidator.isValidPlate(postBean.plateNum)) {
            context?.let { ToastUtils.showWarning(it, "车牌号不合法") }
            return
        }

        // 验证选中房屋权限
        selectedHouse?.let {
            // This block runs only when a house was selected; with no selection the permission
            // check is skipped and houseId is left as it was.
            if (it.enableInviteVisitor != "1") {
                context?.let { ctx -> ToastUtils.showWarning(ctx, "当前所选房屋你无权限创建访客") }
                return
            }
            postBean.houseId = it.houseId
        }

        // 验证时间范围逻辑
        if (postBean.visitTime.isEmpty()) {
            context?.let { ToastUtils.showWarning(it, "请设置开始时间") }
            return
        }
        if (postBean.invalidDate.isEmpty()) {
            context?.let { ToastUtils.showWarning(it, "请设置结束时间") }
            return
        }

        // 按字符串比较开始时间与结束时间
        if (postBean.visitTime > postBean.invalidDate) {
            context?.let { ToastUtils.showWarning(it, "开始时间必须小于结束时间") }
            return
        }

        // The bean is serialized at this point, so any edit made while the request is in flight
        // does not change what is sent.
        CoroutineLauncher.launch(this) {
            try {
                val body = RequestBodies.toRequestBody(JsonUtils2.json().stringify(CreateVisitorPostBean.serializer(), postBean))
                // The scene id is passed as both path arguments; a null data payload returns
                // without a toast, callback or dismiss.
                val visitor = MemberApi.createVisitor(scenceId, scenceId, body).data ?: return@launch
                context?.let { ToastUtils.showSuccess(it, "创建成功") }
                // Invoked before dismiss so that showVisitorDialog's captured result is set by the
                // time the dialog closes.
                callback?.invoke(visitor)
                dismiss()
            } catch (e: Exception) {
                context?.let {
                    if (e is HttpException) ErrorHandler.handle(it, e)
                    else ErrorHandler.handle(it, e)
                }
            }
        }
    }

    /**
     * Lets the period labels reuse OptionAdapter, which displays anything that supplies a label.
     */
    private class PeriodOption(private val text: String) : HouseLabelProvider {
        override fun getLabel(): String = text
    }

    private class HouseOption(info: HouseLinkInfo) : HouseLabelProvider {
        /**
         * The label is read once at construction, so every house entry must carry houseDetail with
         * a locationName when the adapter is built.
         */
        private val label: String = info.houseDetail?.locationName!!
        override fun getLabel() = label
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Shows the dialog for a scene and suspends until it is dismissed: the visitor it created,
         * or null when it was closed without one.
         */
        suspend fun showVisitorDialog(fm: FragmentManager, scenceId: String, tag: String): VisitorBean? {
            // Stays null unless callback fires, which happens only after a successful create.
            var created: VisitorBean? = null
            val dialog = CreateVisitorDialog()
            dialog.arguments = Bundle().apply { putString("scenceId", scenceId) }
            // The lambda writes into the local variable, so this call's result comes from its own
            // dialog instance.
            dialog.callback = { created = it }
            dialog.showAndAwait(fm, tag)
            return created
        }
    }
}
