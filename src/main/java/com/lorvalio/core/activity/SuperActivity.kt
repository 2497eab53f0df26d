package com.lorvalio.core.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.lorvalio.core.R
import com.lorvalio.core.util.PERMISSION_REQUEST_CODE
import com.lorvalio.core.util.PermissionRequest

/**
 * Base screen: sets the layout from getLayoutId(), then calls initView once it is in place.
 */
abstract class SuperActivity : AppCompatActivity() {

    private val permissionRequest = PermissionRequest()

    abstract fun getLayoutId(): Int

    /** The one setup hook, called once the layout is set. */
    open fun initView(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView runs after setContentView, so it can look up the layout's views.
        setContentView(getLayoutId())
        initView(savedInstanceState)
    }

    /** Makes the toolbar the action bar; with showBack its navigation button closes the screen. */
    fun initToolbar(toolbar: Toolbar, showBack: Boolean = true) {
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // With showBack false, the up button is hidden and no click listener is set.
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        if (showBack) {
            toolbar.setNavigationOnClickListener { closePage() }
        }
    }

    /** Finishes with the core slide-out animation. */
    fun closePage() {
        finish()
        // Must follow finish() to replace the default exit animation. 0 means the screen beneath
        // gets no enter animation.
        overridePendingTransition(0, R.anim.translation_right_out)
    }

    /**
     * Runs onPermissionGranted at once when every permission is held, else asks for them and runs
     * one of the two callbacks with the answer.
     */
    fun easyRequestPermission(permissions: Array<String>, onPermissionDenied: () -> Unit, onPermissionGranted: () -> Unit) =
        permissionRequest.request(this, permissions, onPermissionDenied, onPermissionGranted) { ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers with any other request code leave the pending callbacks untouched.
        permissionRequest.onResult(requestCode, grantResults)
    }
}
