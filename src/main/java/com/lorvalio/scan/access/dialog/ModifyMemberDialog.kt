package com.lorvalio.scan.access.dialog

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.BaseDialogFragment
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.rx.checkedChanges
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.post.ModifyMemberPostBean
import com.lorvalio.scan.access.bean.v3.HouseMemberBean
import retrofit2.HttpException

/**
 * Dialog that edits a house member's visitor, car and remote-open permissions and submits them to
 * MemberApi.
 */
class ModifyMemberDialog : BaseDialogFragment() {
    //成功回调
    var successListener: (() -> Unit?)? = null;

    private val postBean = ModifyMemberPostBean();

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState);

        //获取member信息
        (arguments?.getSerializable("houseMemberBean") as? HouseMemberBean)?.apply {
            // The link id is required; a bean without id throws here rather than posting an empty
            // target.
            postBean.usrHouseLinkId = id!!;

            // Flags are "1"/"0" strings; any other value, including null, shows the switch off.
            requireView().findViewById<SwitchCompat>(R.id.is_visitor).isChecked =
                "1" == this.enableInviteVisitor;
            requireView().findViewById<SwitchCompat>(R.id.is_visitor_car).isChecked =
                "1" == this.enableInviteCar;
            requireView().findViewById<SwitchCompat>(R.id.is_remote_open).isChecked =
                "1" == this.enableRemoteOpen;

        };

        //取消
        requireView().findViewById<TextView>(R.id.cancel_btn).apply {
            AutoDisposeUtil.clicks(this, AutoDisposeUtil.scopeProvider(this@ModifyMemberDialog)).subscribe {
                dismiss();
                // Dismiss runs before the cancel callback here, the reverse of the order used for
                // the member-modify success path.
                cancelListener?.invoke();
            }
        }

        //确认
        requireView().findViewById<TextView>(R.id.confirm_btn).apply {
            AutoDisposeUtil.clicks(this, AutoDisposeUtil.scopeProvider(this@ModifyMemberDialog)).subscribe {
                // Without a "scenceId" argument the confirm click does nothing.
                arguments?.getString("scenceId")?.apply { requestModify(this); }
            }
        }

        //开关状态同步到提交参数
        requireView().findViewById<SwitchCompat>(R.id.is_visitor)
            .apply {
                // If checkedChanges emits the current state on subscribe, postBean is seeded from
                // the switches set above, so unchanged flags are still sent; the subscriptions
                // follow the isChecked assignments so that state is already applied.
                checkedChanges().`as`(AutoDisposeUtil.scopeProvider(this@ModifyMemberDialog))
                    .subscribe { isChecked ->
                        postBean.enableInviteVisitor = if (isChecked) "1" else "0";
                    }
            }
        requireView().findViewById<SwitchCompat>(R.id.is_visitor_car)
            .apply {
                checkedChanges().`as`(AutoDisposeUtil.scopeProvider(this@ModifyMemberDialog))
                    .subscribe { isChecked ->
                        postBean.enableInviteCar = if (isChecked) "1" else "0";
                    }
            }
        requireView().findViewById<SwitchCompat>(R.id.is_remote_open)
            .apply {
                checkedChanges().`as`(AutoDisposeUtil.scopeProvider(this@ModifyMemberDialog))
                    .subscribe { isChecked ->
                        postBean.enableRemoteOpen = if (isChecked) "1" else "0";
                    }
            }
    }

    private fun requestModify(scenceId: String) {
        CoroutineLauncher.launch(this) {
            try {
                val response = MemberApi.modifyMember(
                    scenceId = scenceId,
                    body = RequestBodies.toRequestBody(
                        JsonUtils2.json().stringify(
                            ModifyMemberPostBean.serializer(), postBean
                        )
                    )
                );
                // Only HTTP 200 counts as success; other codes, including other 2xx, show the
                // error body and keep the dialog open.
                if (response.code() == 200) {
                    this@ModifyMemberDialog.dismiss();
                    successListener?.invoke();
                } else {
                    // context is null once the dialog is detached, and then no toast is shown.
                    context?.apply {
                        ToastUtils.showError(this, response.errorBody())
                    }
                }
            } catch (e: Exception) {
                context?.apply {
                    // HTTP errors get their own display; everything else goes through the generic
                    // error path.
                    if (e is HttpException) {
                        ErrorHandler.handle(this, e);
                    } else {
                        ErrorHandler.handle(this, e)
                    }
                }
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.dialog_modify_member;
}
