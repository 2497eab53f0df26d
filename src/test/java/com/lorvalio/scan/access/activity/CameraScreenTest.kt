/*
 * Checks, under Robolectric and the shared backend rule, that the camera screen plays the stream
 * for the device in its extras. It checks that playback resumes after every player is released and
 * the activity goes through a stop and restart cycle. It also checks that the remote-open prompt
 * reaches the backend and ends with the success label.
 */
package com.lorvalio.scan.access.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lorvalio.scan.access.BackendTestRule
import com.lorvalio.scan.access.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {

    @get:Rule
    val backend = BackendTestRule()

    @Test
    fun streamPlaysAgainAfterAStopAndTheDoorOpens() {
        val intent = Intent().putExtra("devId", "d2").putExtra("scenceId", "s1").putExtra("isEz", false)
        val controller = Robolectric.buildActivity(CameraVideoActivity::class.java, intent).setup()
        val camera = controller.get()
        val player = camera.findViewById<StandardGSYVideoPlayer>(R.id.play_custom)
        backend.waitFor { player.isInPlayingState() }
        assertEquals("rtmp://127.0.0.1/live/d2", player.url)

        // releaseAll halts playback outside the activity's own callbacks, so the next wait passes
        // only if the restart and resume callbacks start the stream again.
        StandardGSYVideoPlayer.releaseAll()
        controller.pause().stop().restart().start().resume()
        backend.waitFor { player.isInPlayingState() }

        camera.findViewById<View>(R.id.prompt_remote).performClick()
        backend.waitFor { backend.server.openings.any { it.devId == "d2" } }
        backend.waitFor { camera.findViewById<TextView>(R.id.loading_tv_bottom).text == "开门成功" }
    }
}
