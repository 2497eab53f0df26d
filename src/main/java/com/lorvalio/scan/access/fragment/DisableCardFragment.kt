/*
 * Shows a placeholder screen for an inactive access card, with the app bar pushed below the status
 * bar and a fixed title. Its activate button opens LoginActivity for a result with a right-slide
 * transition.
 */
package com.lorvalio.scan.access.fragment

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.activity.LoginActivity

class DisableCardFragment : BaseFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_disable_card

    override fun initViewCreated(savedInstanceState: Bundle?) {
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).also {
            // Top padding equals the status bar height so the app bar content is not drawn under
            // the status bar.
            it.setPadding(0, StatusBarUtils.getStatusBarHeight(requireActivity()), 0, 0)
        }
        requireView().findViewById<MarqueeTextView>(R.id.toolBarTitle).also {
            it.text = "我的电子门禁卡"
        }
        // 激活按钮
        requireView().findViewById<Button>(R.id.active_btn).also {
            AutoDisposeUtil.clicks(it,AutoDisposeUtil.scopeProvider(this)).subscribe {
                // The activity, not this fragment, starts LoginActivity, so the result for request
                // code 1 is delivered to the activity's onActivityResult rather than to this
                // fragment.
                activity?.also { ctx ->
                    ctx.startActivityForResult(IntentUtils2.createIntent(ctx, LoginActivity::class.java),1)
                    ctx.overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
                }
            }
        }
    }
}
