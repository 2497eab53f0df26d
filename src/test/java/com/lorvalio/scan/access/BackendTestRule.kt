package com.lorvalio.scan.access

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.backend.BackendServer
import com.lorvalio.scan.access.api.ApiClient
import com.lorvalio.scan.access.bean.v3.UsrUserBean
import com.lorvalio.scan.access.utils.UserSession
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The backend stand-in for one test, with its seeded user signed in. */
class BackendTestRule : ExternalResource() {

    lateinit var server: BackendServer

    override fun before() {
        // FileProvider caches its roots statically, and each Robolectric test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = BackendServer().start()
        ApiClient.baseUrl = server.url()
        // The token maps to the seeded user's phone number, so requests carrying the saved token
        // are signed in as that user.
        server.tokens["test-token"] = "13800138000"
        UserSession.saveToken("test-token")
        UserSession.saveUser(UsrUserBean("13800138000", "QR-13800138000", "张三", "test-token"))
    }

    override fun after() = server.stop()

    /** Runs the main looper until the condition holds (a reply from the server has been handled). */
    fun waitFor(condition: () -> Boolean) {
        // Idles before checking, so a reply already posted counts without a sleep. 250 rounds of
        // 20 ms is about 5 s before failing.
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }
}

/** The rows of this list, laid out on a 1080x1920 screen. */
fun RecyclerView.laidOutRows(): List<View> {
    // Exact specs make the RecyclerView lay out its children; only rows that fit in 1920 px exist
    // as children.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return (0 until childCount).map { getChildAt(it) }
}

/** The laid-out row that shows text. */
fun RecyclerView.rowWithText(text: String): View =
    laidOutRows().first { row -> ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }

/** Gives Android's location service this fix, with the location permission granted. */
fun locateAt(latitude: Double, longitude: Double) {
    val context = RuntimeEnvironment.getApplication()
    // Granted on the application, so permission checks from any activity pass.
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = System.currentTimeMillis()
    })
}
