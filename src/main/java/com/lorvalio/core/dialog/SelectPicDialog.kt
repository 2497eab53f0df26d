/*
 * Lets the user pick a picture from the camera or the album, crops it with PictureCropUtils and
 * reports the result through resultListener. Clicks arrive as lifecycle-scoped Rx streams. Each
 * picker handler requests a permission first, then captures or selects, and finally crops. Cancel,
 * back, sheet collapse, a denied permission and an empty pick all end in closeDialog(null).
 */
package com.lorvalio.core.dialog

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.lorvalio.core.R
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.PictureCropUtils
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.weight.BottomSheetLayout
import io.reactivex.functions.Consumer

class SelectPicDialog : BaseSheetDialog() {

    /**
     * Receives the cropped image Uri, or null when the dialog closes without one. It may be left
     * unset.
     */
    var resultListener: ((uri: Uri?) -> Unit)? = null

    override fun getLayoutRes(): Int = R.layout.dialog_select_pic

    /**
     * Lazy so that requireActivity is called only once the fragment is attached. init() runs in
     * initViewCreated before any click handler can reach it.
     */
    private val pictureCropUtils by lazy { PictureCropUtils(requireActivity()) }

    override fun initViewCreated(savedInstanceState: Bundle?) {
        super.initViewCreated(savedInstanceState)

        pictureCropUtils.init()

        val context = requireContext()

        AutoDisposeUtil.clicks(requireView().findViewById<TextView>(R.id.take_photo),
                AutoDisposeUtil.scopeProvider(this))
                .subscribe(TakePhotoClickListener(context))

        AutoDisposeUtil.clicks(requireView().findViewById<TextView>(R.id.photo_album),
                AutoDisposeUtil.scopeProvider(this))
                .subscribe(AlbumClickListener(context))

        AutoDisposeUtil.clicks(requireView().findViewById<TextView>(R.id.cancel),
                AutoDisposeUtil.scopeProvider(this))
                .subscribe {
                    closeDialog(null)
                }

        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheetLayout).onCollapseListener = {
            closeDialog(null)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        closeDialog(null)
    }

    /**
     * Returning true consumes the back press, so the dialog closes through closeDialog and the
     * listener still gets null.
     */
    override fun onBackPressed(): Boolean {
        closeDialog(null)
        return true
    }

    /**
     * The listener is invoked before dismissal. The state-loss variant lets the dismissal proceed
     * even after the host has saved its state.
     */
    private fun closeDialog(uri: Uri?) {
        resultListener?.invoke(uri)
        dismissAllowingStateLoss()
    }

    private inner class TakePhotoClickListener(private val context: Context) : Consumer<Unit> {
        override fun accept(t: Unit) = onTakePhotoClick()

        private fun onTakePhotoClick() {
            // The first lambda is the denial path: a toast, then a close with null. The second
            // runs the camera capture. A non-null photo goes on to crop, and the crop's Uri is
            // passed to closeDialog unchanged.
            easyRequestPermission(arrayOf(Manifest.permission.CAMERA), {
                context.showToast("没有访问相机权限,请到设置打开")
                closeDialog(null)
            }, {
                pictureCropUtils.takePhoto {
                    if (it != null) {
                        pictureCropUtils.crop(it) { uri ->
                            closeDialog(uri)
                        }
                    } else {
                        closeDialog(null)
                    }
                }
            })
        }
    }

    private inner class AlbumClickListener(private val context: Context) : Consumer<Unit> {
        override fun accept(t: Unit) = onAlbumClick()

        private fun onAlbumClick() {
            // Follows the same flow as the camera handler, with the storage read permission and
            // the album picker.
            easyRequestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), {
                context.showToast("没有访问外部存储权限,请到设置打开")
                closeDialog(null)
            }, {
                pictureCropUtils.chooseAlbum {
                    if (it != null) {
                        pictureCropUtils.crop(it) { uri ->
                            closeDialog(uri)
                        }
                    } else {
                        closeDialog(null)
                    }
                }
            })
        }
    }

}
