/*
 * Shows a splash screen that fades in and, after a fixed delay, forwards to the login or main
 * screen depending on the saved session. The timer subscription is bound to the activity's scope
 * provider, and its errors only reach ErrorLogger. Leaving with the back key needs a double press.
 */
package com.lorvalio.scan.access.activity

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import com.lorvalio.core.activity.SuperActivity
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.applySchedulers
import com.lorvalio.core.util.ClickUtil
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.utils.UserSession
import java.util.concurrent.TimeUnit

class SplashActivity : SuperActivity() {

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initView(savedInstanceState: Bundle?) {
        //延迟
        val delayed = Observable.timer(2000, TimeUnit.MILLISECONDS)
        delayed.applySchedulers().`as`(AutoDisposeUtil.scopeProvider(this)).subscribe(
                { startMainOrLogin() }
                , ErrorLogger)
    }

    override fun onResume() {
        super.onResume()
        //根布局透明度动画
        val splashRoot = findViewById<FrameLayout>(R.id.splash_root)
        val alphaAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_0_1)
        // Runs on every resume, so the fade-in replays whenever the screen comes back to the
        // foreground.
        splashRoot.startAnimation(alphaAnim)
    }

    private fun startMainOrLogin() {
        startActivity(if (!UserSession.isLoggedIn())
            Intent(this, LoginActivity::class.java) else
            Intent(this, MainActivity::class.java))
        // finish removes the splash from the back stack, so back from the next screen does not
        // return here; the override right after applies the fade animations to this switch.
        finish()
        overridePendingTransition(R.anim.alpha_0_1, R.anim.alpha_1_0)
    }

    override fun onBackPressed() {
        when {
            // A single press only shows the exit hint toast; finish runs when ClickUtil reports a
            // double click.
            ClickUtil.isDoubleClick() -> finish()
            else -> ToastUtils.showInfo(this, getString(R.string.double_click_exit))
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            logError(error)
        }

        private fun logError(error: Throwable) {
            error.printStackTrace()
        }
    }
}
