/*
 * Hosts three tab fragments in one container and switches between them by showing one fragment and
 * hiding the other two. Each switch also restyles the bottom tab items, the background and the
 * status bar to match. initView starts the video SDK and the intent helper, then either re-binds
 * the fragments restored by tag or adds new ones; both paths end in setupTabClicks, which opens
 * the home tab. Screen brightness is raised on start and restored in logout, which also clears the
 * stored token and opens the login screen. onActivityResult passes a logout flag back into logout.
 */
package com.lorvalio.scan.access.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import com.videogo.openapi.EZOpenSDK
import com.lorvalio.core.activity.SuperActivity
import com.lorvalio.core.util.ClickUtil
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.ScreenBrightnessUtils
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.weight.TabItemView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.fragment.HomeCardFragment
import com.lorvalio.scan.access.fragment.MineFragment
import com.lorvalio.scan.access.fragment.RemoteOpenFragment
import com.lorvalio.scan.access.utils.UserSession

class MainActivity : SuperActivity() {

    /**
     * These fields are var because initView replaces the fresh instances with the ones the
     * fragment manager restored. The tags "one", "two" and "three" used in addFragments must match
     * the lookups there.
     */
    private var mHomeFragment: HomeCardFragment = HomeCardFragment()
    private var mRemoteOpenFragment: RemoteOpenFragment = RemoteOpenFragment()
    private var mMineFragment: MineFragment = MineFragment()
    private val delayedRunnable = Runnable { applyFullBrightness() }

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        EZOpenSDK.initSDK(this, "YOUR_OBLATIX_APP_KEY")
        EZOpenSDK.showSDKLog(false)
        IntentUtils2.init(this)
        // After recreation the fragment manager has already re-added the fragments, so adding them
        // again would stack duplicates in fm_container. Instead they are looked up by tag, and
        // each non-null cast throws if its tag is not found.
        if (savedInstanceState != null) {
            mHomeFragment = supportFragmentManager.findFragmentByTag("one") as HomeCardFragment
            mRemoteOpenFragment = supportFragmentManager.findFragmentByTag("two") as RemoteOpenFragment
            mMineFragment = supportFragmentManager.findFragmentByTag("three") as MineFragment
            setupTabClicks()
        } else {
            addFragments()
        }
        // A logged-in session gets full brightness at once rather than waiting for the delayed
        // post below.
        if (UserSession.isLoggedIn()) {
            ScreenBrightnessUtils.setBrightness(this, 1f)
        }
        // After 3000 ms brightness is forced to full, whether or not the user is logged in.
        Handler().postDelayed(delayedRunnable, 3000)
    }

    /**
     * Runs when a returning screen reports a logout through onActivityResult. finish() removes
     * this activity, so pressing Back from the login screen does not come back to the tabs.
     */
    fun logout() {
        // Brightness is restored before leaving, because initView and the delayed runnable
        // raised it to full.
        ScreenBrightnessUtils.resetBrightness(this)
        UserSession.saveToken("")
        startActivity(IntentUtils2.createIntent(this, LoginActivity::class.java))
        // The transition override is placed after startActivity so that it applies to this
        // particular switch.
        overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
        finish()
    }

    private fun applyFullBrightness() {
        ScreenBrightnessUtils.setBrightness(this, 1f)
    }

    /**
     * All three fragments are added to the same container only once. Tab switches then use show
     * and hide, so each fragment keeps its views and state instead of being rebuilt.
     * commitAllowingStateLoss lets the commit go ahead even after state has been saved.
     */
    private fun addFragments() {
        supportFragmentManager.beginTransaction()
            .add(R.id.fm_container, mHomeFragment, "one")
            .add(R.id.fm_container, mRemoteOpenFragment, "two")
            .add(R.id.fm_container, mMineFragment, "three")
            .commitAllowingStateLoss()
        setupTabClicks()
    }

    /**
     * The home tab is shown first on both the fresh path and the restored path, so after
     * recreation the visible tab resets to home.
     */
    private fun setupTabClicks() {
        showHomeTab()
        findViewById<TabItemView>(R.id.home_item).setOnClickListener { showHomeTab() }
        findViewById<TabItemView>(R.id.remote_open_item).setOnClickListener { showRemoteOpenTab() }
        findViewById<TabItemView>(R.id.mine_item).setOnClickListener { showMineTab() }
    }

    /**
     * The home tab uses a dark scheme: background #202020, the home label in #F08D00, the other
     * labels in #999999. Passing false leaves the status bar icons light.
     */
    private fun showHomeTab() {
        supportFragmentManager.beginTransaction()
            .show(mHomeFragment)
            .hide(mMineFragment)
            .hide(mRemoteOpenFragment)
            .commitAllowingStateLoss()
        // On the dark screen the other two items get plain mine_bg and remote_bg backgrounds.
        // showRemoteOpenTab and showMineTab put the selector drawables back, so every show method
        // must set both icons.
        findViewById<TabItemView>(R.id.mine_item).imageView.setBackgroundResource(R.drawable.mine_bg)
        findViewById<TabItemView>(R.id.remote_open_item).imageView.setBackgroundResource(R.drawable.remote_bg)

        findViewById<TabItemView>(R.id.home_item).isSelected = true
        findViewById<TabItemView>(R.id.mine_item).isSelected = false
        findViewById<TabItemView>(R.id.remote_open_item).isSelected = false
        findViewById<TabItemView>(R.id.home_item).textView.setTextColor(Color.parseColor("#F08D00"))
        findViewById<FrameLayout>(R.id.main_fl_bg).setBackgroundColor(Color.parseColor("#202020"))
        findViewById<TabItemView>(R.id.mine_item).textView.setTextColor(Color.parseColor("#999999"))
        findViewById<TabItemView>(R.id.remote_open_item).textView.setTextColor(Color.parseColor("#999999"))
        applyImmersiveMode(window, false)
    }

    /**
     * The remote-open tab and the mine tab share a white background, #333333 labels and a request
     * for dark status bar icons. They differ only in which item is selected and which label is
     * highlighted in #F08D00.
     */
    private fun showRemoteOpenTab() {
        supportFragmentManager.beginTransaction()
            .show(mRemoteOpenFragment)
            .hide(mHomeFragment)
            .hide(mMineFragment)
            .commitAllowingStateLoss()
        findViewById<TabItemView>(R.id.mine_item).imageView.setBackgroundResource(R.drawable.navigation_mine_selector)
        findViewById<TabItemView>(R.id.remote_open_item).imageView.setBackgroundResource(R.drawable.navigation_remote_open_selector)

        findViewById<TabItemView>(R.id.home_item).isSelected = false
        findViewById<TabItemView>(R.id.mine_item).isSelected = false
        findViewById<TabItemView>(R.id.remote_open_item).isSelected = true
        findViewById<FrameLayout>(R.id.main_fl_bg).setBackgroundColor(Color.WHITE)
        findViewById<TabItemView>(R.id.home_item).textView.setTextColor(Color.parseColor("#333333"))
        findViewById<TabItemView>(R.id.mine_item).textView.setTextColor(Color.parseColor("#333333"))
        findViewById<TabItemView>(R.id.remote_open_item).textView.setTextColor(Color.parseColor("#F08D00"))
        applyImmersiveMode(window, true)
    }

    private fun showMineTab() {
        supportFragmentManager.beginTransaction()
            .show(mMineFragment)
            .hide(mHomeFragment)
            .hide(mRemoteOpenFragment)
            .commitAllowingStateLoss()
        findViewById<TabItemView>(R.id.mine_item).imageView.setBackgroundResource(R.drawable.navigation_mine_selector)
        findViewById<TabItemView>(R.id.remote_open_item).imageView.setBackgroundResource(R.drawable.navigation_remote_open_selector)

        findViewById<TabItemView>(R.id.home_item).isSelected = false
        findViewById<TabItemView>(R.id.mine_item).isSelected = true
        findViewById<TabItemView>(R.id.remote_open_item).isSelected = false
        findViewById<TabItemView>(R.id.home_item).textView.setTextColor(Color.parseColor("#333333"))
        findViewById<TabItemView>(R.id.mine_item).textView.setTextColor(Color.parseColor("#F08D00"))
        findViewById<TabItemView>(R.id.remote_open_item).textView.setTextColor(Color.parseColor("#333333"))
        findViewById<FrameLayout>(R.id.main_fl_bg).setBackgroundColor(Color.WHITE)
        applyImmersiveMode(window, true)
    }

    /**
     * Trace with lightStatusBar true. On API 23 and up, flags end as LAYOUT_FULLSCREEN |
     * LAYOUT_STABLE | LIGHT_STATUS_BAR, giving dark icons on a transparent bar. On API 21–22 the
     * light flag is skipped, so the icons stay light. On API 19–20 only the translucent status
     * flag is added and the argument is ignored.
     */
    fun applyImmersiveMode(window: Window, lightStatusBar: Boolean) {
        var flags = 0
        if (Build.VERSION.SDK_INT >= 21) {
            // Both translucent flags are cleared and the window draws the bar backgrounds itself,
            // so the status bar color and icon mode below take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView = window.decorView
            // LAYOUT_FULLSCREEN lets the content start at the top of the screen, beneath the
            // transparent status bar.
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            // The flags are assigned, not OR-ed in. So the light-bar flag set by the mine tab is
            // dropped when the home tab is shown.
            decorView.systemUiVisibility = flags
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Non-OK results are ignored. For request code 17, logout runs only if the boolean extra
     * "logout" is true. A null data gives null == true, which is false, so nothing happens.
     * Request code 1 has an empty branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            1 -> {
            }
            17 -> if (data?.getBooleanExtra("logout", false) == true) {
                logout()
            }
        }
    }

    // Menu and volume key releases are consumed here.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Volume and menu keys reach empty branches and fall through to return true. Every other
        // key returns super's result from the else branch.
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP -> {
            }
            KeyEvent.KEYCODE_MENU -> {
            }
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    /**
     * While ClickUtil.isDoubleClick returns false, the press only shows a toast. Otherwise the
     * home screen is launched in a new task, which sends the app to the background without
     * finishing this activity. super.onBackPressed is never called.
     */
    override fun onBackPressed() {
        if (!ClickUtil.isDoubleClick()) {
            ToastUtils.showToast(this, getString(R.string.double_click_exit))
            return
        }
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    /**
     * This layout is expected to contain fm_container, the three TabItemViews and main_fl_bg, all
     * of which are looked up with findViewById above.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }
}
