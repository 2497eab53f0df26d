/*
 * Shows a live camera picture for a device and lets the user open its door remotely, then closes
 * itself after a countdown. The isEz extra picks one of two players: EZOpenSDK's EZPlayer drawing
 * into the EZUIPlayerView surface, or a GSY player fed by a Timer-driven RefreshTask that fetches
 * a stream URL from MemberApi. Tapping the prompt calls openDoor; on success a background thread
 * posts one tick per second to the main handler, which updates the button and finally closes the
 * page. Separately, onResume arms a two-minute finishRunnable that onStop cancels.
 */
package com.lorvalio.scan.access.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.videogo.exception.BaseException
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.OnEZPlayerCallBack
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.view.EZUIPlayerView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class CameraVideoActivity : BaseSwipeBackActivity(), SurfaceHolder.Callback {

    private val devId by lazy { intent.getStringExtra("devId") }
    private val cameraToken by lazy { intent.getStringExtra("cameraToken") }
    private val cameraSerialNumber by lazy { intent.getStringExtra("cameraSerialNumber") }
    private val isEz: Boolean by lazy { intent.getBooleanExtra("isEz", false) }
    private val scenceId by lazy { intent.getStringExtra("scenceId") }
    private lateinit var playerView: EZUIPlayerView
    private lateinit var ezPlayer: EZPlayer

    private var orientationUtils: OrientationUtils? = null

    /**
     * Together with surfaceReady this gates startRealPlay: onResume and surfaceCreated both check
     * the pair, so whichever happens last starts playback; clearing it before the call keeps the
     * other path from starting it again, and onStop sets it back so the next resume or surface
     * restarts the stream.
     */
    private val needRealPlay = AtomicBoolean(true)
    private val surfaceReady = AtomicBoolean(false)

    private lateinit var loadingAnim: Animation

    /**
     * Shared between the countdown thread, which decrements it, and the handler, which reads it
     * for the label; onDestroy forces it to 0.
     */
    private var remaining = 5                    // 当前剩余秒数
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                findViewById<TextView>(R.id.prompt_remote).text = "返回（${remaining}s）"
                // On the tick showing 3s the loading overlay is hidden and its bottom text reset,
                // so the success message stays visible for two ticks only.
                if (remaining == 3) {
                    findViewById<TextView>(R.id.loading_tv_bottom).text = "正在开门 "
                    findViewById<TextView>(R.id.loading_tv_bottom).setTextColor(Color.WHITE)
                    findViewById<ImageView>(R.id.loading_iv).visibility = View.VISIBLE
                    findViewById<View>(R.id.layout_loading_camera).visibility = View.GONE
                }
            }
            if (msg.what == 2) {
                closePage()
            }
        }
    }
    private lateinit var timer: Timer
    private var streamUrl = ""
    private val refreshTask = RefreshTask()
    /**
     * Set by onStop after cancelling the timer, so onResume knows to build a new one; on the first
     * resume it is false and the timer from initView keeps running.
     */
    private var timerStopped = false

    private lateinit var videoPlayer: StandardGSYVideoPlayer
    /**
     * Any exception while setting up either player is only printed, leaving the page open without
     * video; the door button is wired up in both cases.
     */
    override fun initView(bundle: Bundle?) {
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        initToolbar(
            findViewById(R.id.toolBar)
        )
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "可视远程开门"
        loadingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate)
        try {
            if (isEz) {
                findViewById<StandardGSYVideoPlayer>(R.id.play_custom).visibility = View.GONE
                findViewById<EZUIPlayerView>(R.id.play_view).visibility = View.VISIBLE
                playerView = findViewById(R.id.play_view)
                playerView.setSurfaceHolderCallback(this)
                // The token is set before the player is created, and playback itself waits for
                // surfaceCreated or onResume.
                EZOpenSDK.setAccessToken(cameraToken)

                ezPlayer = EZPlayer.createPlayer(cameraSerialNumber, 1)
                Log.e("devlog", cameraSerialNumber)
                ezPlayer.setOnEZPlayerCallBack(object : OnEZPlayerCallBack {
                    override fun onPlaySuccess() {
                        // Sound is turned off once video plays, and the spinner is hidden on both
                        // success and failure.
                        ezPlayer.closeSound()
                        playerView.hideLoading()
                    }

                    override fun onPlayFailed(e: BaseException) {
                        playerView.hideLoading()
                    }

                    override fun onVideoSizeChange(x: Int, y: Int) {
                    }

                    override fun onCompletion() {
                    }

                })
                playerView.showLoading()
            } else {
                timer = Timer()
                // The play URL is fetched right away and then every 25 seconds; the player is only
                // set up again when it is not currently playing (the isInPlayingState() check), so a refresh
                // does not interrupt a running stream.
                timer.scheduleAtFixedRate(refreshTask, 0, 25000)
                findViewById<StandardGSYVideoPlayer>(R.id.play_custom).visibility = View.VISIBLE
                findViewById<EZUIPlayerView>(R.id.play_view).visibility = View.GONE
                videoPlayer = findViewById<StandardGSYVideoPlayer>(R.id.play_custom)
                val wm = this.getWindowManager()
                val dm = DisplayMetrics()
                wm.defaultDisplay.getMetrics(dm)
                // Makes the player square with the screen width, e.g. a 1080 px wide screen gives
                // a 1080 px tall player.
                videoPlayer.layoutParams.height = dm.widthPixels
                // Options ask for RTSP over TCP, video only, a 20000 timeout and small probe
                // sizes, and turn off packet buffering while allowing dropped frames, trading
                // smoothness for low delay.
                val list = listOf(
                    VideoOptionModel(1, "rtsp_flags", "prefer_tcp"),
                    VideoOptionModel(
                        1,
                        "allowed_media_types",
                        "video"
                    ),//根据媒体类型来配置
                    VideoOptionModel(
                        1,
                        "timeout",
                        20000
                    ),
                    VideoOptionModel(1, "buffer_size", 1316),
                    VideoOptionModel(1, "infbuf", 1),  // 无限读
                    VideoOptionModel(1, "analyzemaxduration", 100),
                    VideoOptionModel(1, "probesize", 10240),
                    VideoOptionModel(1, "flush_packets", 1),
                    VideoOptionModel(4, "packet-buffering", 0),
                    VideoOptionModel(4, "framedrop", 1)
                )
                //自定义参数
                GSYVideoManager.instance().setOptionModelList(list)
                // The built-in controls are hidden because RefreshTask alone starts and restarts
                // playback.
                videoPlayer.backButton.visibility = View.GONE
                videoPlayer.startButton.visibility = View.GONE
                videoPlayer.titleTextView.visibility = View.GONE
                videoPlayer.fullscreenButton.visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The button is disabled and greyed before the request, so further taps cannot start a
        // second openDoor; the success path or resetRunnable enables it again.
        AutoDisposeUtil.throttleClicks(
            findViewById<TextView>(R.id.prompt_remote),
            AutoDisposeUtil.scopeProvider(this)
        ).subscribe { _ ->
            findViewById<TextView>(R.id.prompt_remote).setEnabled(false)
            findViewById<TextView>(R.id.prompt_remote).background =
                resources.getDrawable(R.drawable.disable_click)
            openDoor(devId)
        }
    }

    override fun onResume() {
        super.onResume()
        // If the surface is not ready yet, surfaceCreated starts playback instead.
        if (isEz) {
            if (needRealPlay.get() && surfaceReady.get()) {
                needRealPlay.set(false)
                ezPlayer.startRealPlay()
            }
        } else {
            if (timerStopped) {
                timerStopped = false
                timer = Timer()
                timer.scheduleAtFixedRate(RefreshTask(), 0, 25000)
            }
            videoPlayer.onVideoResume()
        }
        handler.removeCallbacks(finishRunnable)
        // removeCallbacks first keeps repeated resumes from stacking closes; the page closes
        // 120000 ms, two minutes, after the latest resume.
        handler.postDelayed(finishRunnable, 120000)
    }

    override fun onStop() {
        super.onStop()
        if (isEz) {      // 实时播放的话  停止掉
            needRealPlay.set(true)
            ezPlayer.stopRealPlay()
        } else {
            // A java.util.Timer cannot be scheduled again after cancel, so onResume makes a new
            // one to refresh the URL again.
            timer.cancel()
            timerStopped = true
        }
        // Cancelling here means the two-minute limit starts again from zero on the next resume.
        handler.removeCallbacks(finishRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isEz) {
            ezPlayer.release()
        } else {
            timer.cancel()
            GSYVideoManager.releaseAllVideos()
            orientationUtils?.releaseListener()
        }
        // Ends the countdown thread's loop and drops its messages and the pending close.
        remaining = 0
        handler.removeCallbacksAndMessages(null)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_camera_video
    }

    /**
     * compareAndSet lets only the change from not ready to ready start playback, and only while a
     * real-play is pending.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        ezPlayer.setSurfaceHold(holder)
        // 标记Surface已就绪，并尝试启动播放
        if (surfaceReady.compareAndSet(false, true)) {
            if (needRealPlay.get()) {
                needRealPlay.set(false)
                ezPlayer.startRealPlay()
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // 标记Surface已销毁
        surfaceReady.set(false)
    }


    /**
     * Shows the spinner overlay and sends the request; HTTP 200 shows a green success text, turns
     * the button into an immediate close and starts the countdown, while any other code or an
     * exception shows the failure text and schedules resetRunnable after 2000 ms.
     */
    private fun openDoor(devId: String) {
        findViewById<View>(R.id.layout_loading_camera).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.loading_iv).startAnimation(loadingAnim)
        CoroutineLauncher.launch(this, block = {
            try {
                val response = MemberApi.openDoor(devId)
                if (response.code() == 200) {
                    findViewById<ImageView>(R.id.loading_iv).clearAnimation()
                    findViewById<ImageView>(R.id.loading_iv).visibility = View.GONE
                    findViewById<TextView>(R.id.loading_tv_bottom).text = "开门成功"
                    findViewById<TextView>(R.id.loading_tv_bottom).setTextColor(Color.parseColor("#02F802"))
                    findViewById<TextView>(R.id.prompt_remote).isEnabled = true
                    // Replaces the throttled click handling with a direct close, so a tap during
                    // the countdown leaves without waiting.
                    findViewById<TextView>(R.id.prompt_remote).setOnClickListener {
                        findViewById<View>(R.id.layout_loading_camera).visibility = View.GONE
                        findViewById<TextView>(R.id.loading_tv_bottom).text = "正在开门"
                        closePage()
                    }
                    findViewById<TextView>(R.id.prompt_remote).background =
                        resources.getDrawable(R.drawable.create_qr_code_bg)


                    // 启动倒计时线程
                    Thread {
                        while (remaining > 0) {
                            handler.sendEmptyMessage(1)
                            Thread.sleep(1000)
                            remaining--
                            if (remaining == 0) {
                                // 倒计时结束后，关闭页面，并执行需要的操作
                                handler.sendEmptyMessageDelayed(2, 200)
                            }
                        }
                    }.start()
                } else {
                    findViewById<ImageView>(R.id.loading_iv).clearAnimation()
                    findViewById<ImageView>(R.id.loading_iv).visibility = View.GONE
                    findViewById<TextView>(R.id.loading_tv_fail).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.loading_tv_bottom).text = "请重新尝试开门"
                    Handler().postDelayed(resetRunnable, 2000)
                }

            } catch (e: Exception) {
                findViewById<ImageView>(R.id.loading_iv).clearAnimation()
                findViewById<ImageView>(R.id.loading_iv).visibility = View.GONE
                findViewById<TextView>(R.id.loading_tv_fail).visibility = View.VISIBLE
                findViewById<TextView>(R.id.loading_tv_bottom).text = "请重新尝试开门"
                Handler().postDelayed(resetRunnable, 2000)
            }
        })
    }

    /**
     * Returns the overlay to its idle state and enables the button so the user can try opening the
     * door again.
     */
    private val resetRunnable = Runnable {
        findViewById<View>(R.id.layout_loading_camera).visibility = View.GONE
        findViewById<ImageView>(R.id.loading_iv).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loading_tv_fail).visibility = View.GONE
        findViewById<TextView>(R.id.loading_tv_bottom).text = "正在开门"
        findViewById<TextView>(R.id.prompt_remote).isEnabled = true
        findViewById<TextView>(R.id.prompt_remote).background =
            resources.getDrawable(R.drawable.create_qr_code_bg)
    }

    /**
     * Shows a toast and finishes 1500 ms later through the same handler, so onDestroy's
     * removeCallbacksAndMessages also drops a pending finish.
     */
    private val finishRunnable = Runnable {      // 倒计时结束后，关闭页面，并执行需要的操作
        ToastUtils.showToast(this, "视频播放完成")
        handler.postDelayed({ finish() }, 1500)
    }

    override fun onPause() {
        super.onPause()
        if (!isEz) {
            // Only the GSY player needs pausing here; the EZ stream is stopped in onStop.
            videoPlayer.onVideoPause()
        }
    }

    override fun onBackPressed() {
        if (!isEz) {
            // Callbacks are cleared before the page is left so the player does not report back
            // into a closing activity.
            videoPlayer.setVideoAllCallBack(null)
        }
        super.onBackPressed()
    }

    /**
     * Runs on the Timer's thread and moves the work into a coroutine tied to the activity. The
     * "data" string of the JSON reply is taken as the stream URL; an empty one changes nothing,
     * and the player is only set up when it is not already playing. Non-200 replies show an
     * offline error and any exception, such as a reply without "data", shows its message.
     */
    private inner class RefreshTask : TimerTask() {
        override fun run() {
            CoroutineLauncher.launch(this@CameraVideoActivity, block = {
                try {
                    val response = MemberApi.getPlayUrl(devId, scenceId)
                    if (response.code() == 200) {
                        // The body is read once as bytes and turned into text with the platform's
                        // default charset.
                        val body = response.body()?.bytes()?.let { String(it) }
                        val json = JSONObject(body)
                        val data = json.getString("data")
                        streamUrl = data
                        if (streamUrl.length > 0) {
                            if (!videoPlayer.isInPlayingState()) {
                                videoPlayer.setUp(streamUrl, true, "")
                                videoPlayer.startPlayLogic()
                            }
                        }
                    } else {
                        ToastUtils.showError(this@CameraVideoActivity, "设备离线")
                    }
                } catch (e: Exception) {
                    ToastUtils.showError(this@CameraVideoActivity, e.message)
                }
            })
        }

    }
}
