/*
 * Points ApiClient and both EZOpenSDK server URLs at freshly started test servers before any
 * activity runs. The launcher activity is resolved through the package manager, and the main
 * looper is drained until that activity starts another one. The next screen is then built with the
 * intent it was started with, laid out at phone size and drawn into a bitmap. The finally block
 * stops both servers even when a step throws.
 */
package com.lorvalio.scan.access

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.lorvalio.backend.BackendServer
import com.lorvalio.scan.access.api.ApiClient
import com.oblatix.cloud.CameraCloudServer
import com.videogo.openapi.EZOpenSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): starts the backend stand-ins,
 * launches the manifest's launcher activity under Robolectric, follows it to the next screen,
 * prints which screen that is and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backend = BackendServer().start()
        val cloud = CameraCloudServer()
        ApiClient.baseUrl = backend.url()
        EZOpenSDK.apiServerUrl = cloud.url()
        EZOpenSDK.authServerUrl = cloud.url()
        try {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher).setup().get()
            println("Started: " + splash.javaClass.simpleName)
            var next: Intent? = null
            // Polls up to 500 times with 20 ms sleeps (about ten seconds) for the splash screen's
            // next activity. If none is started, next!! below fails the run.
            for (i in 0 until 500) {
                ShadowLooper.idleMainLooper()
                next = shadowOf(splash).nextStartedActivity
                if (next != null) break
                Thread.sleep(20)
            }
            // The started intent is passed on so the screen receives its extras.
            val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<android.app.Activity>, next).setup().get()
            println("Reached: " + screen.javaClass.simpleName)
            val root: View = screen.window.decorView
            // The window is measured and laid out at 1080 by 1920 by hand so that draw has a real
            // size. Native graphics mode makes the drawing produce real pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            // PNG is lossless, so the quality value of 100 does not change the image.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + file.absolutePath)
        } finally {
            backend.stop()
            cloud.stop()
        }
    }
}
