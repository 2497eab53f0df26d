package androidx.fragment.app

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.lorvalio.core.util.PERMISSION_REQUEST_CODE
import com.lorvalio.core.util.dispatchPermissionResult

/**
 * Base fragment: inflates getLayoutRes(), then calls initViewCreated once the view exists.
 */
abstract class BaseFragment : Fragment() {

    private var permissionCallbacks: Pair<() -> Unit, () -> Unit>? = null

    abstract fun getLayoutRes(): Int

    open fun initViewCreated(savedInstanceState: Bundle?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewCreated(savedInstanceState)
    }

    fun easyRequestPermission(permissions: Array<String>, onPermissionDenied: () -> Unit, onPermissionGranted: () -> Unit) {
        if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            onPermissionGranted()
            return
        }
        permissionCallbacks = onPermissionDenied to onPermissionGranted
        requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks = dispatchPermissionResult(requestCode, grantResults, permissionCallbacks)
    }
}
