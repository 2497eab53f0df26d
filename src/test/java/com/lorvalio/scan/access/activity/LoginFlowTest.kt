/*
 * Walks the login, main and splash screens under Robolectric against the backend rule. The tests
 * cover signing in with an SMS code through to the main screen's access card, and restoring the
 * form after a reply without a user. They also cover tab switching with logout on a returned
 * result, and the splash screen's choice between login and main. Screens are chained by building
 * the next started intent as a new activity.
 */
package com.lorvalio.scan.access.activity

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorvalio.core.weight.TabItemView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.fragment.EnableCardFragment
import com.lorvalio.scan.access.fragment.HomeCardFragment
import com.lorvalio.scan.access.fragment.MineFragment
import com.lorvalio.scan.access.utils.UserSession
import com.lorvalio.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    @get:Rule
    val backend = BackendTestRule()

    @Test
    fun logsInWithTheSentCodeAndLandsOnTheAccessCard() {
        UserSession.saveToken("")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val codeButton = login.findViewById<TextView>(R.id.get_auth_code_btn)
        login.findViewById<EditText>(R.id.phone_text_input).setText("1380013800")
        // Ten digits keep the code button disabled; the eleventh digit enables it.
        assertFalse(codeButton.isEnabled)
        login.findViewById<EditText>(R.id.phone_text_input).setText("13800138000")
        assertTrue(codeButton.isEnabled)
        codeButton.performClick()
        // Once the backend has stored a code for the number, the button counts down from 60
        // seconds and stays disabled.
        backend.waitFor { backend.server.smsCodes.containsKey("13800138000") }
        assertEquals("60秒", codeButton.text)
        assertFalse(codeButton.isEnabled)

        // The code is read back from the backend, so it always matches whatever the server
        // generated.
        login.findViewById<EditText>(R.id.vercode_text_input).setText(backend.server.smsCodes.getValue("13800138000"))
        login.findViewById<View>(R.id.login_btn).performClick()
        // Login is refused with a toast until the agreement checkbox is ticked.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请勾选"))
        login.findViewById<CheckBox>(R.id.login_cb).isChecked = true
        login.findViewById<View>(R.id.login_btn).performClick()
        backend.waitFor { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(UserSession.isLoggedIn())

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The home tab is the fragment tagged one; its access card is an EnableCardFragment in the
        // home tab's child manager, so the test waits for each in turn.
        backend.waitFor { main.supportFragmentManager.findFragmentByTag("one")?.isVisible == true }
        val home = main.supportFragmentManager.findFragmentByTag("one") as HomeCardFragment
        backend.waitFor { home.childFragmentManager.fragments.any { it is EnableCardFragment && it.view != null } }
        val card = home.childFragmentManager.fragments.first { it is EnableCardFragment }.requireView()
        // The card must show a six-digit dynamic password and a QR code rendered into a bitmap.
        assertTrue(card.findViewById<TextView>(R.id.dynamic_password).text.matches(Regex("\\d{6}")))
        assertTrue(card.findViewById<ImageView>(R.id.owner_access_qr_code).drawable is BitmapDrawable)
        assertTrue(main.findViewById<TabItemView>(R.id.home_item).isSelected)
    }

    @Test
    fun aLoginReplyWithoutAUserRestoresTheForm() {
        UserSession.saveToken("")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.phone_text_input).setText("13800138000")
        login.findViewById<EditText>(R.id.vercode_text_input).setText("123456")
        login.findViewById<CheckBox>(R.id.login_cb).isChecked = true
        // As the test name states, this forced status yields a login reply without a user; the
        // form must hide its loading view and enable the button again.
        backend.server.forcedStatus = 200
        login.findViewById<View>(R.id.login_btn).performClick()
        backend.waitFor { login.findViewById<View>(R.id.login_loading).visibility == View.GONE }
        assertTrue(login.findViewById<View>(R.id.login_btn).isEnabled)
    }

    @Test
    fun mainSwitchesTabsAndLogsOutOnTheSettingsAnswer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mine_item).performClick()
        backend.waitFor { main.supportFragmentManager.findFragmentByTag("three")?.isVisible == true }
        assertTrue(main.findViewById<TabItemView>(R.id.mine_item).isSelected)
        // Tabs map to fragment tags one, two and three, and showing one hides the others.
        assertFalse(main.supportFragmentManager.findFragmentByTag("one")!!.isVisible)
        main.findViewById<View>(R.id.remote_open_item).performClick()
        backend.waitFor { main.supportFragmentManager.findFragmentByTag("two")?.isVisible == true }

        // Request code 17 with a true logout extra clears the session and starts the login screen.
        shadowOf(main).callOnActivityResult(17, android.app.Activity.RESULT_OK, Intent().putExtra("logout", true))
        assertFalse(UserSession.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashGoesToLoginOrMainByTheSession() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        backend.waitFor { splash.isFinishing }
        // The first splash goes to main; after saveToken the second goes to login, and both finish
        // themselves.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        UserSession.saveToken("")
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        backend.waitFor { again.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
