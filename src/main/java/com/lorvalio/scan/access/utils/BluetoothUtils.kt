package com.lorvalio.scan.access.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.util.UUID

/**
 * Finding and pairing the Bluetooth door readers, over Android's Bluetooth API.
 */
class BluetoothUtils(private val activity: FragmentActivity) {

    /**
     * Null on a device without Bluetooth, so every use goes through ?. or a null check.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var permissionListener: ((Boolean) -> Unit)? = null
    private var deviceFoundListener: ((BluetoothDevice) -> Unit)? = null
    /**
     * Only one pairing is awaited: a second connectDevice replaces the first, whose onReady then
     * never runs.
     */
    private var bondedListener: Pair<BluetoothDevice, () -> Unit>? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that carry no device are ignored.
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> deviceFoundListener?.invoke(device)
                // Fires on every bond change; only the awaited device reaching BONDED counts, and
                // it is cleared before onReady so onReady may pair again.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> bondedListener?.let { (waiting, onReady) ->
                    if (waiting == device && device.bondState == BluetoothDevice.BOND_BONDED) {
                        bondedListener = null
                        onReady()
                    }
                }
            }
        }
    }
    private var registered = false

    /**
     * Checks that Bluetooth is there and switched on (switching it on when it is off); the answer
     * goes to the permission-result listener once the caller has set it.
     */
    fun checkPermissions() {
        // enable() only starts switching on, so ready can be true while the adapter is still
        // turning on.
        val ready = adapter != null && (adapter.isEnabled || adapter.enable())
        // Posted so a listener set right after this call still gets the answer.
        Handler(Looper.getMainLooper()).post { permissionListener?.invoke(ready) }
    }

    fun setOnPermissionResultListener(listener: (Boolean) -> Unit) {
        permissionListener = listener
    }

    /** Starts a scan; every device found goes to listener. */
    fun setOnDeviceFoundListener(listener: (BluetoothDevice) -> Unit) {
        deviceFoundListener = listener
        // Registered before discovery starts so no ACTION_FOUND is missed.
        register()
        adapter?.startDiscovery()
    }

    fun cancelDiscovery() {
        adapter?.cancelDiscovery()
    }

    /** Pairs with the device when it is not paired yet, then runs onReady. */
    fun connectDevice(device: BluetoothDevice, onReady: () -> Unit) {
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            onReady()
            return
        }
        // Listener and receiver are in place before createBond so the bond broadcast cannot arrive
        // unheard.
        bondedListener = device to onReady
        register()
        device.createBond()
    }

    /** Stops the scan and lets go of the scan's broadcasts. */
    fun closeBluetoothScan() {
        cancelDiscovery()
        // Unregistering also drops bond broadcasts, so a pairing still pending will not call its
        // onReady.
        if (registered) {
            activity.unregisterReceiver(receiver)
            registered = false
        }
    }

    private fun register() {
        // One registration covers both actions; it is made at most once until closeBluetoothScan.
        if (registered) return
        activity.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        })
        registered = true
    }

    companion object {
        /** The serial-port profile the door readers speak. */
        val connectUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun isSupported(): Boolean = BluetoothAdapter.getDefaultAdapter() != null
    }
}
