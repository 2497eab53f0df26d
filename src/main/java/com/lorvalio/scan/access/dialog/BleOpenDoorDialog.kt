/*
 * A full-screen dialog scans for a Bluetooth door unit with a fixed name, connects over RFCOMM,
 * sends a generated serial and treats the reply "200" as an open door. Bluetooth permission comes
 * first, then location permission. After that a found-device listener, a 10 s no-device timer and
 * the radar animation start. The first matching device cancels the timer and discovery, and its
 * result drives either closing the dialog or the retry UI. The socket and stream fields are shared
 * between the worker code, the timeout fallback and dismissDialog, and closeConnection releases
 * all of them.
 */
package com.lorvalio.scan.access.dialog

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.BaseDialogFragment
import androidx.fragment.app.FragmentManager
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.toast.showError
import com.lorvalio.core.util.applySchedulers
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.SettingsUtil
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.utils.BluetoothUtils
import com.lorvalio.scan.access.utils.UserSession
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.dialog_ble_open_door.*
import java.io.InputStream
import java.io.OutputStream
import java.util.HashSet
import java.util.concurrent.TimeUnit

class BleOpenDoorDialog : BaseDialogFragment() {

    companion object {
        /** Shows the dialog and suspends until it is dismissed. */
        suspend fun show(manager: FragmentManager, tag: String) = BleOpenDoorDialog().showAndAwait(manager, tag)
    }

    /**
     * Lazy, so requireActivity runs only on first use, once the fragment is attached.
     */
    private val mBluetoothUtils: BluetoothUtils by lazy { BluetoothUtils(requireActivity()) }
    /**
     * Doors already handled in the current scan. Because add returns false for a repeat, a device
     * reported twice is not connected twice. Retry clears it.
     */
    private val mScanBluetoothDevices: MutableSet<BluetoothDevice> by lazy { HashSet<BluetoothDevice>() }

    // 蓝牙相关变量定义
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Written on the worker thread in createDeviceObservable and cleared by closeConnection from
     * the timeout fallback or dismissDialog.
     */
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    // The running scan's 10 s "no device" timeout; a door found in time cancels it.
    private var scanTimeout: Disposable? = null

    override fun getLayoutRes(): Int = R.layout.dialog_ble_open_door


    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)

        // 状态栏处理
        appBarLayout.setBackgroundColor(Color.TRANSPARENT)
        // The top padding equals the status bar height, which keeps the toolbar below the
        // transparent status bar.
        appBarLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(requireContext()), 0, 0)
        toolBarTitle.text = "蓝牙开门"

        // 关闭按钮点击事件
        AutoDisposeUtil.clicks(close, AutoDisposeUtil.scopeProvider(this)).subscribe {
            dismissDialog()
        }

        // 检查蓝牙，通过后请求定位权限并开始扫描
        mBluetoothUtils.checkPermissions()
        // True continues to the location request and the scan. False shows an error and closes the
        // dialog.
        mBluetoothUtils.setOnPermissionResultListener { result ->
            if (result) {
                requestLocationPermission()
            } else {
                context?.showError("请求被拒绝")
                dismissDialog()
            }
        }

        // 点击后重新扫描
        AutoDisposeUtil.clicks(skip_play, AutoDisposeUtil.scopeProvider(this)).subscribe {
            // A retry must find the same door again, so the doors of the last scan are forgotten.
            mScanBluetoothDevices.clear()
            // Retry repeats the first-scan path, so the listener is set again and a new 10 s timer
            // starts.
            requestLocationPermission()
        }
    }

    /**
     * 连接蓝牙设备并发送数据，结果通过 function 回调。
     *
     * @param device 蓝牙设备对象
     * @param function 结果回调，first 为是否成功，second 为返回信息
     */
    private fun connectDevice(device: BluetoothDevice, function: (Pair<Boolean, String>) -> Unit) {
        // Bonded doors get 5 s and others 10 s. For example, an unbonded door that replies after
        // 12 s hits the fallback, which closes the socket and emits (false, "开门超时"). Errors go to
        // ErrorLogger, so function is not called for them.
        createDeviceObservable(device)
            .timeout(if (device.bondState == BluetoothDevice.BOND_BONDED) 5L else 10L, TimeUnit.SECONDS, Observable.create<Pair<Boolean, String>> {
                closeConnection(); it.onNext(Pair(false, "开门超时")); it.onComplete()
            })
            .applySchedulers()
            .`as`(AutoDisposeUtil.scopeProvider(this))
            .subscribe(ResultConsumer(function), ErrorLogger)
    }

    private fun requestLocationPermission() {
        // The first lambda runs on denial and offers the app settings page through a confirm
        // dialog. The trailing block runs on grant.
        easyRequestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), {
            CoroutineLauncher.launch(this@BleOpenDoorDialog) {
                if (childFragmentManager.showConfirmDialog("requestPermission", "定位权限被拒绝,立即到设置页面开启?")) {
                    context?.let { SettingsUtil.openAppSettings(it) }
                }
            }
        }) {
            // 开始监听蓝牙设备
            mBluetoothUtils.setOnDeviceFoundListener { device ->
                // 过滤出目标设备
                if (device.name?.trim() == "一石蓝牙门禁") {
                    if (mScanBluetoothDevices.add(device)) {
                        // Stops the no-device timer and discovery before connecting, so a slow
                        // connection is not reported as a failed scan.
                        scanTimeout?.dispose()
                        mBluetoothUtils.cancelDiscovery()
                        mBluetoothUtils.connectDevice(device) {
                            // Runs only after mBluetoothUtils.connectDevice calls back. A true
                            // result closes the dialog, and a false one stops the radar and
                            // re-enables retry.
                            connectDevice(device) { result: Pair<Boolean, String> ->
                                if (result.first) {
                                    context?.showToast("${device.name}-开门成功")
                                    dismissDialog()
                                } else {
                                    context?.showError("${device.name}-开门失败")
                                    scan_status.text = "开门失败,请重试"
                                    skip_play.isEnabled = true
                                    radar_view.stop() // 停止雷达动画
                                }
                            }
                        }
                    }
                }
            }
            // 设置10秒超时机制
            scanTimeout = Observable.timer(10L, TimeUnit.SECONDS).applySchedulers().`as`(AutoDisposeUtil.scopeProvider(this)).subscribe {
                context?.showError("未扫描到设备,请重试")
                scan_status.text = "未扫描到设备,请重试"
                skip_play.isEnabled = true
                radar_view.stop() // 停止雷达动画
            }
            // 显示扫描状态
            scan_status.text = "正在扫描设备..."
            // Retry stays disabled while a scan runs and is re-enabled by the timeout or a failed
            // open.
            skip_play.isEnabled = false
            radar_view.start() // 开始雷达动画
        }
    }

    /**
     * Emits one Pair and then completes. The socket and streams are also stored in fields, so
     * closeConnection from another thread can interrupt blocking calls.
     */
    private fun createDeviceObservable(device: BluetoothDevice): Observable<Pair<Boolean, String>> {
        return Observable.create { emitter ->
            try {
                // 创建Socket并连接到设备
                val socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.connectUuid)
                bluetoothSocket = socket
                try {
                    // connect blocks. On failure the early return still passes through finally,
                    // which closes the socket.
                    socket.connect() // 尝试连接
                } catch (e: Exception) {
                    emitter.onNext(Pair(false, "无法连接设备")) // 发射连接失败情况
                    emitter.onComplete() // 发送完成事件
                    return@create // 直接返回
                }
                val output = socket.outputStream
                outputStream = output
                val input = socket.inputStream
                inputStream = input
                // 等待短暂时间后发送数据
                Thread.sleep(100) // 等待设备有时间响应
                // The serial is sent as UTF-8 bytes, which is Kotlin's default for toByteArray.
                val dataToSend = UserSession.generateSN()
                output.write(dataToSend.toByteArray())
                output.flush()

                // 阻塞读取返回信息
                val buffer = ByteArray(128)
                // Only one read of up to 128 bytes is made, and the reply must be exactly "200". A
                // reply of "200\n" counts as failure. A read of -1 makes the String constructor
                // throw, which ends in "未知错误".
                val byteCount = input.read(buffer)
                val response = String(buffer, 0, byteCount)
                val result = response == "200"
                emitter.onNext(Pair(result, response)) // 发送数据及返回结果
            } catch (e: Throwable) {
                // Any throwable, including a stream closed by the timeout, becomes (false,
                // "未知错误").
                e.printStackTrace()
                emitter.onNext(Pair(false, "未知错误")) // 发送一般异常信息
            } finally {
                closeConnection() // 确保连接总是被关闭
            }
            emitter.onComplete() // 发送完成事件
        }
    }

    override fun getSize(): Pair<Int, Int> = Pair(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    /**
     * Cancel and back both go through dismissDialog, so the socket and the scan are released.
     * Returning true consumes the back press.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismissDialog()
    }

    override fun onBackPressed(): Boolean {
        dismissDialog()
        return true
    }

    private fun dismissDialog() {
        // Order is socket first, then scanning, then cancelListener, then dismissal. Allowing
        // state loss lets this run after the state is saved.
        closeConnection() // 确保连接关闭
        mBluetoothUtils.closeBluetoothScan()
        cancelListener?.invoke()
        dismissAllowingStateLoss()
    }

    private fun closeConnection() {
        try {
            // Streams close before the socket. An exception here is only printed, and any closes
            // not yet reached and the nulling below are skipped.
            outputStream?.close()
            inputStream?.close()
            bluetoothSocket?.close()
            inputStream = null
            outputStream = null
            bluetoothSocket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 自定义消费者类。
     */
    private class ResultConsumer(private val function: (Pair<Boolean, String>) -> Unit) : Consumer<Pair<Boolean, String>> {
        /**
         * Adapts the Kotlin callback to RxJava's Consumer.
         */
        override fun accept(result: Pair<Boolean, String>) {
            function.invoke(result)
        }
    }

    /**
     * 错误记录器。
     */
    private object ErrorLogger : Consumer<Throwable> {
        /**
         * Errors are only printed, and the result callback is not invoked.
         */
        override fun accept(error: Throwable) {
            error.printStackTrace()
        }
    }


}
