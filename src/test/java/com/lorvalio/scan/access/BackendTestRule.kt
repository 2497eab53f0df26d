package com.lorvalio.scan.access

import androidx.core.content.FileProvider
import com.lorvalio.backend.BackendServer
import com.lorvalio.scan.access.api.ApiClient
import com.lorvalio.scan.access.bean.v3.UsrUserBean
import com.lorvalio.scan.access.utils.UserSession
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** The backend stand-in for one test, with its seeded user signed in. */
class BackendTestRule : ExternalResource() {

    lateinit var server: BackendServer

    override fun before() {
        // FileProvider caches its roots statically, and each Robolectric test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = BackendServer().start()
        ApiClient.baseUrl = server.url()
        server.tokens["test-token"] = "13800138000"
        UserSession.saveToken("test-token")
        UserSession.saveUser(UsrUserBean("13800138000", "QR-13800138000", "张三", "test-token"))
    }

    override fun after() = server.stop()

    /** Runs the main looper until the condition holds (a reply from the server has been handled). */
    fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }
}
