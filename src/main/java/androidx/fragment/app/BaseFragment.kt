/*
 * Inflates the subclass's layout and hands setup to initViewCreated once the view exists.
 * easyRequestPermission stores the two callbacks in permissionRequest and asks with
 * PERMISSION_REQUEST_CODE. The answer comes back through onRequestPermissionsResult to onResult,
 * which runs one of the two callbacks.
 */
package androidx.fragment.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvalio.core.util.PERMISSION_REQUEST_CODE
import com.lorvalio.core.util.PermissionRequest

/**
 * Base fragment: inflates getLayoutRes(), then calls initViewCreated once the view exists.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Holds at most one pending callback pair, so a second request made before the answer replaces
     * the first.
     */
    private val permissionRequest = PermissionRequest()

    abstract fun getLayoutRes(): Int

    open fun initViewCreated(savedInstanceState: Bundle?) {}

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewCreated(savedInstanceState)
    }

    fun easyRequestPermission(permissions: Array<String>, onPermissionDenied: () -> Unit, onPermissionGranted: () -> Unit) =
        permissionRequest.request(requireContext(), permissions, onPermissionDenied, onPermissionGranted) { requestPermissions(permissions, PERMISSION_REQUEST_CODE) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequest.onResult(requestCode, grantResults)
    }
}
