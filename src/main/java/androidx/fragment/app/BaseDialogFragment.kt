package androidx.fragment.app

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.lorvalio.core.util.PERMISSION_REQUEST_CODE
import com.lorvalio.core.util.PermissionRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Base dialog: inflates getLayoutRes(), calls initViewCreated, sizes its window from getSize(),
 * and routes the back key to onBackPressed.
 */
abstract class BaseDialogFragment : DialogFragment() {

    /** Told when the user cancels the dialog. */
    var cancelListener: (() -> Unit)? = null

    /**
     * Set only by showAndAwait, and cleared after one call, so a later dismiss cannot resume a
     * finished coroutine.
     */
    private var dismissListener: (() -> Unit)? = null
    private val permissionRequest = PermissionRequest()

    abstract fun getLayoutRes(): Int

    open fun initViewCreated(savedInstanceState: Bundle?) {}

    /** True when the back key was handled here; false lets the dialog cancel as usual. */
    open fun onBackPressed(): Boolean = false

    /** Window width and height in px (-1 fills the screen); null keeps the default size. */
    open fun getSize(): Pair<Int, Int>? = null

    open fun isHideStatusBar(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutRes(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the back key's up event reaches onBackPressed. Returning true consumes it, so the
        // dialog does not cancel. Without a dialog, the back key is not routed.
        dialog?.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && onBackPressed()
        }
        initViewCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        // Transparent, so only the layout's own background shows and not the dialog frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Applied on each start, after super.onStart has shown the dialog.
        getSize()?.let { window.setLayout(it.first, it.second) }
        if (isHideStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
        dismissListener = null
    }

    /** Shows the dialog and suspends until it is dismissed. */
    suspend fun showAndAwait(manager: FragmentManager, tag: String) = suspendCancellableCoroutine<Unit> { cont ->
        dismissListener = { if (cont.isActive) cont.resume(Unit) }
        // Cancelling the caller closes the dialog. State loss is allowed because this may run
        // after the state was saved.
        cont.invokeOnCancellation { dismissAllowingStateLoss() }
        // The listener is set before show, so no dismissal can be missed.
        show(manager, tag)
    }

    /**
     * requireContext() throws when the fragment is detached. Asking through the fragment sends the
     * answer to this onRequestPermissionsResult.
     */
    fun easyRequestPermission(permissions: Array<String>, onPermissionDenied: () -> Unit, onPermissionGranted: () -> Unit) =
        permissionRequest.request(requireContext(), permissions, onPermissionDenied, onPermissionGranted) { requestPermissions(permissions, PERMISSION_REQUEST_CODE) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequest.onResult(requestCode, grantResults)
    }
}
