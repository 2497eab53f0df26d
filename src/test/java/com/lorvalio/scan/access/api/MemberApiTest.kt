/*
 * Runs the member API and the user session store under Robolectric against a local BackendServer.
 * Before each test the shared ApiClient base URL is pointed at that server, and the server is
 * stopped afterwards, so requests reach only the in-process backend. One test walks login from
 * sending an SMS code, through a call authorised by the saved token, to a call refused once the
 * token is cleared. The other checks how UserSession derives login state, the first-entry flag,
 * the account and serial numbers from what was saved.
 */
package com.lorvalio.scan.access.api

import com.lorvalio.backend.BackendServer
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.scan.access.bean.v3.UsrUserBean
import com.lorvalio.scan.access.utils.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class MemberApiTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own freshly started
     * server.
     */
    private val server = BackendServer().start()

    @Before
    fun pointAtServer() {
        ApiClient.baseUrl = server.url()
    }

    @After
    fun stopServer() = server.stop()

    private fun loginBody(code: String) = RequestBodies.toRequestBody(
        JsonUtils2.json().stringify(JsonUtils2.mapSerializer(), mapOf("phone" to "13800138000", "authCode" to code))
    )

    @Test
    fun loginTakesTheSentCodeOnly() = runBlocking {
        assertEquals(200, MemberApi.sendCode("13800138000").code())
        val sent = server.smsCodes.getValue("13800138000")
        // Picks a code that always differs from the one the server issued, so the first login must
        // fail whatever code was sent.
        val wrong = if (sent == "000000") "111111" else "000000"
        val error = runCatching { MemberApi.login(loginBody(wrong)) }.exceptionOrNull() as HttpException
        assertEquals(400, error.code())
        assertEquals("验证码错误", ToastUtils.errorMessage(error.response()?.errorBody()?.string()))

        val user = MemberApi.login(loginBody(sent)).data!!
        assertEquals("13800138000", user.phone)
        UserSession.saveToken(user.token)
        assertEquals(user.qrCode, MemberApi.getUserInfo("13800138000", "device").data!!.qrCode)
        UserSession.saveToken("")
        assertEquals(401, (runCatching { MemberApi.getScenceList() }.exceptionOrNull() as HttpException).code())
    }

    @Test
    fun sessionRules() {
        assertFalse(UserSession.isLoggedIn())
        // isFirstEnter reports true on its first call only, so the second call must see the flag
        // already consumed.
        assertTrue(UserSession.isFirstEnter())
        assertFalse(UserSession.isFirstEnter())
        UserSession.saveToken("t1")
        UserSession.saveQrCode("QR-1")
        UserSession.saveUser(UsrUserBean("13900000000", "QR-1", token = "t1"))
        assertTrue(UserSession.isLoggedIn())
        assertEquals("13900000000", UserSession.getUser()!!.phone)
        val sn = UserSession.generateSN()
        assertTrue(sn.matches(Regex("QR-1:\\d{6}")))
        UserSession.saveToken("t2")
        // The serial keeps the QR code, a colon, six digits format, but it must not repeat once
        // the token changes.
        assertNotEquals(sn, UserSession.generateSN())
        UserSession.saveToken("")
        assertFalse(UserSession.isLoggedIn())
        // Clearing the token logs the user out but keeps the saved user, so the account still
        // reads as the stored phone number.
        assertEquals("13900000000", UserSession.getAccount())
    }
}
